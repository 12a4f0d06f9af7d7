/*
 * A row that shows an ExpressionLinkPreference for its key. It adds no binding of its own beyond
 * what the base item does.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import org.lansaza.lib.editor.preference.ExpressionLinkPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class PlainPrefItem extends AbstractSettingItem<PlainPrefItem, ExpressionLinkPreference> {

    /**
     * One view type id per class, taken from IdGenerator when the class loads.
     */
    private static final int TYPE_ID = IdGenerator.nextId();

    public PlainPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
    }

    @NonNull
    @Override
    public ExpressionLinkPreference createPreference() {
        return createPreferenceBuilder().expressionLinkPreference(getKey());
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
