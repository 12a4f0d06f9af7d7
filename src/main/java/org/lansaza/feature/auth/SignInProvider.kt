/*
 * Defines account sign-in: callers pass a possibly null result Intent and get a Result of the user
 * back, or a Result of Unit from signOut, through callbacks.
 */
package org.lansaza.feature.auth

import android.content.Intent

/**
 * Signs the user in and out through an account provider, from an activity.
 */
interface SignInProvider {

    val signInIconRes: Int

    fun signOut(onComplete: (Result<Unit>) -> Unit)

    /**
     * The screen to start for a result that [handleSignInResult] then reads.
     */
    val signInIntent: Intent

    fun handleSignInResult(data: Intent?, onComplete: (Result<AuthUser>) -> Unit)
}
