package app.auth.google

import android.app.Activity
import android.content.Intent
import app.google.oauth.GoogleWebClient

/**
 * Google sign-in of a screen, for the comments: the sign-in screen answers with a server auth
 * code, which the OAuth token endpoint exchanges for an access token. The app's OAuth client is a
 * setting: google.client.id, google.client.secret.
 */
class GoogleAuthClient(private val activity: Activity) {
    /**
     * Read on each use, so a property set later takes effect; when unset the id falls back to its
     * default.
     */
    private val clientId: String get() = System.getProperty("google.client.id", "yo.app")
    private val clientSecret: String get() = System.getProperty("google.client.secret", "")

    fun getSignInIntent(): Intent = GoogleSignIn.getSignInIntent(clientId)

    /** The server auth code of the sign-in screen's result; null when it gave none. */
    fun parseSignInResult(data: Intent): String? = GoogleSignIn.getServerAuthCode(data)

    /** Blocking: the access token for a server auth code, null when the endpoint refuses it. */
    fun fetchAccessToken(serverAuthCode: String): String? =
        GoogleWebClient().requestToken(clientId, clientSecret, serverAuthCode)?.accessToken

    /** Signs the account out; onDone runs on the main thread after. */
    fun signOut(onDone: () -> Unit) {
        GoogleSignIn.signOut()
        // runOnUiThread runs onDone at once when already on the main thread, otherwise it posts it
        // there.
        activity.runOnUiThread(onDone)
    }
}
