package rs.lib.mp.locale

/**
 * The app's text lookup. The project ships no translations, so a key is its own text.
 */
object Localizer {
    @JvmStatic
    fun get(key: String?): String = key ?: ""

    /** Puts the argument in place of "{0}" in the translated pattern. */
    @JvmStatic
    fun format(pattern: String, arg: String): String = get(pattern).replace("{0}", arg)
}
