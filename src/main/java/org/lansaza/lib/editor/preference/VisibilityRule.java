/*
 * With its single method, a lambda or method reference can stand for a rule.
 */
package org.lansaza.lib.editor.preference;

import org.lansaza.lib.editor.settings.items.AbstractSettingItem;

/**
 * Decides whether a settings row is shown, from the module's current values.
 */
public interface VisibilityRule {
    boolean isMet(AbstractSettingItem item);
}
