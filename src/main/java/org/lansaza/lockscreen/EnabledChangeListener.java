/*
 * Single-method callback interface that is passed one boolean enabled value.
 */
package org.lansaza.lockscreen;

interface EnabledChangeListener {

    void onEnabledChanged(boolean enabledChanged);
}
