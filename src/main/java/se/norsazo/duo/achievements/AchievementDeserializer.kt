/*
 * Pairs a priority with a JSON reader, and compareTo orders readers by that priority, so sorting a
 * list of them puts lower priorities first.
 */
package se.norsazo.duo.achievements

/**
 * Reads one kind of achievement from JSON; AchievementFactory tries them in ascending priority, so
 * the more specific kinds (lower priority) win over a plain code.
 */
interface AchievementDeserializer : Comparable<AchievementDeserializer> {
    fun getPriority(): Int

    fun fromJsonString(string: String): Achievement?

    override fun compareTo(other: AchievementDeserializer): Int = getPriority().compareTo(other.getPriority())
}
