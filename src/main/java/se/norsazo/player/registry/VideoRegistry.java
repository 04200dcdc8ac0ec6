package se.norsazo.player.registry;

import se.norsazo.player.model.Video;

/**
 * Looks a video up by id. The answer may come on any thread.
 */
public interface VideoRegistry {

    void lookup(String videoId, Result result);

    interface Result {
        void onResult(Video video);

        void onError(VideoLookupException e);
    }

    class VideoLookupException extends RuntimeException {

        private final Video video;

        public VideoLookupException(Video video) {
            super("Video lookup failed: " + (video != null ? video.getSvtId() : null));
            this.video = video;
        }

        public Video getVideo() {
            return video;
        }
    }
}
