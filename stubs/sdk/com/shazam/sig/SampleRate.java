// Stand-in for the signature core's option types (com.shazam.sig): the sample rate in Hz.
package com.shazam.sig;

public final class SampleRate {
    public final int hz;

    private SampleRate(int hz) {
        this.hz = hz;
    }

    public static SampleRate fromInt(int hz) {
        if (hz <= 0) {
            throw new IllegalArgumentException("Sample rate " + hz);
        }
        return new SampleRate(hz);
    }
}
