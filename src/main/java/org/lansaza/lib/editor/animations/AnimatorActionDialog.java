/*
 * Runs a modal editor for one animator action. The Builder inflates the form, fills the property
 * and ease spinners with enum labels and can preload an existing action; build() then wires the
 * position slider and its minus/plus buttons and creates the dialog. On the positive button the
 * form values are written back into the same action object, which is passed with its list index to
 * the listener. In editing mode a neutral delete button reports only the index. Spinner indexes
 * are read back as enum ordinals, so the code relies on the labels being listed in declaration
 * order.
 */
package org.lansaza.lib.editor.animations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.animator.AnimatorAction;
import org.lansaza.lib.options.AnimationEase;
import org.lansaza.lib.options.AnimatorProperty;
import org.lansaza.lib.utils.EnumOptionUtils;

/**
 * Dialog for adding/editing an Animator Action
 */
public class AnimatorActionDialog implements MaterialDialog.SingleButtonCallback, SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Created once in the constructor and reused by show().
     */
    private final MaterialDialog dialog;
    private final AnimatorActionDialog.AnimatorActionListener listener;
    /**
     * The object passed to populate; confirming the dialog writes into it in place before the
     * listener receives it.
     */
    private final AnimatorAction animator;
    /**
     * Index handed back unchanged to the listener; the fragment passes -1 for a new entry and a
     * row index when editing.
     */
    private final int position;
    private final View view;

    /**
     * Everything comes from the builder. populate must be called before build, because the
     * positive action dereferences animator without a null check.
     */
    private AnimatorActionDialog(Builder builder) {
        listener = Builder.getListener(builder);
        animator = Builder.getAnimator(builder);
        position = Builder.getPosition(builder);
        view = Builder.getView(builder);

        ((SeekBar) view.findViewById(R.id.edit_position)).setOnSeekBarChangeListener(this);
        view.findViewById(R.id.edit_position_minus).setOnClickListener(this);
        view.findViewById(R.id.edit_position_plus).setOnClickListener(this);

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(Builder.getActivity(builder))
                .title(Builder.isEditing(builder) ? R.string.action_edit : R.string.action_add)
                .customView(view, true)
                .negativeText(android.R.string.cancel)
                .positiveText(Builder.isEditing(builder) ? R.string.action_save : R.string.action_add)
                .onPositive(this);

        // Delete is offered only in editing mode, because a new action has no row to remove.
        if (Builder.isEditing(builder)) {
            dialogBuilder.neutralText(R.string.action_delete)
                    .onNeutral(this);
        }

        dialog = dialogBuilder.build();
    }

    /**
     * Slider progress is used directly as the position percentage, matching the "%d%%" label.
     */
    private int selectedPosition() {
        return ((SeekBar) view.findViewById(R.id.edit_position)).getProgress();
    }

    private AnimatorProperty selectedProperty() {
        // The spinner's selected index is used as the enum ordinal; populate selected it the same
        // way with ordinal().
        return AnimatorProperty.values()[((Spinner) view.findViewById(R.id.edit_property)).getSelectedItemPosition()];
    }

    private AnimationEase selectedEase() {
        return AnimationEase.values()[((Spinner) view.findViewById(R.id.edit_ease)).getSelectedItemPosition()];
    }

    /**
     * Empty or non-numeric text does not block the save; for example "abc" is saved as 0.0 after
     * the stack trace is printed.
     */
    private float selectedValue() {
        try {
            return Float.parseFloat(((TextView) this.view.findViewById(R.id.edit_value)).getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0f;
        }
    }

    @Override
    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
        // Only the positive and neutral callbacks are registered, so cancel never reaches this
        // method. On positive, all four fields are written before onSave.
        if (action == DialogAction.POSITIVE) {
            animator.setPosition(selectedPosition());
            animator.setValue(selectedValue());
            animator.setProperty(selectedProperty());
            animator.setEase(selectedEase());
            if (listener != null) {
                listener.onSave(animator, position);
            }
        } else if (action == DialogAction.NEUTRAL) {
            if (listener != null) {
                listener.onRemove(position);
            }
        }
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Each button steps the slider by one percent. SeekBar clamps progress to its range, so
        // minus at 0 stays at 0. setProgress also fires onProgressChanged, which refreshes the
        // label.
        SeekBar position = (SeekBar) view.findViewById(R.id.edit_position);
        if (v.getId() == R.id.edit_position_minus) {
            position.setProgress(position.getProgress() -1 );
        } else if (v.getId() == R.id.edit_position_plus) {
            position.setProgress(position.getProgress() + 1);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView txtPosition = (TextView) view.findViewById(R.id.value_position);
        // For example, progress 25 is shown as "25%".
        txtPosition.setText(String.format("%d%%",progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * onSave receives the edited action and the index given to populate; onRemove receives only
     * that index.
     */
    public interface AnimatorActionListener  {
        void onSave(@NonNull AnimatorAction action, int position);
        void onRemove(int position);
    }

    public static class Builder {

        private final View view;
        /**
         * False means add mode: no delete button, and titles and buttons read "add".
         */
        private boolean editing = false;
        private final Activity activity;
        private AnimatorActionListener listener;
        private AnimatorAction animator;
        private int position;

        @SuppressLint("InflateParams")
        public Builder(@NonNull Activity activity) {
            this.activity = activity;
            // The layout is inflated without a parent because the dialog hosts it as its custom
            // view, hence the lint suppression.
            view = LayoutInflater.from(activity).inflate(R.layout.kw_dialog_animator_action, null);
            ((Spinner)view.findViewById(R.id.edit_property)).setAdapter(createAdapter(AnimatorProperty.class));
            ((Spinner)view.findViewById(R.id.edit_ease)).setAdapter(createAdapter(AnimationEase.class));
        }

        /**
         * Labels are looked up by the enum's class name and shown in the spinner in the order
         * returned.
         */
        private ArrayAdapter<String> createAdapter(Class<? extends Enum> enumClass) {
            return new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, EnumOptionUtils.getLabels(activity, enumClass.getName()));
        }

        public AnimatorActionDialog build() {
            return new AnimatorActionDialog(this);
        }

        /**
         * Preloads the form: the spinners are selected by ordinal, the slider and its percent
         * label by position, and the value text from the float. The action reference is kept so
         * the dialog can write into it.
         */
        public Builder populate(AnimatorAction animator, int position) {
            this.animator = animator;
            this.position = position;

            ((Spinner)view.findViewById(R.id.edit_property)).setSelection(this.animator.getProperty().ordinal());
            ((Spinner)view.findViewById(R.id.edit_ease)).setSelection(this.animator.getEase().ordinal());

            ((SeekBar)view.findViewById(R.id.edit_position)).setProgress(animator.getPosition());
            ((TextView)view.findViewById(R.id.value_position)).setText(String.format("%d%%", this.animator.getPosition()));
            ((EditText) view.findViewById(R.id.edit_value)).setText(Float.toString(this.animator.getValue()));
            return this;
        }

        public Builder setListener(AnimatorActionListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setEditing(boolean editing) {
            this.editing = editing;
            return this;
        }

        /**
         * These static accessors let the dialog's private constructor read the builder's private
         * state.
         */
        static Activity getActivity(Builder builder) {
            return builder.activity;
        }

        static AnimatorAction getAnimator(Builder builder) {
            return builder.animator;
        }

        static int getPosition(Builder builder) {
            return builder.position;
        }

        static AnimatorActionListener getListener(Builder builder) {
            return builder.listener;
        }

        static boolean isEditing(Builder builder) {
            return builder.editing;
        }

        static View getView(Builder builder) {
            return builder.view;
        }
    }
}
