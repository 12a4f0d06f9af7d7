/*
 * Integer entry row, enabled and selectable, whose bounds and step are stored here and pushed to
 * the NumberPreference on each full bind. The bounds start at the full int range, so no limit
 * applies until setMinValue or setMaxValue is called. The setters do not check that min stays
 * below max.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.preference.NumberPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class NumberItem extends AbstractSettingItem<NumberItem, NumberPreference> {

    private final static int TYPE_ID = IdGenerator.nextId();
    private int minValue;
    private int maxValue;
    /**
     * Starts at 20 and is passed to the view as the fast step, not as a starting value.
     */
    private int defaultValue;

    public NumberItem(@NonNull BaseRListPrefFragment fragment, @NonNull String key) {
        super(fragment, key);
        minValue = Integer.MIN_VALUE;
        maxValue = Integer.MAX_VALUE;
        defaultValue = 20;
        setEnabled(true);
        setSelectable(true);
    }

    @NonNull
    @Override
    public NumberPreference createPreference() {
        return createPreferenceBuilder().number(getKey());
    }

    public NumberItem setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public NumberItem setMinValue(int minValue) {
        this.minValue = minValue;
        return this;
    }

    public NumberItem setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder vh, List<Object> payloads) {
        NumberPreference preference = (NumberPreference) vh.getPreferenceView();
        // Applied on every full bind rather than at creation, so a view reused from another number
        // row takes this row's limits.
        preference
                .setMinValue(minValue)
                .setMaxValue(maxValue)
                .setFastStep(defaultValue);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
