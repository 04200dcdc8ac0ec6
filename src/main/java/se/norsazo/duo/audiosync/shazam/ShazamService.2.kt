package se.norsazo.duo.audiosync.shazam

/**
 * Size of the audio buffer, in bytes, used by this service.
 */
private const val BUFFER_SIZE = 3840
