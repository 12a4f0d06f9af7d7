package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in (not served): it signs nobody in. The sign-in screen's intent has
 * no screen to answer it, and every result reads as "sign-in required".
 */
public final class GoogleSignIn {

    /**
     * The status of a sign-in that did not happen.
     */
    public static final int SIGN_IN_REQUIRED = 4;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // Ignores the intent and always fails, whereas Google's reads the account the sign-in
        // screen returned.
        return Task.forException(new ApiException(SIGN_IN_REQUIRED, "Nobody is signed in"));
    }
}
