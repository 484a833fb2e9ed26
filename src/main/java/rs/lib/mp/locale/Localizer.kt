package rs.lib.mp.locale

import java.util.Locale

/**
 * The app's text lookup. The project ships no translations, so a key is its own text, except the
 * id_ keys, which stand for their English text.
 */
object Localizer {
    private val english = mapOf("id_short_hour" to "h", "id_short_minute" to "min", "id_short_second" to "s")

    @JvmStatic
    fun translate(key: String?): String = english[key] ?: key ?: ""

    @JvmStatic
    operator fun get(key: String?): String = translate(key)

    /** Puts the arguments in place of "{0}", "{1}"... in the translated key; null ones as "". */
    @JvmStatic
    fun translate(key: String, args: Array<String?>): String = translateFormat(key, *args.map { it ?: "" }.toTypedArray())

    /** Puts the argument in place of "{0}" in the translated pattern. */
    @JvmStatic
    fun format(pattern: String, arg: String): String = translateFormat(pattern, arg)

    /** Puts the arguments in place of "{0}", "{1}"... in the translated pattern. */
    @JvmStatic
    fun translateFormat(pattern: String, vararg args: String): String {
        var text = translate(pattern)
        // Replacements run in order, so placeholders inside an argument are replaced too: args
        // "{1}" and "x" turn "{0}" into "x".
        args.forEachIndexed { i, arg -> text = text.replace("{$i}", arg) }
        return text
    }

    @JvmStatic
    fun currentLanguage(): String = Locale.getDefault().language

    /** The language part of a tag such as "pt-BR" or "pt_BR", lower case. */
    @JvmStatic
    fun normalizeLanguage(lang: String?): String? = lang?.lowercase()?.substringBefore('-')?.substringBefore('_')
}
