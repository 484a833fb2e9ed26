package rs.lib.mp.url

import java.net.URLDecoder

object UrlParameters {
    /** The decoded value of the query parameter, "" for a bare key, null when absent. */
    fun getParameter(url: String, name: String): String? {
        val query = url.substringAfter('?', "")
        for (pair in query.split('&')) {
            if (pair.substringBefore('=') == name) {
                // Only the first matching pair counts; "+" decodes to a space, and a value keeps
                // any later "=".
                return URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            }
        }
        return null
    }
}
