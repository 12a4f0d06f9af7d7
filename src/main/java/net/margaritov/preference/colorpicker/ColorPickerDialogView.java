/*
 * Color picker panel that keeps a picker widget, an editable hex field, old/new preview panels and
 * four helper swatches in step. Picker changes flow into onColorChanged, which repaints the new
 * panel, fills the swatches with either recent colors or a Colour scheme chosen by the spinner,
 * and rewrites the hex text; typing in the hex field flows back into the picker through
 * onTextChanged. The scheme mode and recent colors persist in a private SharedPreferences file and
 * are read in onFinishInflate, which also looks up every child view, so setColor and the other
 * view-touching methods need it to have run first. Clicking the new panel saves recents and
 * reports the color; clicking any other panel loads that panel's color.
 */
package net.margaritov.preference.colorpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.mattyork.colours.Colour;

import java.util.Locale;

import org.lansaza.lib.R;
import org.lansaza.lib.utils.UnitHelper;

/**
 * Color picker dialog view
 */
public class ColorPickerDialogView extends FrameLayout implements ColorPickerView.OnColorChangedListener, View.OnClickListener, TextWatcher, AdapterView.OnItemSelectedListener {

    /**
     * The scheme constants double as spinner positions: onItemSelected stores the position as
     * colorMode and onFinishInflate restores it with setSelection.
     */
    private static final int SCHEME_NONE = 0;
    private static final int SCHEME_COMPLEMENTARY = 1;
    private static final int SCHEME_ANALOGOUS = 2;
    private static final int SCHEME_TRIAD = 3;
    private static final int SCHEME_MONOCHROMATIC = 4;
    /**
     * Also used as the SharedPreferences file name, not only as a key.
     */
    private static final String PREF_KEY_COLOR = "color";
    private static final String PREF_KEY_MODE = "mode";
    private static final String PREF_KEY_RECENTS = "recents";

    private ColorPickerView colorPicker;
    private ColorPickerPanelView oldColorPanel;
    private ColorPickerPanelView newColorPanel;
    private Spinner helperSpinner;
    private ColorPickerPanelView helperColor1;
    private ColorPickerPanelView helperColor2;
    private ColorPickerPanelView helperColor3;
    private ColorPickerPanelView helperColor4;

    private EditText newHexField;
    private TextView oldHexField;
    private OnColorSelectedListener colorSelectedListener;
    private int colorMode = SCHEME_NONE;
    /**
     * Four opaque defaults, one per helper swatch; onFinishInflate overwrites them slot by slot
     * from saved preferences.
     */
    private int[] recentColors = {0xFFFFFF00, 0xFFFF0000, 0xFF0000FF, 0xFF888888};
    /**
     * Set while onTextChanged pushes a parsed color into the picker, so onColorChanged skips
     * rewriting the text the user is typing.
     */
    private boolean suppressTextWatch = false;

    public ColorPickerDialogView(Context context) {
        super(context);
        inflateLayout(context);
    }

    public ColorPickerDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public ColorPickerDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    /**
     * Attaching to this frame makes the inflated layout's views its children, where
     * onFinishInflate later finds them by id.
     */
    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.kw_dialog_color_picker, this, true);
    }

    /**
     * Reads indexes 0 to 3, so colors needs four entries whenever the matching swatch exists. With
     * addAlpha the array is changed in place to take the current color's alpha: at alpha 0x80,
     * 0xFF112233 becomes 0x80112233.
     */
    private void applyHelperColors(int[] colors, boolean addAlpha) {
        if (addAlpha) {
            for (int i = 0; i < colors.length; i++) {
                colors[i] = Color.argb(Color.alpha(getColor()), Color.red(colors[i]), Color.green(colors[i]), Color.blue(colors[i]));
            }
        }
        if (helperColor1!= null) {
            helperColor1.setColor(colors[0]);
        }
        if (helperColor2 != null) {
            helperColor2.setColor(colors[1]);
        }
        if (helperColor3 != null) {
            helperColor3.setColor(colors[2]);
        }
        if (helperColor4 != null) {
            helperColor4.setColor(colors[3]);
        }
    }


    /**
     * Removing this watcher during setText keeps the programmatic update from reaching
     * onTextChanged and feeding back into the picker.
     */
    private void setHexText(int color) {
        newHexField.removeTextChangedListener(ColorPickerDialogView.this);
        newHexField.setText(UnitHelper.colorToString(color).toUpperCase(Locale.getDefault()));
        newHexField.addTextChangedListener(ColorPickerDialogView.this);
    }

    private int getPickerColor() {
        return colorPicker.getColor();
    }

    private SharedPreferences getSharedPreferences () {
        return getContext().getSharedPreferences(PREF_KEY_COLOR, Context.MODE_PRIVATE);
    }


    @Override
    public void onColorChanged(int color) {
        newColorPanel.setColor(color);
        boolean addAlpha = true;
        int[] colors;
        // SCHEME_NONE shows recent colors with their own stored alpha; scheme modes derive colors
        // from the new color and take the current alpha; an unknown mode leaves the swatches
        // unchanged.
        if (colorMode == SCHEME_NONE) {
            colors = recentColors;
            addAlpha = false;
        } else if (colorMode == SCHEME_COMPLEMENTARY) {
            colors = Colour.colorSchemeOfType(color, Colour.ColorScheme.ColorSchemeComplementary);
        } else if (colorMode == SCHEME_ANALOGOUS) {
            colors = Colour.colorSchemeOfType(color, Colour.ColorScheme.ColorSchemeAnalagous);
        } else if (colorMode == SCHEME_TRIAD) {
            colors = Colour.colorSchemeOfType(color, Colour.ColorScheme.ColorSchemeTriad);
        } else if (colorMode == SCHEME_MONOCHROMATIC) {
            colors = Colour.colorSchemeOfType(color, Colour.ColorScheme.ColorSchemeMonochromatic);
        } else {
            colors = null;
        }
        if (colors != null) {
            applyHelperColors(colors, addAlpha);
        }
        // Skipped when the change came from hex typing, so the field's text and cursor stay as the
        // user left them.
        if (!suppressTextWatch) {
            setHexText(color);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * With listeners removed, clicking the new panel no longer saves recents or notifies the
     * listener; the new panel itself stays visible.
     */
    public void hidePreviewPanels() {
        oldColorPanel.setOnClickListener(null);
        newColorPanel.setOnClickListener(null);
        oldColorPanel.setVisibility(View.INVISIBLE);
        oldHexField.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns without writing anything, mode included, when the current color is already a recent
     * one.
     */
    public void saveRecentColors() {
        int currColor = getColor();
        for (int color : recentColors) {
            if (currColor == color) {
                return;
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PREF_KEY_MODE, colorMode);

        // The current color goes first, then the first three old recents, dropping the oldest:
        // saving 0xFF00FF00 over the defaults stores "-16711936;-256;-65536;-16776961". The
        // in-memory recentColors array is not updated.
        String saveColorStr = Integer.toString(currColor);
        for (int i=0; i < Math.min(3, recentColors.length); i++) {
            saveColorStr += ";" + recentColors[i];
        }
        editor.putString(PREF_KEY_RECENTS, saveColorStr);
        editor.apply();
    }

    /**
     * The hex field's text is the primary source; the picker's color is passed to parseColor along
     * with it.
     */
    public int getColor() {
        String text = newHexField.getText().toString();
        return UnitHelper.parseColor(text, getPickerColor());
    }

    @Override
    public void onClick(View v) {
        // Only the new panel commits; every other clicked view is cast to ColorPickerPanelView, so
        // only panels may register this listener.
        if (v.getId() == R.id.new_color_panel) {
            int color = getColor();
            saveRecentColors();
            if (colorSelectedListener != null) {
                colorSelectedListener.onColorSelected(color);
            }
        } else {
            int color = ((ColorPickerPanelView) v).getColor();
            colorPicker.setColor(color);
            // Refreshes panels, swatches and hex text directly after moving the picker.
            onColorChanged(color);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The spinner and helper swatches are null-checked below, so layouts may omit them; the
        // other views are used unchecked.
        colorPicker = (ColorPickerView) findViewById(R.id.color_picker_view);
        oldColorPanel = (ColorPickerPanelView) findViewById(R.id.old_color_panel);
        newColorPanel = (ColorPickerPanelView) findViewById(R.id.new_color_panel);
        oldHexField = (TextView) findViewById(R.id.old_hex_val);
        newHexField = (EditText) findViewById(R.id.new_hex_val);
        helperSpinner = (Spinner) findViewById(R.id.helper_spinner);
        helperColor1 = (ColorPickerPanelView) findViewById(R.id.helper_color_1);
        helperColor2 = (ColorPickerPanelView) findViewById(R.id.helper_color_2);
        helperColor3 = (ColorPickerPanelView) findViewById(R.id.helper_color_3);
        helperColor4 = (ColorPickerPanelView) findViewById(R.id.helper_color_4);

        newHexField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Caps the hex field at nine characters.
        newHexField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});

        colorPicker.setAlphaSliderVisible(true);

        newHexField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done hides the soft keyboard and consumes the action; any other action returns
                // false to get default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        SharedPreferences sp = getSharedPreferences();
        colorMode = sp.getInt(PREF_KEY_MODE, SCHEME_NONE);

        String recentString = sp.getString(PREF_KEY_RECENTS, null);

        if (recentString != null) {
            // Each slot is parsed on its own; a missing or malformed entry throws and is
            // swallowed, keeping that slot's previous value. "5;x" sets slot 0 to 5 and leaves
            // slots 1 to 3 as they were.
            String[] recents = recentString.split(";");
            for (int i=0; i < recentColors.length; i++) {
                try {
                    recentColors[i] = Integer.parseInt(recents[i]);
                } catch (Exception ignored) {}
            }
        }
        if (helperColor1 != null) {
            helperColor1.setOnClickListener(this);
        }
        if (helperColor2 != null) {
            helperColor2.setOnClickListener(this);
        }
        if (helperColor3 != null) {
            helperColor3.setOnClickListener(this);
        }
        if (helperColor4 != null) {
            helperColor4.setOnClickListener(this);
        }
        if (helperSpinner != null) {
            helperSpinner.setOnItemSelectedListener(this);
            // Restores the saved scheme; if this triggers onItemSelected it just stores the same
            // mode again.
            helperSpinner.setSelection(colorMode);
        }

        // Listeners are registered last, after saved state has been restored.
        oldColorPanel.setOnClickListener(this);
        newColorPanel.setOnClickListener(this);
        colorPicker.setOnColorChangedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        colorMode = position;
        // commit writes synchronously, unlike the apply in saveRecentColors; the swatches are then
        // recomputed from the picker's current color.
        getSharedPreferences().edit().putInt(PREF_KEY_MODE, colorMode).commit();
        onColorChanged(getPickerColor());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() > 5 || s.length() < 10) {
            try {
                suppressTextWatch = true;
                // A parsed result of 0 is treated as no usable color and left out of the picker.
                int newColor = UnitHelper.parseColor(s.toString(), 0);
                if (newColor != 0) {
                    colorPicker.setColor(newColor, true);
                }
                suppressTextWatch = false;
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /**
     * The given color becomes the old reference in the old panel and text, then also the starting
     * picker color.
     */
    public void setColor(int color) {
        oldColorPanel.setColor(color);
        if (oldHexField != null) {
            oldHexField.setText(UnitHelper.colorToString(color));
        }
        colorPicker.setColor(color);
        onColorChanged(color);
    }

    /**
     * Called only from a click on the new panel, with the color read from the hex field.
     */
    public void setOnColorSelected(OnColorSelectedListener listener) {
        colorSelectedListener = listener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
