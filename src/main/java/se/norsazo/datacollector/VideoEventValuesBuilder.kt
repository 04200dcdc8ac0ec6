/*
 * Gathers CustomEventValue entries into a map keyed by key, so a later value with the same key
 * replaces the earlier one. Typed helpers turn player facts into fixed keys and pass them through
 * add, which drops entries with an empty key or with neither a string nor a numeric value; build()
 * returns the map's values as an array.
 */
package se.norsazo.datacollector

class VideoEventValuesBuilder(eventValues: Array<CustomEventValue>? = null) {

    private val cleanedEventValues: MutableMap<String, CustomEventValue> = mutableMapOf()

    /**
     * Constructor values are stored as given, without add's emptiness check.
     */
    init {
        // Add inputted event values to cleaned dictionary
        eventValues?.forEach { customEventValue ->
            this.cleanedEventValues[customEventValue.key] = customEventValue
        }
    }

    /**
     * Skips when the key is empty, or when stringValue is null or empty and numericValue is null;
     * a numeric-only entry such as qoeTTFF is therefore kept.
     */
    private fun add(value: CustomEventValue) {
        // Return early if key not set or both stringValue and numericValue nil/empty
        val stringValueEmpty = value.stringValue?.isNotEmpty() ?: false
        if (value.key.isEmpty() || (!stringValueEmpty && value.numericValue == null)) return

        // Update cleaned dictionary
        this.cleanedEventValues[value.key] = value
    }

    /**
     * Adds two entries, each checked by add on its own, with playerName always "android".
     */
    fun addPlayerVersion(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("playerVersion", value))
        this.add(CustomEventValue("playerName", "android"))
        return this
    }

    fun addPlayerAudio(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("playerAudio", value))
        return this
    }


    fun addPlayerSubtitle(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("playerSubtitle", value))
        return this
    }

    @Deprecated("Use addEventValues instead")
    fun addVideoCodec(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("videoCodec", value))
        return this
    }

    @Deprecated("Use addEventValues instead")
    fun addAudioCodec(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("audioCodec", value))
        return this
    }

    fun addManifestUrl(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("manifestUrl", value))
        return this
    }

    fun addManifestName(value: String): VideoEventValuesBuilder {
        this.add(CustomEventValue("manifestName", value))
        return this
    }

    /**
     * Booleans go out as strings, "true" or "false" here, while addDataLimitSet uses "on" or
     * "off".
     */
    fun addAutoplay(value: Boolean): VideoEventValuesBuilder {
        this.add(CustomEventValue("autoPlay", if (value) "true" else "false"))
        return this
    }

    fun addDataLimitSet(value: Boolean): VideoEventValuesBuilder {
        this.add(CustomEventValue("playerLimitBandwidth", if (value) "on" else "off"))
        return this
    }

    fun addStartMuted(value: Boolean): VideoEventValuesBuilder {
        this.add(CustomEventValue("startMuted", if (value) "true" else "false"))
        return this
    }

    /**
     * Set time-to-first frame using a double precision float.
     */
    fun addTTFF(value: Double): VideoEventValuesBuilder {
        this.add(CustomEventValue("qoeTTFF", numericValue = value))
        return this
    }

    /**
     * Generic wrapper of single `CustomEventValue` to avoid null-checks when calling this method.
     */
    fun addEventValue(value: CustomEventValue?): VideoEventValuesBuilder {
        if (value != null) {
            this.add(value)
        }
        return this
    }

    /**
     * Each element goes through add, so invalid ones are dropped individually; a null array adds
     * nothing.
     */
    fun addEventValues(value: Array<CustomEventValue>?): VideoEventValuesBuilder {
        value?.forEach { this.add(it) }
        return this
    }

    /**
     * The array follows the insertion order of mutableMapOf, and a replaced key keeps its first
     * position.
     */
    fun build(): Array<CustomEventValue> {
        return this.cleanedEventValues.values.toTypedArray()
    }

}
