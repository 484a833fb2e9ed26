package commento.web

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.Request
import rs.lib.mp.network.OkHttpClientProvider
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.CommenterTokenResponse
import yo.comments.api.commento.model.NewCommentResponse
import yo.comments.api.commento.model.SelfResponse

/**
 * Blocking client of the comments server: call it off the main thread. Each call posts a form to
 * an endpoint under the server's address, the setting comments.server.url, and reads the JSON
 * answer, whose "success" tells whether the server did it. A call returns null when no answer can
 * be read (an HTTP error status or text that is not the answer); I/O failures are thrown.
 */
class CommentoWebClient {
    /**
     * Unknown keys in answers are skipped, so extra server fields do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Endpoints are appended as they are, so the address needs its trailing slash.
     */
    private val baseUrl: String
        get() = System.getProperty("comments.server.url", "http://127.0.0.1:8080/comments/")

    /** A new commenter token, not signed in. */
    fun requestNewToken(): CommenterTokenResponse? = decode(post("commenter/token"))

    /** Signs the commenter token in with a Google access token. */
    fun authenticate(commenterToken: String, accessToken: String): Boolean =
        decode<SelfResponse>(post("commenter/authenticate", "commenterToken" to commenterToken, "accessToken" to accessToken))?.success == true

    /**
     * Null when no answer could be read; success still has to be checked on an answer.
     */
    fun getSelf(commenterToken: String): SelfResponse? = decode(post("commenter/self", "commenterToken" to commenterToken))

    /** The comments of a page ("/l/ID"); commenterToken "anonymous" lists without signing in. */
    fun listComments(commenterToken: String, path: String): CommentListResponse? =
        decode(post("comment/list", "commenterToken" to commenterToken, "path" to path))

    /**
     * parentHex is always "root", so every comment goes in at the top level and none is a reply.
     */
    fun postComment(commenterToken: String, path: String, markdown: String): NewCommentResponse? =
        decode(post("comment/new", "commenterToken" to commenterToken, "path" to path, "markdown" to markdown, "parentHex" to "root"))

    /** Only the comment's own commenter may delete it. */
    fun deleteComment(commenterToken: String, commentHex: String): Boolean =
        decode<SelfResponse>(post("comment/delete", "commenterToken" to commenterToken, "commentHex" to commentHex))?.success == true

    private fun post(endpoint: String, vararg fields: Pair<String, String>): String? {
        val form = FormBody.Builder()
        // Fields are form-encoded in the order given.
        for ((key, value) in fields) form.add(key, value)
        val request = Request.Builder().url(baseUrl + endpoint).post(form.build()).build()
        // execute blocks; use closes the response even when reading the body throws, and a non-2xx
        // status gives null rather than an exception.
        OkHttpClientProvider.client.newCall(request).execute().use { response ->
            return if (response.isSuccessful) response.body?.string() else null
        }
    }

    private inline fun <reified T> decode(text: String?): T? {
        return try {
            // Null text returns null without decoding.
            json.decodeFromString<T>(text ?: return null)
        } catch (e: SerializationException) {
            null
        }
    }
}
