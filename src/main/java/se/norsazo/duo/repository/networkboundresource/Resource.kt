/*
 * Pairs a status with optional data; the factories set a throwable only for errors, so success and
 * loading results always carry a null throwable.
 */
package se.norsazo.duo.repository.networkboundresource

/**
 * A generic class that describe a data with a status
 */
data class Resource<T>(val status: Status, val data: T?, val throwable: Throwable?) {
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource(Status.SUCCESS, data, null)
        }

        fun <T> error(throwable: Throwable, data: T?): Resource<T> {
            return Resource(Status.ERROR, data, throwable)
        }

        fun <T> loading(data: T?): Resource<T> {
            return Resource(Status.LOADING, data, null)
        }
    }
}
