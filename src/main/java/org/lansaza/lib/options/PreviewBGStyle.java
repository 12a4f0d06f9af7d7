/*
 * Picks the background behind loader previews: the system background or a light or dark alpha
 * pattern.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Background of the loader's preset previews
 */
public enum PreviewBGStyle implements OptionLabel {
    SYSTEM_BACKGROUND,
    LIGHT_ALPHA_PATTERN,
    DARK_ALPHA_PATTERN
}
