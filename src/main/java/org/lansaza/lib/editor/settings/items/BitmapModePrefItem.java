/*
 * A selectable, enabled row that shows a BitmapPreference and applies the chosen BitmapMode to it
 * each time it binds.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.BitmapPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.options.BitmapMode;
import org.lansaza.lib.utils.IdGenerator;

public class BitmapModePrefItem extends AbstractSettingItem<BitmapModePrefItem, BitmapPreference> {

    /**
     * The id comes from IdGenerator once, when the class loads, and every instance returns it as
     * its view type.
     */
    private static final int TYPE_ID = IdGenerator.nextId();
    private BitmapMode bitmapMode;

    public BitmapModePrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
        // The mode is BITMAP until setBitmapMode changes it. The new value takes effect on the
        // next bind.
        this.bitmapMode = BitmapMode.BITMAP;
        setSelectable(true);
        setEnabled(true);
    }

    @NonNull
    @Override
    public BitmapPreference createPreference() {
        return createPreferenceBuilder().bitmapPreference(getKey());
    }

    public BitmapModePrefItem setBitmapMode(BitmapMode bitmapMode) {
        this.bitmapMode = bitmapMode;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        BitmapPreference pref = holder.getPreferenceView();
        pref.setMode(bitmapMode);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
