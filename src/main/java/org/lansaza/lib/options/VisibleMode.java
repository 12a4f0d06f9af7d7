/*
 * Four visibility rules for a layer, two of them keyed on the lock state.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * When a layer is visible
 */
public enum VisibleMode implements OptionLabel {
    ALWAYS,
    NEVER,
    IF_LOCKED,
    IF_NOT_LOCKED
}
