/*
 * Wraps a DES cipher in ECB mode with PKCS5 padding for string values. encrypt goes from UTF-8
 * bytes through the cipher to Base64, and decrypt runs the same steps backwards. Each call builds
 * its own Cipher through cipher(), so calls share no cipher state. Any exception, whether from key
 * setup, Base64 decoding or padding, is logged and turned into null, the same result as for a null
 * text.
 */
package crypto;

import android.util.Base64;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.lansaza.lib.KLog;

/**
 * DES encryption of the values presets store encrypted (SECRET globals, locked presets) and of
 * the data other apps hand over encrypted. The key is a text given by the caller: its first 8
 * UTF-8 bytes make the DES key (a shorter text is padded with zeros). Encrypted values are
 * Base64 text without line breaks.
 */
public final class DesCrypto {

    private static final String TAG = KLog.tagFor(DesCrypto.class);
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    private DesCrypto() {
    }

    /**
     * @return the encrypted text, null for a null text or when encryption fails
     */
    @Nullable
    public static String encrypt(String key, @Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            // PKCS5 padding always adds 1 to 8 bytes. A 5-byte text gives one 8-byte block and an
            // 8-byte text gives 16 bytes, before Base64 makes them 12 and 24 characters.
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to encrypt", e);
            return null;
        }
    }

    /**
     * @return the plain text, null for a null text or one that doesn't decrypt with this key
     */
    @Nullable
    public static String decrypt(String key, @Nullable String text) {
        if (text == null) {
            return null;
        }
        try {
            // Base64.decode throws IllegalArgumentException on text that isn't Base64. doFinal
            // throws when the last block's padding doesn't check out, which is how a wrong key
            // usually shows. Both land in the catch and give null.
            byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to decrypt", e);
            return null;
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // DESKeySpec throws for fewer than 8 bytes, which the copy prevents, and reads only bytes
        // 0 to 7. Keys that share their first 8 bytes, such as "password1" and "password2",
        // therefore give the same cipher.
        DESKeySpec spec = new DESKeySpec(Arrays.copyOf(keyBytes, Math.max(8, keyBytes.length)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Both factory lookups throw when the platform has no DES provider, and callers see that
        // as a null result.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
        return cipher;
    }
}
