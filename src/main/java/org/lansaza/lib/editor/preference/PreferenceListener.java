/*
 * Both callbacks receive the row itself, so the host can read its key or other state.
 */
package org.lansaza.lib.editor.preference;

/**
 * Told by a {@link BasePreferenceView} when it is clicked and when its selection box changes.
 */
public interface PreferenceListener {
    void onPreferenceClicked(BasePreferenceView preference);

    void onGlobalToggled(BasePreferenceView preference, boolean checked);
}
