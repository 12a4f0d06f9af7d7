/*
 * Hands out view ids through View.generateViewId, one process-wide counter for all modules.
 */
package org.lansaza.lib.render.view;

import android.view.View;

/**
 * Ids of module views, unique in the process.
 */
public final class ViewIds {

    private ViewIds() {
    }

    public static int generateViewId() {
        return View.generateViewId();
    }
}
