/*
 * A preference row that describes one touch event and opens the editor pager for it. setTouchEvent
 * supplies the event and redraws the row. getDisplayValue shows the action label, followed by the
 * switch name for SWITCH_GLOBAL and by the sub-action label for KUSTOM_ACTION and MUSIC. A click
 * opens EditorPagerFragment with the index given through setEventIndex. Neither formulas nor
 * globals are allowed.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.EditorPagerFragment;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.render.TouchEvent;

@SuppressLint("ViewConstructor")
public final class TouchEventPreference extends BasePreferenceView<TouchEventPreference> implements View.OnClickListener {

    /**
     * Argument key under which the event index is handed to the editor.
     */
    public static final String EXTRA_EVENT_INDEX = "org.lansaza.args.editor.EVENT_INDEX";

    private TextView valueView;

    private TouchEvent touchEvent;

    /**
     * Stays 0 when setEventIndex is never called.
     */
    private int eventIndex;

    public TouchEventPreference(@NonNull BasePrefFragment aPrefFragment, @NonNull String aKey) {
        super(aPrefFragment, aKey);
        valueView = findViewById(R.id.value);
    }

    public TouchEventPreference setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
        return this;
    }

    public TouchEventPreference setTouchEvent(TouchEvent touchEvent) {
        this.touchEvent = touchEvent;
        invalidate();
        return this;
    }

    @Override
    public boolean allowsFormula() {
        return false;
    }

    @Override
    public boolean allowsGlobal() {
        return false;
    }

    @Override
    protected CharSequence getDisplayValue() {
        // touchEvent must be set before the row is drawn, because it is read here with no null
        // check. For example, a MUSIC action shows its own label, then " => ", then the music
        // action's label.
        String s = touchEvent.getAction().label(getContext());
        if(touchEvent.getAction() == TouchAction.SWITCH_GLOBAL) {
            return s + " => " + touchEvent.getSwitchName();
        } else if(touchEvent.getAction() == TouchAction.KUSTOM_ACTION) {
            return s + " => " + touchEvent.getKustomAction().label(getContext());
        } else if(touchEvent.getAction() == TouchAction.MUSIC) {
            return s + " => " + touchEvent.getMusicAction().label(getContext());
        }
        return s;
    }

    @Override
    public void invalidate() {
        // Skipped when invalidate runs before valueView is assigned.
        if (valueView != null) {
            valueView.setText(getDisplayValue());
        }
        super.invalidate();
    }


    @Override
    protected void onActionClicked(int aActionId) {
        createEditorArgs(EditorPagerFragment.class)
            .putInt(EXTRA_EVENT_INDEX,eventIndex)
            .start();
    }
}
