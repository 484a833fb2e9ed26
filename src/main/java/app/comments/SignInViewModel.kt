/*
 * Drives Google sign-in for the comments screen through callbacks that the host sets.
 * `startSignIn` passes the sign-in intent to `intentLauncher` with request code 111, and the host
 * sends the activity result back to `handleActivityResult`. That method takes the auth code and
 * exchanges it for an access token on an IO thread, then delivers the token through
 * `tokenListener` on the main thread. `stateListener` and `progressListener` get true while work
 * is busy and false when it ends. `signInClient` must be assigned before any sign-in or sign-out
 * call.
 */
package app.comments

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.ViewModel
import app.auth.google.GoogleAuthClient
import app.log.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignInViewModel : ViewModel() {
    lateinit var signInClient: GoogleAuthClient
    /**
     * Receives true when a sign-in or sign-out starts and false when it ends.
     */
    var stateListener: ((Boolean) -> Unit)? = null
    /** Also told when sign-in or sign-out is busy, for a second screen part (the card's logout button). */
    var progressListener: ((Boolean) -> Unit)? = null
    var tokenListener: ((String?) -> Unit)? = null
    /**
     * Receives the intent and the request code that `handleActivityResult` later matches.
     */
    var intentLauncher: ((Intent, Int) -> Unit)? = null
    var errorListener: ((String, Int) -> Unit)? = null
    var signOutListener: (() -> Unit)? = null
    /**
     * Kept so that `cancelSignIn` can stop a pending token exchange.
     */
    private var signInJob: Job? = null

    override fun onCleared() {
        // The coroutine runs in `GlobalScope` and outlives this ViewModel, so clearing the
        // listeners makes its late callbacks no-ops.
        intentLauncher = null
        stateListener = null
        progressListener = null
        tokenListener = null
        signOutListener = null
        errorListener = null
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The return value tells the host whether the result was consumed. Code 111 always counts
        // as consumed, even when it was cancelled or had no data, in which case no listener is
        // called.
        if (requestCode != 111) return false
        if (resultCode != Activity.RESULT_OK) return true
        val intent = data ?: return true
        val authCode = signInClient.parseSignInResult(intent)
        if (authCode == null) {
            errorListener?.invoke("Sign In Error!", 1)
            return true
        }
        requestAccessToken(authCode)
        return true
    }

    private fun requestAccessToken(authCode: String) {
        Logger.log("SignInViewModel", "requestAccessToken:")
        // Runs on Main so every listener is called on the main thread, while only the fetch moves
        // to IO.
        signInJob = GlobalScope.launch(SignInExceptionHandler() + Dispatchers.Main) {
            stateListener?.invoke(true)
            progressListener?.invoke(true)
            val accessToken = withContext(Dispatchers.IO) {
                signInClient.fetchAccessToken(authCode)
            }
            stateListener?.invoke(false)
            progressListener?.invoke(false)
            // Passes on whatever `fetchAccessToken` returned; if the job is cancelled before the
            // fetch ends, this line does not run.
            tokenListener?.invoke(accessToken)
        }
    }

    fun startSignIn() {
        Logger.log("SignInViewModel", "onSignIn:")
        val intent = signInClient.getSignInIntent()
        intentLauncher?.invoke(intent, 111)
    }

    fun signOut() {
        Logger.log("SignInViewModel", "onSignOut:")
        stateListener?.invoke(true)
        progressListener?.invoke(true)
        // The busy state ends only when the client's sign-out callback runs; the saved comments
        // token is left untouched here.
        signInClient.signOut {
            stateListener?.invoke(false)
            progressListener?.invoke(false)
            signOutListener?.invoke()
        }
    }

    fun cancelSignIn() {
        signInJob?.cancel()
        signInJob = null
    }

    /**
     * An inner class so it can reach the listeners. It clears the busy state and sends a null
     * token, so the host sees a thrown failure the same way as a failed fetch.
     */
    private inner class SignInExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()
            stateListener?.invoke(false)
            progressListener?.invoke(false)
            tokenListener?.invoke(null)
        }
    }
}
