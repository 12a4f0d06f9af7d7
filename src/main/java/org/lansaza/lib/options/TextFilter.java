/*
 * Names the four case filters a text can take; no constant changes text by itself.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Case filters applied to a text
 */
public enum TextFilter implements OptionLabel {
    UPPERCASE,
    LOWERCASE,
    CAPITALIZE,
    CAPITALIZE_WORDS
}
