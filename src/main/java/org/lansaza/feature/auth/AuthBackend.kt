package org.lansaza.feature.auth

/**
 * The account service the app signs users in with.
 */
interface AuthBackend {

    /**
     * The signed-in user, null when nobody is signed in.
     */
    val currentUser: AuthUser?
}
