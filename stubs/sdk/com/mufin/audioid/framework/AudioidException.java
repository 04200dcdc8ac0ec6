// Stand-in for the Mufin audio-id SDK (com.mufin.audioid.framework), which no registry serves.
package com.mufin.audioid.framework;

public class AudioidException extends Exception {
    public AudioidException(String message, Throwable cause) {
        super(message, cause);
    }
}
