/*
 * Picks whether a progress or series lies on a flat line or on a circle.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Path a progress (or a series) is laid on
 */
public enum ProgressStyle implements OptionLabel {
    FLAT,
    CIRCLE
}
