package se.norsazo.duo.repository.networkboundresource

/**
 * Status of a resource that is provided to the UI.
 */

enum class Status {
    /**
     * Only ERROR resources carry a throwable; the other two leave it null.
     */
    SUCCESS,
    ERROR,
    LOADING
}
