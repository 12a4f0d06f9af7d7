/*
 * Reads values from a shared remote configuration store and offers two ways to decode them.
 * decodeBase64 pads a config string and Base64-decodes it. decodeSeeded also decrypts the value
 * with a seed from a native library before decoding, and splitSeeded turns the result into a
 * comma-separated list for RotatingConfig. Reads go through getConfigString, which trims the
 * stored value. A decoding failure, including a missing native library, is printed and yields an
 * empty string instead of an exception.
 */
package org.lansaza.lib.remoteconfig;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.ByteUtils;
import org.lansaza.lib.utils.CipherUtils;

/**
 * Helper class to retrieve values from firebase Remote Config
 */
public class RemoteConfigHelper {

    /**
     * Key names in the remote configuration, which callers pass to the string and decoding
     * helpers.
     */
    public static final String HERE_MAPS_KEY_MAIN = "here_maps_key_main";
    public static final String GOOGLE_MAPS_KEY_MAIN = "google_maps_key_main";
    public static final String GOOGLE_MAPS_KEY_ALT = "google_maps_key_alt";
    public static final String KUSTOM_ROCKS_API_KEY = "kustom_rocks_api";
    public static final String DATA_ALT_ONE_MAIN = "data_alt_one_main";
    public static final String DATA_ALT_ONE_RND = "data_alt_one_rnd";
    public static final String DATA_ALT_FIVE_MAIN = "data_alt_five_main";
    public static final String DATA_ALT_FIVE_RND = "data_alt_five_rnd";
    public static final String TZ_SEARCH_TIMEZONEDB_KEY = "tz_search_timezonedb";

    private static final String MIN_RELEASE_KEY = "min_release";
    private static final String TRANSLATION_PROVIDER_KEY = "translation_provider";

    private static final String TAG = KLog.tagFor(RemoteConfigHelper.class);

    static {
        try {
            System.loadLibrary("remote-config-lib");
        } catch (UnsatisfiedLinkError e) {
            // Not in this build (no registry serves it): the seeded keys stay absent.
            KLog.warn(TAG, "No native seed library", e);
        }
    }

    private RemoteConfigHelper() {
        // This class is non-instantiable
    }

    public static void setUpdatesEnabled(boolean updatesEnabled) {
        getConfig().setUpdatesEnabled(updatesEnabled);
    }

    /**
     * StringUtils.split treats adjacent commas as one separator and drops empty tokens, so "a,,b"
     * gives two entries, and an empty or failed decode gives an empty array.
     */
    static String[] splitSeeded(@NonNull String key) {
        return StringUtils.split(decodeSeeded(key), ",");
    }

    public static String decodeBase64(@NonNull String key) {
        StringBuilder encoded = new StringBuilder(getConfigString(key));
        if (!StringUtils.isEmpty(encoded.toString())) {
            // Pads only when the length leaves a remainder of 1 or 2 after division by 4,
            // appending that many '=' signs; a 10-character value gets two and becomes 12. A
            // remainder of 3 is left unpadded.
            int diff = encoded.length() % 4;
            if (diff < 3 && diff > 0) {
                for (int i = 0; i < diff; i++)
                    encoded.append("=");
            }
            try {
                // Flag 0 is Base64.DEFAULT. The bytes become text in the platform default charset.
                byte[] decoded = Base64.decode(encoded.toString(), 0);
                return new String(decoded);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private static String decodeSeeded(@NonNull String key) {
        StringBuilder encoded = new StringBuilder(getConfigString(key));
        if (!StringUtils.isEmpty(encoded.toString())) {
            try {
                encoded = new StringBuilder(StringUtils.strip(encoded.toString()));
                int diff = encoded.length() % 4;
                if (diff < 3 && diff > 0) {
                    for (int i = 0; i < diff; i++)
                        encoded.append("=");
                }
                // The padded value is decrypted with the native seed first, and only the decrypted
                // text is Base64-decoded.
                StringBuilder anscii = new StringBuilder(CipherUtils.decrypt(encoded.toString(), getSeedNative()));
                byte[] decoded = Base64.decode(anscii.toString(), 0);
                return ByteUtils.asString(decoded);
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    private static ConfigStore getConfig() {
        return ConfigHolder.INSTANCE;
    }

    public static long getLastUpdateTime() {
        try {
            // Returns 0 when the store throws.
            return getConfig().getLastUpdateTime();
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to get last firebase config update");
            return 0;
        }
    }

    public static int getMinRelease(@NonNull String flavor) {
        // For flavor "pro" the key is min_release_pro. An empty or non-numeric value yields 0.
        String key = String.format("%s_%s", MIN_RELEASE_KEY, flavor);
        return NumberUtils.toInt(getConfigString(key), 0);
    }


    private static native String getSeedNative();

    @Nullable
    public static String getTranslationProvider() {
        return getConfigString(TRANSLATION_PROVIDER_KEY);
    }

    public static String getConfigString(@NonNull String key) {
        // Trimming leaves the bare value for the padding and number parsing done by the callers
        // above.
        return getConfig().getString(key).trim();
    }
}
