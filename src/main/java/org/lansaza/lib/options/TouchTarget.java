/*
 * The two devices a touch action can be sent to.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Device a touch action runs on
 */
public enum TouchTarget implements OptionLabel {
    PHONE,
    WATCH
}
