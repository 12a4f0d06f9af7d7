package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs 0.9's {@code StackingBehavior} (see {@link MaterialDialog}); the
 * platform dialog lays its buttons out by itself, so the value is only kept.
 */
public enum StackingBehavior {
    ALWAYS, ADAPTIVE, NEVER
}
