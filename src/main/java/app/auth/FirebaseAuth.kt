package app.auth

import android.app.Activity
import app.auth.google.GoogleAuthClient

/** The host's sign-in: makes a screen's Google sign-in client. */
class FirebaseAuth {
    /**
     * Each call makes a new client tied to the given activity.
     */
    fun createSignInClient(activity: Activity): GoogleAuthClient = GoogleAuthClient(activity)
}
