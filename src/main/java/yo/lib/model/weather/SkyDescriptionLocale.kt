package yo.lib.model.weather

import rs.lib.mp.locale.Localizer

/**
 * The server's sky phrases ("Partly cloudy") in the user's language.
 */
object SkyDescriptionLocale {
    /**
     * The phrase is the lookup key; its translation comes from Localizer.
     */
    fun get(phrase: String): String? = Localizer.translate(phrase)
}
