/*
 * Keeps the signed-in Commento commenter and the comments of one landscape for the app.
 * `setContext` must run first, because the saved commenter token lives in private shared
 * preferences reached through that context. `signInWithGoogleToken` trades a Google access token
 * for a commenter token and saves it. `postComment`, `deleteComment` and `fetchCommenter` then
 * read that token. `requestComments` builds a tree of display items from the server list and keeps
 * both the raw list and the items, which `deleteComment` and `signOut` later change in place.
 */
package app.comments

import android.content.Context
import android.content.SharedPreferences
import androidx.core.text.HtmlCompat
import app.log.Logger
import commento.web.CommentoWebClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rs.lib.mp.time.TimeFormat
import rs.lib.mp.time.TimeUtil
import yo.comments.api.commento.model.Comment
import yo.comments.api.commento.model.CommentListResponse
import yo.comments.api.commento.model.Commenter
import yo.comments.api.commento.model.NewCommentResponse

object CommentsRepository {
    /**
     * Raw list from the last `requestComments`, deleted entries included; `deleteComment` prunes
     * it locally.
     */
    private var comments = mutableListOf<Comment>()
    /**
     * Root items from the last tree build, with their replies attached.
     */
    private var commentItems = mutableListOf<UserProfile>()
    /**
     * Set by sign-in or `fetchCommenter` and read while building the tree to set per-item flags.
     */
    private var currentCommenter: Commenter? = null
    /**
     * One shared client, created on first use; `signInWithGoogleToken` builds its own client
     * instead.
     */
    private val apiClientLazy = lazy { CommentoWebClient() }
    private lateinit var context: Context

    val commenter: Commenter? get() = currentCommenter

    val preferences: SharedPreferences
        get() = context.getSharedPreferences("comments_repo_prefs", Context.MODE_PRIVATE)

    /**
     * Throws when no token is saved, so `fetchCommenter`, `postComment` and `deleteComment` only
     * work after sign-in.
     */
    private val commenterToken: String
        get() = preferences.getString("commenterToken", null) ?: throw IllegalStateException("Null token")

    private val apiClient: CommentoWebClient
        get() = apiClientLazy.value

    fun setContext(ctx: Context) {
        context = ctx
    }

    /**
     * Each step (new token, authenticate, fetch self) returns null on failure, and nothing is
     * saved unless all three succeed.
     */
    fun signInWithGoogleToken(accessToken: String): Commenter? {
        Logger.log("CommentsRepository", "signInWithGoogleToken")
        val webClient = CommentoWebClient()
        val newToken = webClient.requestNewToken() ?: return null
        if (!newToken.success) return null
        val commenterToken = newToken.commenterToken ?: return null
        val ok = webClient.authenticate(commenterToken, accessToken)
        if (!ok) return null
        val self = webClient.getSelf(commenterToken)
        if (self?.commenter == null) return null
        preferences.edit()
            .putString("commenterToken", commenterToken)
            .putLong("commenterTokenGmt", TimeUtil.getNowGmt())
            .apply()
        currentCommenter = self.commenter
        return self.commenter
    }

    fun fetchCommenter(): Commenter? {
        // When `getSelf` returns null, the previously known commenter is returned unchanged.
        val self = apiClient.getSelf(commenterToken)
        if (self != null) currentCommenter = self.commenter
        return currentCommenter
    }

    fun signOut() {
        Logger.log("CommentsRepository", "signOut")
        // `clear()` drops every key in this preferences file, both the token and its save time,
        // and `commit` writes them before the items are updated.
        preferences.edit().clear().commit()
        for (item in commentItems) { item.syncFlags.deletable = false }
    }

    val isSignedIn: Boolean get() = preferences.getString("commenterToken", null) != null

    fun postComment(landscapeId: String, text: String): NewCommentResponse? {
        Logger.log("CommentsRepository", "postComment: $landscapeId")
        val response = apiClient.postComment(commenterToken, "/l/$landscapeId", text)
        // A null response keeps the token; only an explicit failure drops it, after which
        // `isSignedIn` reads false.
        if (response != null && !response.success) {
            Logger.log("CommentsRepository", "postComment: removing saved token")
            preferences.edit().remove("commenterToken").commit()
        }
        return response
    }

    fun deleteComment(commentHex: String) {
        Logger.log("CommentsRepository", "deleteComment: $commentHex")
        // The server delete runs in the background, and the token is read inside it, so a missing
        // token reaches `ExceptionLogger` rather than the caller; the local lists below change at
        // once without waiting.
        GlobalScope.launch(ExceptionLogger() + Dispatchers.IO) {
            apiClient.deleteComment(commenterToken, commentHex)
        }
        comments.removeAll { it.commentHex == commentHex }
        // Items store the comment hex, so matching on it removes the deleted comment.
        commentItems.removeAll { it.commentHex == commentHex }
    }

    fun requestComments(landscapeId: String): List<UserProfile>? {
        Logger.log("CommentsRepository", "requestComments: landscape=$landscapeId")
        // Lists the landscape thread as "anonymous"; a null response yields null rather than an
        // empty list.
        val response = apiClient.listComments("anonymous", "/l/$landscapeId")
        return if (response != null) buildCommentTree(response) else null
    }

    // Root comments are returned; replies are attached to their parent, also when they arrive before it.
    private fun buildCommentTree(response: CommentListResponse): List<UserProfile> {
        val commentItems = mutableListOf<UserProfile>()
        val commentMap = HashMap<String, UserProfile>()
        val childrenMap = HashMap<String, ArrayList<UserProfile>>()
        // Flags are set only when a token is saved and a commenter is known; otherwise items keep
        // their default flags.
        val canDelete = isSignedIn
        // Oldest first, so a reply at t=1 to a root posted at t=2 is parked in `childrenMap` until
        // the root arrives.
        for (comment in response.comments.filter { !it.deleted }.sortedWith(CreationDateComparator())) {
            val item = UserProfile()
            item.commentHex = comment.commentHex
            // A commenter missing from the response aborts the whole build.
            item.name = response.commenters[comment.commenterHex]?.name ?: throw IllegalStateException("Commenter NOT found")
            item.text = comment.markdown
            val commenter = currentCommenter
            if (canDelete && commenter != null) {
                // The first flag is true only for the current commenter's own comments, and the
                // second only for other people's.
                item.syncFlags = SyncFlags(commenter.commenterHex == comment.commenterHex, commenter.commenterHex != comment.commenterHex)
            }
            // Markdown is preferred; HTML is turned into trimmed plain text only when the markdown
            // is empty.
            if (item.text.isEmpty() && comment.html.isNotEmpty()) {
                item.text = HtmlCompat.fromHtml(comment.html, HtmlCompat.FROM_HTML_MODE_COMPACT).trim().toString()
            }
            if (comment.isRoot) {
                commentMap[comment.commentHex] = item
                childrenMap[comment.commentHex]?.let { item.replies = it }
                commentItems.add(item)
            } else {
                // Replies to one parent share a single list. For example, after R then S the list
                // is [R, S], and the parent item holds that same list.
                val siblings = childrenMap[comment.parentHex] ?: ArrayList()
                siblings.add(item)
                childrenMap[comment.parentHex] = siblings
                commentMap[comment.parentHex]?.replies = siblings
            }
        }
        // Unlike the items, this stored list keeps comments marked deleted.
        this.comments = response.comments.toMutableList()
        this.commentItems = commentItems
        return commentItems
    }

    /**
     * Only prints the stack trace; the failed background delete is not retried or reported.
     */
    private class ExceptionLogger : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
        }
    }

    private class CreationDateComparator : Comparator<Comment> {
        /**
         * Orders comments ascending by their parsed ISO creation time.
         */
        override fun compare(a: Comment, b: Comment): Int {
            return compareValues(TimeFormat.parseIsoMillis(a.creationDate), TimeFormat.parseIsoMillis(b.creationDate))
        }
    }
}
