/*
 * Text row that is enabled but not selectable by default. At bind time it carries three settings
 * into its TextPreference: the checked flag as bbcode, multiline as the raw value, and an optional
 * Bundle of int extras as arguments.
 */
package org.lansaza.lib.editor.settings.items;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.TextPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class BundleItem extends AbstractSettingItem<BundleItem, TextPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private Bundle extras;
    private boolean checked;
    private boolean multiline;

    public BundleItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        checked = false;
        multiline = false;
        setEnabled(true);
    }

    @NonNull
    @Override
    public TextPreference createPreference() {
        return createPreferenceBuilder().text(getKey());
    }

    public BundleItem putExtra(String key, int value) {
        // The Bundle is created only on the first putExtra, so setArgs receives null if no extra
        // was added; a repeated key overwrites the earlier value.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putInt(key, value);
        return this;
    }

    public BundleItem setMultiline(boolean multiline) {
        this.multiline = multiline;
        return this;
    }

    public BundleItem check() {
        this.checked = true;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        TextPreference preference = (TextPreference) vh.getPreferenceView();
        // Re-applied on every full bind, since the view may previously have been bound to another
        // item.
        preference.setBbcode(checked)
                .setRawValue(multiline)
                .setArgs(extras);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }

}
