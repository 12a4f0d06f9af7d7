/*
 * Source-only annotation with two int constants: MODE_PRIMARY 0, MODE_SECONDARY 1.
 */
package org.lansaza.lockscreen;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface LockscreenModeFlags {

    int MODE_PRIMARY = 0;

    int MODE_SECONDARY = 1;

}
