/*
 * Builds an ExoPlayer MediaSource for a Video on the executor and passes it, with the resolved
 * stream URI, to a Callback. buildFor runs setupMediaSource, which picks the best video reference
 * by the preferred manifest order, resolves its stream URL and creates a DASH or HLS source. It
 * then asks the embedded-subtitle checker whether the manifest carries subtitles. When it does not
 * and the video has a WebVTT reference, that file is merged in as a sidecar text track. Network
 * loading uses one OkHttp-backed data source factory whose User-Agent is built once in the
 * constructor.
 */
package se.norsazo.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.List;
import java.util.concurrent.ExecutorService;

import okio.Buffer;

import se.norsazo.player.model.ManifestType;
import se.norsazo.player.model.SubtitleReference;
import se.norsazo.player.model.Video;
import se.norsazo.player.model.VideoReference;
import se.norsazo.player.registry.VideoRegistry;
import se.norsazo.player.util.HttpClient;

class MediaSourceBuilder {

    private final List<ManifestType> mPreferredManifestPriorityList;
    private Context mContext;
    private EmbeddedSubtitleManifestChecker mSubtitleManifestChecker;
    private DataSource.Factory mOkHttpDataSourceFactory;
    private final ExecutorService mExecutor;
    private Handler mMainHandler;
    private MediaSourceEventListener mEventListener;
    /**
     * Message carried by the remote ExoPlaybackException raised when the video lookup fails.
     */
    public static final String VIDEO_LOOKUP_ERROR = "video_lookup";

    MediaSourceBuilder(Context context,
                       MediaSourceEventListener eventListener,
                       ExecutorService executor,
                       List<ManifestType> preferredManifestPriorityList,
                       Handler handler) {
        mContext = context;
        mSubtitleManifestChecker = new EmbeddedSubtitleManifestChecker(context);
        // getUserAgent reads mContext, so mContext must already be assigned when this line runs.
        mOkHttpDataSourceFactory = new OkHttpDataSourceFactory(HttpClient.instance(context), getUserAgent());
        mExecutor = executor;
        mMainHandler = handler;
        mEventListener = eventListener;
        mPreferredManifestPriorityList = preferredManifestPriorityList;
    }

    /**
     * Returns s unchanged when every code point lies in 0x20..0x7e. Otherwise it copies the clean
     * prefix and replaces each later control or non-ASCII code point with '?', so "Café\tTV"
     * becomes "Caf??TV". This keeps the User-Agent header to printable ASCII.
     */
    private static String toHumanReadableAscii(String s) {
        int n = s.length();
        for (int i = 0, c; i < n; i += Character.charCount(c)) {
            c = s.codePointAt(i);
            if (c <= 0x1f || c >= 0x7f) {
                Buffer buffer = new Buffer();
                buffer.writeUtf8(s, 0, i);
                // Code points are stepped with Character.charCount, so a surrogate pair is read as
                // one code point and yields a single '?'.
                for (int j = i; j < n; j += Character.charCount(c)) {
                    c = s.codePointAt(j);
                    buffer.writeUtf8CodePoint(c > 0x1f && c < 0x7f ? c : '?');
                }
                return buffer.readUtf8();
            }
        }
        return s;
    }

    /**
     * Returns at once; the callback fires later, from the subtitle checker. A VideoLookupException
     * does not reach the callback and is reported to videoPlayer as a player error carrying
     * VIDEO_LOOKUP_ERROR.
     */
    void buildFor(Video video, ExoVideoPlayer videoPlayer, Callback callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    setupMediaSource(video, callback);
                } catch (VideoRegistry.VideoLookupException e) {
                    videoPlayer.onPlayerError(ExoPlaybackException.createForRemote(VIDEO_LOOKUP_ERROR));
                }
            }
        });
    }

    private void setupMediaSource(final Video video, final Callback callback) {
        final VideoReference reference = SupportedVideoReferences.INSTANCE.getBestAvailable(video, mPreferredManifestPriorityList);
        final Uri uri = getVideoStreamUri(reference);
        final MediaSource videoMediaSource = createMediaSource(reference, uri);
        final String subtitleUrl = getSubtitleUrl(video);
        mSubtitleManifestChecker.checkIfEmbeddedSubtitlesArePresent(
                reference.getType(),
                uri.toString(),
                new EmbeddedSubtitleManifestChecker.Callback() {
                    @Override
                    public void onResult(boolean isPresent) {
                        MediaSource mergedSource;
                        // The sidecar track is added only when the manifest lacks embedded
                        // subtitles, so the two are never combined.
                        if (!isPresent && subtitleUrl != null) {
                            // The sidecar WebVTT track is tagged with language "sv" and the
                            // default selection flag.
                            Format textFormat = Format.createTextSampleFormat("", MimeTypes.TEXT_VTT, C.SELECTION_FLAG_DEFAULT, "sv", 0, 0L, null);
                            SingleSampleMediaSource mediaSource = new SingleSampleMediaSource.Factory(mOkHttpDataSourceFactory)
                                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(5))
                                    .createMediaSource(Uri.parse(subtitleUrl), textFormat, video.getContentDuration()*1000L*1000);
                            mergedSource = new MergingMediaSource(videoMediaSource, mediaSource);
                        } else {
                            mergedSource = videoMediaSource;
                        }

                        callback.onResult(mergedSource, uri);
                    }

                    @Override
                    public void onFailure() {
                        // If the check fails, the video source is delivered alone, without sidecar
                        // subtitles.
                        callback.onResult(videoMediaSource, uri);
                    }
                });
    }

    private Uri getVideoStreamUri(VideoReference reference) {
        return Uri.parse(new VideoStreamUrlFinder(VideoStreamUrlFinder.Companion.defaultHttpClient()).getVideoStreamUrlFrom(reference));
    }

    private MediaSource createMediaSource(VideoReference reference, Uri uri) {
        final MediaSource source;
        // DASH uses the shared OkHttp factory for both segments and manifest. Any type other than
        // DASH or HLS throws IllegalStateException.
        if (reference.getType() instanceof ManifestType.DashManifestType) {
            source = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(mOkHttpDataSourceFactory), mOkHttpDataSourceFactory)
                    .setManifestParser(new DashManifestParser())
                    .createMediaSource(uri);
        } else if (reference.getType() instanceof ManifestType.HlsManifestType) {
            source = new HlsMediaSource.Factory(mOkHttpDataSourceFactory).createMediaSource(uri);
        } else {
            throw new IllegalStateException("Unexpected video reference type: " + reference.getType());
        }
        if(mEventListener != null) {
            // Source events are delivered through mMainHandler.
            source.addEventListener(mMainHandler, mEventListener);
        }

        return source;
    }

    /**
     * Returns the URL of the first WEB_VTT reference, or null when the list is null or holds none.
     */
    private String getSubtitleUrl(Video video) {
        if (video.getSubtitleReferences() != null) {
            for (SubtitleReference subtitleReference : video.getSubtitleReferences()) {
                if (subtitleReference.getType() == SubtitleReference.SubtitleType.WEB_VTT) {
                    return subtitleReference.getUrl();
                }
            }
        }
        return null;
    }

    private String getUserAgent() {
        // labelRes is the string resource of the app label; Util.getUserAgent combines that label
        // with the app version name and the Android release.
        int applicationLabel = mContext.getApplicationInfo().labelRes;
        return toHumanReadableAscii(Util.getUserAgent(mContext, mContext.getString(applicationLabel)));
    }

    public interface Callback {
        void onResult(MediaSource source, Uri uri);
    }
}
