package rs.lib.mp.url

/**
 * URL forms for comparing requests: the cache buster "no_cache" is dropped and the query
 * parameters are sorted.
 */
class UrlUtil {
    fun normalize(url: String): String {
        val base = url.substringBefore('?')
        // Empty pairs, from "&&" or a bare "?", are dropped.
        val params = url.substringAfter('?', "").split('&')
            .filter { it.isNotEmpty() && it.substringBefore('=') != "no_cache" }
            .sorted()
        return if (params.isEmpty()) base else base + "?" + params.joinToString("&")
    }

    fun removeParameter(url: String, name: String): String {
        val base = url.substringBefore('?')
        val params = url.substringAfter('?', "").split('&')
            .filter { it.isNotEmpty() && it.substringBefore('=') != name }
        return if (params.isEmpty()) base else base + "?" + params.joinToString("&")
    }

    companion object {
        @JvmField
        val instance = UrlUtil()
    }
}
