/*
 * decrypt always throws, whatever its arguments.
 */
package org.lansaza.lib.utils;

/**
 * Stand-in for the cipher of the app's hidden remote-config values, which goes with the native
 * seed library (remote-config-lib) that no registry serves. It decrypts nothing: every call
 * fails, so the hidden values stay hidden.
 */
public final class CipherUtils {

    private CipherUtils() {
    }

    public static String decrypt(String text, String seed) {
        throw new UnsupportedOperationException("No cipher for hidden values");
    }
}
