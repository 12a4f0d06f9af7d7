/*
 * The bar only reports choices: each tap goes to PreviewOptionsCallbacks, and the host answers by
 * calling setPreviewBg, setToggle and setScreenInfo with the new state. bg, bgOptions, firstX and
 * firstY hold what those setters last gave, for the taps to use.
 */
package org.lansaza.lib.editor.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.options.PreviewBg;

/**
 * The preview's options: the background (a tap picks the next one), one check per toggle and the
 * screen shown (a tap goes back to the first screen).
 */
public class PreviewOptionsBar extends LinearLayout {

    /**
     * Broadcast with each toggle, so that the app's parts that follow the preview hear of it.
     */
    private static final String ACTION_OPTION_TOGGLED = "org.lansaza.action.PREVIEW_OPTION_TOGGLED";

    @Nullable
    private PreviewOptionsCallbacks callbacks;
    private final Button bgButton;
    private final TextView screenInfo;
    private PreviewBg[] bgOptions = PreviewBg.values();
    private PreviewBg bg = PreviewBg.BLACK;
    private int firstX = 1;
    private int firstY = 1;

    public PreviewOptionsBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        bgButton = new Button(context);
        bgButton.setOnClickListener(v -> {
            // Without callbacks or options a tap does nothing; the shown background stays until
            // setPreviewBg is called.
            if (callbacks != null && bgOptions.length > 0) {
                int next = 0;
                // With options A, B, C and bg C, next is (2 + 1) % 3 = 0, so A; a bg missing from
                // the options also gives 0.
                for (int i = 0; i < bgOptions.length; i++) {
                    if (bgOptions[i] == bg) {
                        next = (i + 1) % bgOptions.length;
                    }
                }
                // The choice goes out as the enum constant's name.
                callbacks.onPreviewBgChanged(bgOptions[next].name());
            }
        });
        addView(bgButton);
        screenInfo = new TextView(context);
        screenInfo.setOnClickListener(v -> {
            if (callbacks != null) {
                // Reports the first screen stored by setScreenInfo, 1 and 1 until it is first
                // called.
                callbacks.onPreviewPanned(firstX, firstY);
            }
        });
        addView(screenInfo);
    }

    public void setOptionsCallbacks(@Nullable PreviewOptionsCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setPreviewBg(@NonNull PreviewBg bg, @NonNull PreviewBg[] options) {
        this.bg = bg;
        this.bgOptions = options;
        bgButton.setText(bg.label(getContext()));
    }

    /**
     * Sets the toggle of the key, adding its check the first time.
     */
    public void setToggle(@NonNull String key, boolean value) {
        // The key is the check's tag, so a second call for a key finds the existing check.
        CheckBox toggle = findViewWithTag(key);
        if (toggle == null) {
            toggle = new CheckBox(getContext());
            toggle.setTag(key);
            // A key "x" looks for the string preview_x; with none, the raw key is the label.
            int label = getResources().getIdentifier("preview_" + key, "string", getContext().getPackageName());
            toggle.setText(label != 0 ? getContext().getString(label) : key);
            toggle.setOnCheckedChangeListener((v, checked) -> {
                if (callbacks != null) {
                    callbacks.onOptionToggled(key, checked, ACTION_OPTION_TOGGLED);
                }
            });
            addView(toggle);
        }
        // Set after the listener is attached, so a value change made here also reaches
        // onOptionToggled.
        toggle.setChecked(value);
    }

    /**
     * One-based screen numbers: the current and last screen on each axis, then the first screen.
     */
    public void setScreenInfo(int currentX, int countX, int currentY, int countY, int firstX, int firstY) {
        this.firstX = firstX;
        this.firstY = firstY;
        // Screen 2 of 3 across and 1 of 1 down shows "2/3 · 1/1".
        screenInfo.setText(currentX + "/" + countX + " · " + currentY + "/" + countY);
    }
}
