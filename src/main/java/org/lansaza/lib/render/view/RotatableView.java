/*
 * Marks views whose drawing is turned by a RotationHelper.
 */
package org.lansaza.lib.render.view;

/**
 * A view that turns what it draws through a {@link RotationHelper}.
 */
public interface RotatableView {

    RotationHelper getRotationHelper();
}
