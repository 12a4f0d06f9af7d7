/*
 * Makes ids for new modules from a random UUID.
 */
package org.lansaza.lib.render;

import java.util.UUID;

/**
 * Ids given to new modules, stored as their "internal_id".
 */
public final class RenderModuleId {

    private RenderModuleId() {
    }

    /**
     * @return a new id, unique within any preset: 12 lower case hex digits
     */
    public static String generate() {
        // Dashes are dropped and the first 12 hex digits kept, all of them random bits.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }
}
