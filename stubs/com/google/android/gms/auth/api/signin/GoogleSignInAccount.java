package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for a signed-in Google account (not served); the stand-in signs nobody in, so none
 * exists.
 */
public abstract class GoogleSignInAccount {

    public abstract String getId();

    public abstract String getIdToken();
}
