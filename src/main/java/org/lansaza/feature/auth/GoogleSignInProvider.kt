/*
 * Implements Google sign-in on top of Firebase Auth for one activity. The caller launches
 * signInIntent, which builds a Google sign-in client from the shared options, and then passes the
 * returned data to handleSignInResult. That method exchanges the Google ID token for a Firebase
 * credential and reports the user read back through authBackend. Results reach the caller only
 * through the onComplete callbacks, never as return values.
 */
package org.lansaza.feature.auth

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import javax.inject.Inject
import auth.R
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

class GoogleSignInProvider @Inject constructor(
    private val authBackend: AuthBackend,
    private val activity: Activity,
) :
    SignInProvider {

    /**
     * Requests an ID token for the configured web client ID, which handleSignInResult needs to
     * build the Firebase credential, along with the profile and email.
     */
    private var signInOptions: GoogleSignInOptions = GoogleSignInOptions
        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(activity.getString(R.string.default_web_client_id))
        .requestProfile()
        .requestEmail()
        .build()

    override val signInIconRes: Int
        get() = R.drawable.ic_google

    /**
     * Signs out of Firebase only and reports success at once, without waiting on any task.
     */
    override fun signOut(onComplete: (Result<Unit>) -> Unit) {
        FirebaseAuth.getInstance().signOut()
        onComplete(Result.success(Unit))
    }

    override val signInIntent: Intent
        get() {
            return GoogleSignIn.getClient(activity, signInOptions)
                .signInIntent
        }

    override fun handleSignInResult(data: Intent?, onComplete: (Result<AuthUser>) -> Unit) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(data)

        try {
            // getResult throws ApiException when the Google sign-in task failed; both catch blocks
            // log the exception and pass it to onComplete as a failure.
            val account = task.getResult(ApiException::class.java)
                ?: throw IllegalArgumentException("Account is not valid")

            KLog.d(logTag(), "FirebaseAuthWithGoogle: ${account.id}")
            val credential = GoogleAuthProvider.getCredential(account.idToken, null)
            val firebaseAuth = FirebaseAuth.getInstance()
            // The user is read from authBackend only after Firebase sign-in completes, so
            // onComplete runs later from this listener, after handleSignInResult has returned.
            firebaseAuth.signInWithCredential(credential).addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    throw IllegalArgumentException("Invalid credentials")
                }
                logTag()
                val user = authBackend.currentUser
                if (user != null) {
                    onComplete(Result.success(user))
                } else {
                    onComplete(Result.failure(Exception("Unable to perform login, unknown error")))
                }
            }

        } catch (e: ApiException) {
            KLog.w(logTag(), "Unable to perform login", e)
            onComplete(Result.failure(e))
        } catch (e: Exception) {
            KLog.w(logTag(), "Unable to perform login", e)
            onComplete(Result.failure(e))
        }
    }
}
