package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google sign-in options (not served): what a sign-in asks for.
 */
public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    public static class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        /**
         * Every request above is dropped here, whereas Google's options keep what was asked for.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
