package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.ModulePrefsFragment;
import org.lansaza.lib.editor.settings.BasePrefFragment;

/**
 * A {@link BasePreferenceView} that represents sub-module
 */
@SuppressLint("ViewConstructor")
public class ModulePreference extends BasePreferenceView<ModulePreference> implements View.OnClickListener {

    private TextView descriptionView;
    private TextView titleView2;
    private String description = "";

    /**
     * Default module constructor
     * @param fragment fragment that holds this preference
     */
    public ModulePreference(@NonNull BasePrefFragment fragment, @NonNull String key) {
        // The base constructor inflates the layout returned by createValueView, so the module
        // title and description views can only be looked up after it returns.
        super(fragment, key);

        descriptionView = (TextView) findViewById(R.id.module_desc);
        titleView2 = (TextView) findViewById(R.id.module_title);

        // Hides the shared title column because this layout shows the title in its own view.
        setTitleWidth(0);
    }

    /**
     * Sets a description that will be displayed on this module preference
     *
     * @param description the description to display
     * @return this object
     */
    public ModulePreference setModuleDescription(String description) {
        this.description = description;
        invalidate();
        return this;
    }

    @Override
    protected View createValueView(Context context) {
        return View.inflate(context, R.layout.kw_preference_module, null);
    }

    @Override
    protected void onActionClicked(int id) {
        createEditorArgs(ModulePrefsFragment.class)
                .withKey(getKey())
                .start();
    }

    /**
     * The summary row, shown when the value is locked or driven by a formula or global, displays
     * the module title.
     */
    @Override
    protected CharSequence getDisplayValue() {
        return getTitle();
    }

    /**
     * titleView2 and descriptionView are assigned only after the base constructor returns, so this
     * relies on the base constructor never calling invalidate().
     */
    @Override
    public void invalidate() {
        super.invalidate();
        titleView2.setText(getTitle());
        descriptionView.setText(description);
    }
}
