/*
 * Shared Json configuration through which the page-input decoders parse what web pages send.
 */
package se.norsazo.duo.web.duocom.input

import kotlinx.serialization.json.Json

/**
 * Decoder for what web pages send: unknown keys are skipped and lenient JSON is accepted.
 */
val laxJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
