package com.afollestad.materialdialogs;

/**
 * Stand-in for material-dialogs 0.9's {@code DialogAction}: the served 0.9 line is built on the old
 * support library (android.support.*), which no registry here serves and which cannot sit beside
 * AndroidX. The three buttons of a dialog.
 */
public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
