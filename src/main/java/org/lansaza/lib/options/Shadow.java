/*
 * Offers two shadow choices for a painted module: NONE or OUTER.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Shadow of a painted module
 */
public enum Shadow implements OptionLabel {
    NONE,
    OUTER
}
