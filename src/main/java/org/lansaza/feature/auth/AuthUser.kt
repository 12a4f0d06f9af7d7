package org.lansaza.feature.auth

/**
 * A signed-in user; missing names and addresses are empty.
 */
class AuthUser(val uid: String, val name: String, val email: String)
