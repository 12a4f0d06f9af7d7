package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's FirebaseApp (not served by a public registry): initializing keeps the
 * one default app of the process; no Firebase service is reached.
 */
public class FirebaseApp {

    private static FirebaseApp sDefault;

    private FirebaseApp() {
    }

    /**
     * Ignores the context, whereas Firebase reads its options from it.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sDefault == null) {
            sDefault = new FirebaseApp();
        }
        return sDefault;
    }
}
