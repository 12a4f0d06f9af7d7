/*
 * Preference row that shows the action label of an animation module and, on click, opens
 * AnimationPickerDialog for a given animation index. The module and index come from chained
 * setters. setAnimationModule refreshes the shown text through invalidate, while setAnimationIndex
 * only stores the index that the next click sends. Formulas and globals are refused for this row.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.AnimationPickerDialog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.AnimationType;
import org.lansaza.lib.render.AnimationModule;

/**
 * A {@link BasePreferenceView} that allow reference external pickers
 * for handling {@link AnimationModule} instances.
 */
@SuppressLint("ViewConstructor")
public final class AnimationPreference extends BasePreferenceView<AnimationPreference> implements View.OnClickListener {

    public static final String ANIMATION_INDEX_ARG = "org.lansaza.args.editor.ANIMATION_INDEX";


    /**
     * Field initializers run only after the superclass constructor returns, so this is still null
     * if invalidate is called during that constructor, which is why invalidate checks it.
     */
    private TextView valueView = findViewById(R.id.value);
    private AnimationModule animationModule;
    private int animationIndex;


    public AnimationPreference(@NonNull BasePrefFragment parent, @NonNull String key) {
        super(parent, key);
    }

    @Override
    public boolean allowsFormula() {
        return false;
    }

    @Override
    public boolean allowsGlobal() {
        return false;
    }

    public AnimationPreference setAnimationModule(AnimationModule animationModule) {
        this.animationModule = animationModule;
        invalidate();
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        // An unset module or a DISABLED type shows an empty value instead of an action label.
        if (animationModule != null && animationModule.getType() != AnimationType.DISABLED) {
            return animationModule.getAction().label(getContext());
        }
        return "";
    }

    @Override
    public void invalidate() {
        if (valueView != null) {
            valueView.setText(getDisplayValue());
        }
        super.invalidate();
    }

    /**
     * The clicked id is ignored. The picker gets the index under ANIMATION_INDEX_ARG, so
     * setAnimationIndex must be called before the click or the picker receives 0.
     */
    @Override
    protected void onActionClicked(int id) {
        createEditorArgs(AnimationPickerDialog.class)
                .withInt(ANIMATION_INDEX_ARG, animationIndex)
                .start();
    }

    public AnimationPreference setAnimationIndex(int animationIndex) {
        this.animationIndex = animationIndex;
        return this;
    }
}
