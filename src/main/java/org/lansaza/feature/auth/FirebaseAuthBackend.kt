package org.lansaza.feature.auth

import com.google.firebase.auth.FirebaseAuth
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

class FirebaseAuthBackend :
    AuthBackend {

    init {
        logTag()
    }

    override val currentUser: AuthUser?
        get() {
            // Any exception is logged and treated as no signed-in user. A missing display name or
            // email becomes an empty string.
            return try {
                FirebaseAuth.getInstance().currentUser
                    ?.run {
                        AuthUser(
                            uid,
                            displayName ?: "",
                            email ?: ""
                        )
                    }
            } catch (e: Exception) {
                KLog.w(logTag(), "Unable to get current logged in user")
                null
            }
        }
}
