package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * When the foreground notification shows: AUTO only when needed
 */
public enum NotifyMode implements OptionLabel {
    AUTO,
    ALWAYS,
    DISABLED
}
