package rs.lib.mp.text

object TextUtil {
    @JvmStatic
    fun parseLong(text: String): Long = text.trim().toLongOrNull() ?: 0L

    @JvmStatic
    fun formatLong(value: Long): String = value.toString()

    /** Every line of the text, indented by two spaces. */
    @JvmStatic
    fun indent(text: String): String = text.lines().joinToString("\n") { "  $it" }

    /** A block of text set under a heading: indented. */
    @JvmStatic
    fun format(text: String): String = indent(text)
}
