/*
 * Three horizontal text alignments: LEFT, CENTER and RIGHT.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Text alignment
 */
public enum TextAlign implements OptionLabel {
    LEFT,
    CENTER,
    RIGHT
}
