package com.google.firebase.auth;

/**
 * Stand-in for a Firebase user (not served); the stand-in signs nobody in, so none exists.
 */
public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getDisplayName();

    public abstract String getEmail();
}
