/*
 * Unlike the library's MaterialDialog, which is itself a Dialog, this class wraps a platform
 * AlertDialog that build() makes at once through create().
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for material-dialogs 0.9's {@code MaterialDialog} and its {@code Builder}: the served
 * 0.9 line is built on the old support library (android.support.*), which no registry here serves
 * and which cannot sit beside AndroidX, and the AndroidX line has another API. Only the members the
 * app calls, on the platform's {@link AlertDialog}: title, message, buttons, a view of its own, a plain, single- or
 * multi-choice list, and a text input.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private AlertDialog dialog;
    private EditText inputView;

    private MaterialDialog(Builder builder) {
        this.builder = builder;
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public EditText getInputEditText() {
        return inputView;
    }

    /**
     * The checked rows of a multi-choice list, in list order; null for other dialogs.
     */
    public Integer[] getSelectedIndices() {
        if (builder.multiCallback == null) {
            return null;
        }
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < builder.checked.length; i++) {
            if (builder.checked[i]) {
                out.add(i);
            }
        }
        return out.toArray(new Integer[0]);
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private CharSequence[] checkedItems() {
        List<CharSequence> out = new ArrayList<>();
        for (Integer i : getSelectedIndices()) {
            out.add(builder.items[i]);
        }
        return out.toArray(new CharSequence[0]);
    }

    private void onButton(DialogAction action) {
        if (action == DialogAction.POSITIVE) {
            if (inputView != null && builder.inputCallback != null) {
                builder.inputCallback.onInput(this, inputView.getText());
            }
            if (builder.multiCallback != null) {
                builder.multiCallback.onSelection(this, getSelectedIndices(), checkedItems());
            }
        }
        SingleButtonCallback cb = action == DialogAction.POSITIVE ? builder.onPositive
                : action == DialogAction.NEGATIVE ? builder.onNegative : builder.onNeutral;
        if (cb != null) {
            cb.onClick(this, action);
        }
        if (builder.onAny != null) {
            builder.onAny.onClick(this, action);
        }
    }

    /**
     * The dialog's own content, from {@link Builder#customView}.
     */
    public View getCustomView() {
        return builder.customView;
    }

    public View getActionButton(DialogAction which) {
        return dialog.getButton(which == DialogAction.POSITIVE ? DialogInterface.BUTTON_POSITIVE
                : which == DialogAction.NEGATIVE ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL);
    }

    public MaterialDialog show() {
        dialog.show();
        return this;
    }

    /**
     * Gives a button another label.
     */
    public void setActionButton(DialogAction which, int textRes) {
        ((android.widget.Button) getActionButton(which)).setText(textRes);
    }

    public <T extends View> T findViewById(int id) {
        return dialog.findViewById(id);
    }

    /**
     * Makes the platform dialog with its buttons, not shown yet.
     */
    private MaterialDialog create() {
        Context context = builder.context;
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(builder.title).setMessage(builder.content)
                .setCancelable(builder.cancelable);
        if (builder.customView != null) {
            b.setView(builder.customView);
        }
        if (builder.items != null) {
            if (builder.multiCallback != null) {
                // The callback's return value is ignored here and the tick always stays. With
                // alwaysCallMultiChoiceCallback set, the library keeps a new tick only when the
                // callback returns true.
                b.setMultiChoiceItems(builder.items, builder.checked, (d, which, isChecked) -> {
                    builder.checked[which] = isChecked;
                    if (builder.alwaysCallMultiChoice) {
                        builder.multiCallback.onSelection(this, getSelectedIndices(), checkedItems());
                    }
                });
            } else if (builder.singleCallback != null) {
                // In this stub, every tap calls back and closes the dialog on true, and no button
                // sends the choice. When a positive button is set, the library calls back on tap
                // only with alwaysCallSingleChoiceCallback, and otherwise on the positive press.
                b.setSingleChoiceItems(builder.items, builder.selectedIndex, (d, which) -> {
                    if (builder.singleCallback.onSelection(this, listRow(which), which, builder.items[which])) {
                        d.dismiss();
                    }
                });
            } else {
                b.setItems(builder.items, (d, which) -> {
                    if (builder.listCallback != null) {
                        builder.listCallback.onSelection(this, listRow(which), which, builder.items[which]);
                    }
                });
            }
        }
        if (builder.inputCallback != null) {
            inputView = new EditText(context);
            inputView.setInputType(builder.inputType);
            inputView.setHint(builder.inputHint);
            inputView.setText(builder.inputPrefill);
            if (builder.inputMax > 0) {
                inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(builder.inputMax)});
            }
            b.setView(inputView);
            if (builder.positiveText == null) {
                builder.positiveText = context.getText(android.R.string.ok);
            }
        }
        DialogInterface.OnClickListener buttons = (d, which) -> onButton(which == DialogInterface.BUTTON_POSITIVE
                ? DialogAction.POSITIVE : which == DialogInterface.BUTTON_NEGATIVE ? DialogAction.NEGATIVE : DialogAction.NEUTRAL);
        if (builder.positiveText != null) {
            b.setPositiveButton(builder.positiveText, buttons);
        }
        if (builder.negativeText != null) {
            b.setNegativeButton(builder.negativeText, buttons);
        }
        if (builder.neutralText != null) {
            b.setNeutralButton(builder.neutralText, buttons);
        }
        dialog = b.create();
        dialog.create();
        if (!builder.autoDismiss) {
            // The buttons call back without closing the dialog
            for (DialogAction action : DialogAction.values()) {
                View button = getActionButton(action);
                if (button != null) {
                    button.setOnClickListener(v -> onButton(action));
                }
            }
        }
        if (inputView != null) {
            // Input outside the allowed length, or empty when that isn't allowed, can't be confirmed
            inputView.addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int a, int c, int d) {}
                public void onTextChanged(CharSequence s, int a, int c, int d) {}
                public void afterTextChanged(android.text.Editable s) {
                    updateInputButton();
                }
            });
            updateInputButton();
        }
        return this;
    }

    private void updateInputButton() {
        int length = inputView.getText().length();
        boolean ok = (builder.inputAllowEmpty || length > 0) && length >= builder.inputMin
                && (builder.inputMax <= 0 || length <= builder.inputMax);
        View positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setEnabled(ok);
        }
    }

    private View listRow(int which) {
        ListView list = dialog != null ? dialog.getListView() : null;
        return list != null ? list.getChildAt(which - list.getFirstVisiblePosition()) : null;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private View customView;
        private boolean cancelable = true;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private CharSequence neutralText;
        private CharSequence[] items;
        private boolean[] checked;
        private int selectedIndex = -1;
        private ListCallback listCallback;
        private ListCallbackSingleChoice singleCallback;
        private ListCallbackMultiChoice multiCallback;
        private Integer[] preselected;
        private boolean alwaysCallMultiChoice;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;
        private SingleButtonCallback onNeutral;
        private SingleButtonCallback onAny;
        private int inputType = android.text.InputType.TYPE_CLASS_TEXT;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private boolean inputAllowEmpty = true;
        private int inputMin;
        private int inputMax;
        private InputCallback inputCallback;
        private StackingBehavior stackingBehavior = StackingBehavior.ADAPTIVE;
        private boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        /**
         * wrapInScrollView is ignored in this stub; the library wraps the view in a ScrollView
         * when it is true.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            this.customView = view;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            return customView(View.inflate(context, layoutRes, null), wrapInScrollView);
        }

        /**
         * With false, a button press leaves the dialog open.
         */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder positiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder neutralText(int textRes) {
            this.neutralText = context.getText(textRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder items(Collection<?> items) {
            CharSequence[] out = new CharSequence[items.size()];
            int i = 0;
            for (Object o : items) {
                out[i++] = o.toString();
            }
            return items(out);
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleCallback = callback;
            return this;
        }

        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.preselected = selectedIndices;
            this.multiCallback = callback;
            return this;
        }

        public Builder alwaysCallMultiChoiceCallback() {
            this.alwaysCallMultiChoice = true;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder onNeutral(SingleButtonCallback callback) {
            this.onNeutral = callback;
            return this;
        }

        public Builder onAny(SingleButtonCallback callback) {
            this.onAny = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder inputRange(int min, int max) {
            this.inputMin = min;
            this.inputMax = max;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            return input(hint, prefill, true, callback);
        }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        /**
         * A resource id of 0 goes straight to getText here, which throws on Android. The library
         * takes 0 as no hint or prefill.
         */
        public Builder input(int hintRes, int prefillRes, boolean allowEmptyInput, InputCallback callback) {
            return input(context.getText(hintRes), context.getText(prefillRes), allowEmptyInput, callback);
        }

        /**
         * Stored but never read in this stub, so buttons always lie as AlertDialog places them.
         * The library stacks them according to this behaviour.
         */
        public Builder stackingBehavior(StackingBehavior behavior) {
            this.stackingBehavior = behavior;
            return this;
        }

        public MaterialDialog show() {
            return build().show();
        }

        public MaterialDialog build() {
            if (items != null) {
                checked = new boolean[items.length];
                if (preselected != null) {
                    for (Integer i : preselected) {
                        if (i != null && i >= 0 && i < items.length) {
                            checked[i] = true;
                        }
                    }
                }
            }
            return new MaterialDialog(this).create();
        }
    }
}
