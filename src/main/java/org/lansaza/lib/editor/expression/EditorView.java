/*
 * Stacks a hint label, a multi-line text field and an error label vertically. The view itself is
 * the field's TextWatcher, so every edit, whether typed or made through insert, ends in
 * afterTextChanged and reaches the callbacks with the full text. The host sets the callbacks,
 * style, hint and error; each label hides itself when it has nothing to show.
 */
package org.lansaza.lib.editor.expression;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import org.lansaza.lib.editor.FormulaChangeListener;
import org.lansaza.lib.render.RenderModule;

/**
 * The text box of the formula editor: the formula being typed, the hint of what the setting
 * takes, and the error of the last evaluation. Every change of the text is told to the callbacks.
 */
public class EditorView extends LinearLayout implements TextWatcher {

    /**
     * What the editor tells its host.
     */
    public interface Callbacks extends FormulaChangeListener {
    }

    private final TextView hintView;
    private final EditText editText;
    private final TextView errorView;
    @Nullable
    private Callbacks callbacks;
    @Nullable
    private RenderModule renderModule;
    private boolean showBBCode = false;

    public EditorView(Context context) {
        this(context, null);
    }

    public EditorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        hintView = new TextView(context);
        hintView.setVisibility(GONE);
        editText = new EditText(context);
        editText.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        editText.setMinLines(3);
        // Registering here means changes made by setText in insert are reported too.
        editText.addTextChangedListener(this);
        errorView = new TextView(context);
        errorView.setTextColor(0xFFE53935);
        errorView.setVisibility(GONE);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(errorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCallbacks(@Nullable Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setRenderModule(@Nullable RenderModule renderModule) {
        this.renderModule = renderModule;
    }

    public void setShowBBCode(boolean showBBCode) {
        this.showBBCode = showBBCode;
    }

    public void setOptions(EditorOptions options) {
        TextViewCompat.setTextAppearance(editText, options.getEditorStyle());
    }

    public void setFormulaHint(@Nullable String hint) {
        hintView.setText(hint);
        // Null and empty hints both hide the label, so it takes no space.
        hintView.setVisibility(TextUtils.isEmpty(hint) ? GONE : VISIBLE);
    }

    public void setException(@Nullable Throwable error) {
        // A null error clears and hides the label; otherwise the error's message is shown.
        errorView.setText(error != null ? error.getMessage() : null);
        errorView.setVisibility(error != null ? VISIBLE : GONE);
    }

    /**
     * With replace the code takes the place of the whole text, otherwise it goes in at the cursor
     * (over the selection); the cursor then stands after it.
     */
    public void insert(@Nullable String code, boolean replace) {
        String text = code != null ? code : "";
        Editable editable = editText.getText();
        if (replace) {
            // setText fires the watcher, so the callbacks receive the new text before the cursor
            // moves to the end.
            editText.setText(text);
            editText.setSelection(text.length());
        } else {
            // Without a selection the bounds read -1 and are raised to 0, so the code goes in at
            // the start; min and max put a backwards selection in order.
            int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
            int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
            // Example: a selection dragged from 8 back to 3, with code abc, replaces characters 3
            // to 8, and the cursor lands at 6.
            editable.replace(start, end, text);
            editText.setSelection(start + text.length());
        }
    }

    @Override
    public boolean requestFocus(int direction, android.graphics.Rect previouslyFocusedRect) {
        // Focus is passed to the text field, the only part that takes input.
        return editText.requestFocus(direction, previouslyFocusedRect);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Without callbacks, edits are simply not reported.
        if (callbacks != null) {
            callbacks.onFormulaChanged(s.toString());
        }
    }
}
