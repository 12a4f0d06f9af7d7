/*
 * Tells which settings a progress item shape needs. RECT and OVAL take a height, and every shape
 * except CIRCLE takes a rotation.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Shape of the items of a progress
 */
public enum ProgressShape implements OptionLabel {
    CIRCLE,
    SQUARE,
    RECT,
    OVAL,
    TRIANGLE;

    public boolean hasHeight() {
        return this == RECT || this == OVAL;
    }

    public boolean hasRotation() {
        return this != CIRCLE;
    }
}
