/*
 * Seek bar row, enabled and selectable, whose min and max are stored here and applied to the
 * SeekBarPreference on every full bind, so a reused view picks up this item's bounds.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.SeekBarPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

/**
 * Seek bar row. Its bounds default to min 0 and max Integer.MAX_VALUE until they are set.
 */
public class RangeItem extends AbstractSettingItem<RangeItem, SeekBarPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private int minValue;
    private int maxValue;

    public RangeItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        minValue = 0;
        maxValue = Integer.MAX_VALUE;
        setSelectable(true);
        setEnabled(true);
    }

    @NonNull
    @Override
    public SeekBarPreference createPreference() {
        return createPreferenceBuilder().range(getKey());
    }

    /**
     * Plain assignment with no check against minValue, so keeping the two bounds in order is left
     * to the caller and the view.
     */
    public RangeItem setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public RangeItem setMinValue(int minValue) {
        this.minValue = minValue;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        SeekBarPreference preference = (SeekBarPreference) vh.getPreferenceView();
        // Passed on each full bind, not at creation, because views of this type can be shared
        // between items.
        preference
                .setMin(minValue)
                .setMax(maxValue);

    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
