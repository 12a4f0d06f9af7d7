/*
 * Both seed getters always return an empty string.
 */
package org.lansaza.lib.crypto;

/**
 * Stand-in for the app's native seed source (a native library that no registry serves), which
 * gives the seeds of the DES keys of SECRET globals and of the weather plugin's data. It has no
 * seed to give: both seeds are empty, so values encrypted under the real seeds stay unreadable.
 */
public final class SeedHelper {

    private SeedHelper() {
    }

    public static String getGlobalDESSeed() {
        return "";
    }

    public static String getServiceDESSeed() {
        return "";
    }
}
