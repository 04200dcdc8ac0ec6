package se.norsazo.duo.auth.view.fragments

/**
 * The states of a download.
 */
enum class DownloadState {
    /**
     * IDLE is the state before any download has started.
     */
    IDLE,
    DONE,
    DOWNLOADING,
    ERROR
}
