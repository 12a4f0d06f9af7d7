package org.lansaza.lib.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;

public class FirebaseUserUtils {

    private static final String TAG = KLog.tagFor(FirebaseUserUtils.class);

    /**
     * Never null. Returns "" when no user is signed in or the email fails the check.
     */
    @NonNull
    public static String getUserEmail() {
        FirebaseUser user = getCurrentUser();
        if (user != null && !StringUtils.isEmpty(user.getEmail()))
            return user.getEmail();
        return "";
    }

    /**
     * Never null. Returns "" when no user is signed in or the name fails the check.
     */
    @NonNull
    public static String getUserDisplayName() {
        FirebaseUser user = getCurrentUser();
        if (user != null && !StringUtils.isEmpty(user.getDisplayName()))
            return user.getDisplayName();
        return "";
    }

    @Nullable
    private static FirebaseUser getCurrentUser() {
        // Any exception from FirebaseAuth is treated the same as no signed-in user.
        try {
            return FirebaseAuth.getInstance().getCurrentUser();
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to get current logged in user");
            return null;
        }
    }

    /**
     * Compares the email address with the current user if present
     *
     * @param mail the mail to compare
     * @return true if the mail matches the one of the current logged in user, false otherwise
     */
    public static boolean isCurrentUser(@Nullable String mail) {
        // Both addresses must pass the same check before they are compared.
        if (StringUtils.isEmpty(mail)) return false;
        String currentUserMail = getUserEmail();
        if (StringUtils.isEmpty(currentUserMail)) return false;
        return StringUtils.equalsIgnoreCase(mail, currentUserMail);
    }
}
