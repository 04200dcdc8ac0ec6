/*
 * Fixed set of named achievements, each turned into a plain code-only Achievement for unlocking.
 */
package se.norsazo.duo.achievements

/**
 * @property [code] Achievement code
 */
@SuppressWarnings("EnumNaming")
enum class DuoAchievement(val code: Int) {
    KONSTRUKTIV_KRITIK(429496729),
    AVTALSÄLSKAREN(5011),
    LUSLÄSAREN(47580),
    NATTUGGLAN(546621565),
    VÄNFÖRFRÅGAN(42949672),
    FRIENDS(537114496),
    VÄLKOMMEN_TILL_DUO(563939048),
    IDENTITET_BEKRÄFTAT(242921021);

    /**
     * No key or count is attached, so the result serializes as {"code": code}.
     */
    fun toAchievement(): Achievement {
        return Achievement(this.code)
    }
}
