/*
 * Asks for search and replace text, with regexp and match-case options, and passes them to a
 * TextReplaceCallback when the user confirms. TextReplaceBuilder collects the callback, hint and
 * title text. The dialog builds its MaterialDialog at construction, and show() displays it.
 */
package org.lansaza.lib.editor.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.EnumSet;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.options.TextReplaceOptions;

public class TextReplaceDialog implements MaterialDialog.SingleButtonCallback {

    private final MaterialDialog dialog;
    private final TextReplaceCallback callback;

    /**
     * Builder for TextReplaceDialog
     */
    public static final class TextReplaceBuilder {
        private final Context context;
        private TextReplaceCallback callback = null;
        private String hint = "";
        /**
         * Defaults to the action_replace string; it becomes the dialog title, while the positive
         * button label stays action_replace.
         */
        private String buttonText = "";

        public TextReplaceBuilder(@NonNull Context context) {
            this.context = context;
            this.buttonText = context.getString(R.string.action_replace);
        }

        public TextReplaceBuilder setCallback(TextReplaceCallback callback) {
            this.callback = callback;
            return this;
        }

        public TextReplaceBuilder setHint(@StringRes int resId) {
            this.hint = context.getString(resId);
            return this;
        }

        public TextReplaceBuilder setButtonText(@StringRes int resId) {
            this.buttonText = context.getString(resId);
            return this;
        }

        public TextReplaceDialog build() {
            return new TextReplaceDialog(this);
        }
    }

    private TextReplaceDialog(TextReplaceBuilder builder) {
        this.callback = builder.callback;
        // onPositive registers only the confirm button, so onClick runs just for it. The hint is
        // set after build() because the custom view exists only then.
        this.dialog = new MaterialDialog.Builder(builder.context)
                .title(builder.buttonText)
                .customView(R.layout.kw_dialog_replace, true)
                .negativeText(R.string.action_cancel)
                .positiveText(R.string.action_replace)
                .onPositive(this)
                .build();
        ((TextView)dialog.getCustomView().findViewById(R.id.hint)).setText(builder.hint);
    }

    @Override
    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
        View rootView = dialog.getCustomView();
        // Without a callback nothing is read from the fields.
        if (callback != null) {
            // Starts empty: with only regexp checked the set is {REGEXP}, and with neither box
            // checked it stays empty.
            EnumSet<TextReplaceOptions> options = EnumSet.noneOf(TextReplaceOptions.class);
            if (((CheckBox)rootView.findViewById(R.id.option_regexp)).isChecked()) {
                options.add(TextReplaceOptions.REGEXP);
            }
            if (((CheckBox)rootView.findViewById(R.id.option_case)).isChecked()) {
                options.add(TextReplaceOptions.MATCH_CASE);
            }
            // Both fields are passed as plain strings; an empty field gives an empty string.
            String search = ((TextView)rootView.findViewById(R.id.search)).getEditableText().toString();
            String replace = ((TextView)rootView.findViewById(R.id.replace)).getEditableText().toString();
            callback.onReplace(search, replace, options);
        }
    }

    /**
     * Shows the dialog
     */
    public void show() {
        dialog.show();
    }

    /**
     * Callback for Replace
     */
    public interface TextReplaceCallback {
        void onReplace(@NonNull String search, @NonNull String replace, EnumSet<TextReplaceOptions> options);
    }
}
