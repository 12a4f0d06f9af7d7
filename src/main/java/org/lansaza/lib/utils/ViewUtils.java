package org.lansaza.lib.utils;

import android.view.View;

public class ViewUtils {

    // Gets view Left coordinate on it's parent, then climb up to the root
    public static int getAbsoluteLeft(@androidx.annotation.NonNull View view) {
        // Sums offsets up to, but not including, the root view, so the result is relative to the
        // root. Every parent below the root must be a View.
        if (view.getParent() != null && view.getParent() != view.getRootView()) {
            return view.getLeft() + getAbsoluteLeft((View) view.getParent());
        } else {
            return view.getLeft();
        }
    }

    // Gets view Top coordinate on it's parent, then climb up to the root
    public static int getAbsoluteTop(@androidx.annotation.NonNull View view) {
        if (view.getParent() != null && view.getParent() != view.getRootView()) {
            return view.getTop() + getAbsoluteTop((View) view.getParent());
        } else {
            return view.getTop();
        }
    }
}
