package se.norsazo.duo.auth.events;

/**
 * Bus DTO sent after a loader error; retry tells whether to load again.
 */
public class HandleAmigoLoaderEventError {
    public final boolean retry;

    public HandleAmigoLoaderEventError(boolean retry) {
        this.retry = retry;
    }
}
