/*
 * Four theme settings; the constants carry no behaviour of their own.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * App theme setting; DEFAULT is the variant's theme and SYSTEM follows the night mode
 */
public enum Theme implements OptionLabel {
    DEFAULT,
    SYSTEM,
    LIGHT,
    DARK
}
