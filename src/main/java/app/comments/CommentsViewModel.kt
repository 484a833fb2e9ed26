/*
 * Backs a comments screen for one landscape by loading, posting, deleting and reporting comments
 * through CommentsRepository, and reports results to the view through LiveData and nullable
 * callback fields. Each network step runs as a GlobalScope coroutine on the Main dispatcher and
 * switches to IO only for the repository call, so LiveData and callbacks are touched on the main
 * thread. Every coroutine carries its own exception handler that resets the sending and input
 * indicators. landscapePath must be set before initialize, because requestComments checks that it
 * is not empty. A message posted while signed out waits in pendingMessage until onSignInSuccess
 * sends it.
 */
package app.comments

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.Localizer
import yo.comments.api.commento.model.Commenter
import yo.host.ui.landscape.livedata.SettableLiveData

class CommentsViewModel(app: Application) : AndroidViewModel(app) {
    private val repository = CommentsRepository

    // Callbacks
    var onInputEnabledChanged: ((Boolean) -> Unit)? = null
    var onSendingChanged: ((Boolean) -> Unit)? = null
    var onMessage: ((String, Int) -> Unit)? = null
    var onSignInRequired: (() -> Unit)? = null

    // UI events
    var onItemRemoved: ((Int) -> Unit)? = null
    var onItemUpdated: ((Int) -> Unit)? = null
    var onDeleteRequested: (() -> Unit)? = null
    var onSignOutRequested: (() -> Unit)? = null
    var onReportRequested: ((String, CharSequence) -> Unit)? = null

    private val _loggedIn = MutableLiveData<Boolean>()
    val loggedIn: LiveData<Boolean> get() = _loggedIn

    private val _emptyState = MutableLiveData<Boolean>()
    val emptyState: LiveData<Boolean> get() = _emptyState

    /**
     * -1 means nothing is selected; deleteSelectedComment fails its check until selectComment has
     * stored an index.
     */
    private var selectedIndex: Int = -1

    private var _landscapePath: String = ""
    var landscapePath: String
        get() = _landscapePath
        set(value) {
            // Every occurrence of the prefix is removed, not only a leading one, so
            // "com.skyapp.abc" is stored as "abc".
            _landscapePath = value.replace("com.skyapp.", "")
        }

    // Data
    private val _commentItems = SettableLiveData<List<UserProfile>>()
    val commentItems: LiveData<List<UserProfile>> = _commentItems
    private val _commenter = SettableLiveData<Commenter>()
    val commenter: LiveData<Commenter> = _commenter

    /**
     * Holds a message typed while signed out; cleared once onSignInSuccess has launched the send.
     */
    private var pendingMessage: String? = null

    init {
        CommentsRepository.setContext(app)
    }

    fun initialize() {
        _loggedIn.value = repository.isSignedIn
        // A signed-in user without a loaded commenter gets the commenter fetched first, and that
        // coroutine then loads the comments; otherwise comments are requested directly.
        if (repository.isSignedIn && repository.commenter == null) {
            loadCommenterInfoAndComments()
        } else {
            requestComments()
        }
    }

    // --- Public methods ---

    fun selectComment(index: Int) {
        selectedIndex = index
        onDeleteRequested?.invoke()
    }

    fun deleteSelectedComment() {
        // Throws IllegalStateException when no comment was selected; the stored index must also be
        // within the current list.
        check(selectedIndex >= 0)
        val list = _commentItems.value
        val item = list?.get(selectedIndex)
        if (item != null) {
            repository.deleteComment(item.commentHex)
            // Only the view is told about the removal; the list held in commentItems is left
            // unchanged here.
            onItemRemoved?.invoke(selectedIndex)
        }
    }

    fun requestSignOut() {
        onSignOutRequested?.invoke()
    }

    fun postComment(message: String) {
        if (repository.isSignedIn) {
            sendComment(message)
        } else {
            pendingMessage = message
            onSignInRequired?.invoke()
        }
    }

    fun reportComment(index: Int) {
        val list = _commentItems.value
        // Nothing is reported while no list has been loaded; the index must be within the loaded
        // list.
        val item = list?.get(index) ?: return

        val title = "Bad comment"
        val builder = StringBuilder()
        // The body is the quoted comment text, a link built from the stripped landscape path and
        // the comment's hex anchor, then the author's name, separated by blank lines.
        builder.append("\"").append(item.text).append("\"").append("\n")
            .append("\n")
            .append("http://landscape.skyapp.example/l/").append(_landscapePath)
            .append("#commento-").append(item.commentHex)
            .append("\n").append("\n")
            .append("Author: ").append(item.name)
            .append("\n").append("\n").append("\n")

        onReportRequested?.invoke(title, builder.toString())
    }

    // --- Internal Logic ---

    private fun requestComments() {
        // Throws IllegalStateException if landscapePath was never set, before any coroutine
        // starts.
        check(landscapePath.isNotEmpty())
        val handler = RequestCommentsErrorHandler(this)
        // A failure in the repository call reaches RequestCommentsErrorHandler, which publishes
        // null so input is re-enabled.
        GlobalScope.launch(handler + Dispatchers.Main) {
            onInputEnabledChanged?.invoke(false)
            onSendingChanged?.invoke(true)

            val comments = withContext(Dispatchers.IO) {
                repository.requestComments(landscapePath)
            }
            publishComments(comments)
        }
    }

    private fun sendComment(message: String) {
        val handler = SendCommentErrorHandler(this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onSendingChanged?.invoke(true)
            onInputEnabledChanged?.invoke(false)

            val response = withContext(Dispatchers.IO) {
                repository.postComment(landscapePath, message)
            }

            onSendingChanged?.invoke(false)
            // Throwing here hands control to SendCommentErrorHandler, which re-enables input and
            // shows the error toast.
            if (response == null || !response.success) {
                throw Exception("Error sending comment")
            }
            // On success the comments are reloaded, and publishComments re-enables input
            // afterwards.
            requestComments()
        }
    }

    private fun loadCommenterInfoAndComments() {
        val handler = LoadInfoErrorHandler(this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onInputEnabledChanged?.invoke(false)
            onSendingChanged?.invoke(true)

            val commenter = withContext(Dispatchers.IO) {
                repository.fetchCommenter()
            }

            // A null commenter skips loading comments and goes straight to the empty or previous
            // state.
            if (commenter != null) {
                _commenter.value = commenter
                requestComments()
            } else {
                publishComments(null)
            }
        }
    }

    private fun publishComments(list: List<UserProfile>?) {
        // Null marks a failed load: the empty state is shown only when nothing was loaded before,
        // so a failed refresh keeps the old list on screen.
        if (list == null) {
            if (_commentItems.value == null) {
                _emptyState.value = true
            }
        } else {
            _commentItems.value = list
            _emptyState.value = false
        }
        // Runs on success and on failure, so every load path ends with input enabled and the
        // sending indicator off.
        onInputEnabledChanged?.invoke(true)
        onSendingChanged?.invoke(false)
    }

    fun retryRequest() {
        // Hides the empty state before retrying; a further failure sets it again, because the list
        // is still null.
        _emptyState.value = false
        requestComments()
    }

    fun onSignInSuccess(accessToken: String) {
        val handler = SignInErrorHandler(this)
        GlobalScope.launch(handler + Dispatchers.Main) {
            onSendingChanged?.invoke(true)

            val commenter = withContext(Dispatchers.IO) {
                repository.signInWithGoogleToken(accessToken)
            }
            // A null commenter means the sign-in failed, so loggedIn becomes false.
            _loggedIn.value = commenter != null
            if (commenter != null) _commenter.value = commenter

            // sendComment only launches its own coroutine, so clearing pendingMessage right after
            // it cannot drop a message the send still needs.
            if (commenter != null && pendingMessage != null) {
                sendComment(checkNotNull(pendingMessage))
                pendingMessage = null
            } else {
                // Without a pending message, or after a failed sign-in, only the sending indicator
                // is turned off here.
                onSendingChanged?.invoke(false)
            }
        }
    }

    // Signs out and notifies the items whose flags are set
    fun onSignedOut() {
        // Indices are collected before signOut, from the list as it stands, so each deletable row
        // can be redrawn afterwards.
        val indices = arrayListOf<Int>()
        val list = _commentItems.value ?: emptyList()
        for (i in list.indices) {
            val item = list[i]
            if (item.syncFlags.deletable) {
                indices.add(i)
            }
        }
        repository.signOut()
        _loggedIn.value = false
        for (index in indices) {
            onItemUpdated?.invoke(index)
        }
    }

    /**
     * With the callbacks cleared, coroutines that finish later invoke nothing.
     */
    override fun onCleared() {
        onInputEnabledChanged = null
        onSendingChanged = null
        onMessage = null
        onSignInRequired = null
        onItemRemoved = null
        onItemUpdated = null
        onDeleteRequested = null
        onSignOutRequested = null
        onReportRequested = null
    }

    // Passes a message to the UI callback
    private fun showToast(message: String) {
        onMessage?.invoke(message, 0)
    }

    // --- Error Handlers ---

    private class LoadInfoErrorHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        /**
         * Publishing null re-enables input and shows the empty state if no comments were ever
         * loaded.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.publishComments(null)
        }
    }

    private class SignInErrorHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            // Only the sending indicator is reset, and pendingMessage is kept, so a later sign-in
            // can still send it.
            vm.onSendingChanged?.invoke(false)
        }
    }

    private class RequestCommentsErrorHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            vm.publishComments(null)
        }
    }

    private class SendCommentErrorHandler(private val vm: CommentsViewModel) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            // Undoes both indicators set at the start of sendComment, then tells the user through
            // onMessage.
            vm.onSendingChanged?.invoke(false)
            vm.onInputEnabledChanged?.invoke(true)
            vm.showToast(Localizer.translate("Error"))
        }
    }
}
