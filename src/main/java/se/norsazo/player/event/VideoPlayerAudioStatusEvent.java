package se.norsazo.player.event;

import se.norsazo.player.exoplayer.VideoSession;

/** Type 9: playback switched to or from audio only. */
public class VideoPlayerAudioStatusEvent extends VideoPlayerEvent {

    private final boolean audioOnly;
    private final boolean playing;

    public VideoPlayerAudioStatusEvent(int type, VideoSession videoSession, long positionInMillis, boolean audioOnly, boolean playing) {
        super(type, videoSession, positionInMillis);
        this.audioOnly = audioOnly;
        this.playing = playing;
    }

    public boolean isAudioOnly() {
        return audioOnly;
    }

    public boolean isPlaying() {
        return playing;
    }
}
