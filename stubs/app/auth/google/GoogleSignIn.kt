// Stand-in for Google sign-in (Google Play services and its account picker are not here): the
// sign-in screen signs in, at once, the account that the setting google.account names (its email;
// google.account.name its display name) and answers with a one-time server auth code for the app's
// client id, which the OAuth token endpoint replacement (stubs/yo/stubs/server/GoogleTokenServerStub)
// exchanges for an access token.
package app.auth.google

import android.content.Intent
import yo.stubs.server.GoogleTokenServerStub

object GoogleSignIn {
    private const val EXTRA_SERVER_AUTH_CODE = "serverAuthCode"

    /**
     * The sign-in screen's intent; started for a result, the same intent is the result. Without a
     * named account it carries no code, as a cancelled sign-in.
     */
    fun getSignInIntent(clientId: String): Intent {
        val intent = Intent("app.auth.google.SIGN_IN")
        val email = System.getProperty("google.account") ?: return intent
        val name = System.getProperty("google.account.name") ?: email.substringBefore('@')
        return intent.putExtra(EXTRA_SERVER_AUTH_CODE, GoogleTokenServerStub.issueCode(GoogleTokenServerStub.Account(email, name), clientId))
    }

    /** The server auth code of a sign-in result; null when sign-in gave none. */
    fun getServerAuthCode(result: Intent): String? = result.getStringExtra(EXTRA_SERVER_AUTH_CODE)

    /** Nothing of a sign-in is kept here, so there is nothing to end. */
    fun signOut() {}
}
