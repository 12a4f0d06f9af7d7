/*
 * Decodes bytes as UTF-8 text; invalid sequences become the replacement character rather than
 * failing.
 */
package org.lansaza.lib.utils;

import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * @return the bytes read as UTF-8 text
     */
    public static String asString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
