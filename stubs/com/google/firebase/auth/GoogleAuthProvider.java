package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's Google provider (not served): turns a Google token into a
 * credential.
 */
public final class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    /**
     * Both tokens are ignored here.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential();
    }
}
