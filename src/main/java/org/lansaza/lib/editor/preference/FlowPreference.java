/*
 * getDisplayValue looks the key up with getRenderFlow, and invalidate writes the result into
 * valueView, so calling invalidate refreshes the shown name.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.render.flows.RenderFlow;

/**
 * A row of the flows list: its key is the flow's id, and it shows that flow's name.
 */
@SuppressLint("ViewConstructor")
public final class FlowPreference extends BasePreferenceView<FlowPreference> {

    private final TextView valueView;

    public FlowPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
        // Runs after valueView is assigned, so the first name is shown at once.
        invalidate();
    }

    @Override
    protected void onActionClicked(int actionId) {
    }

    @Override
    protected CharSequence getDisplayValue() {
        RenderFlow flow = getRenderFlow(getKey());
        // An unknown id shows an empty value.
        return flow != null ? flow.getName() : "";
    }

    @Override
    public void invalidate() {
        // A call made before the constructor assigns valueView does nothing, not even the
        // superclass's invalidate.
        if (valueView != null) {
            valueView.setText(getDisplayValue());
            super.invalidate();
        }
    }
}
