package org.lansaza.lib.editor.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.editor.ActionBuilder;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.ModuleEditorFragment;
import org.lansaza.lib.editor.expression.TextEditorFragment;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.editor.settings.FlowRListPrefFragment;
import org.lansaza.lib.editor.settings.GlobalRListPrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.render.GlobalVar;
import org.lansaza.lib.render.flows.RenderFlow;
import org.lansaza.lib.render.spec.model.ModulePrefContext;
import org.lansaza.lib.utils.ThemeAttrs;

/**
 * Abstract class that represents a {@link View} to be used as a preference item or preference
 * value and that is able to handle multiple section types
 * <p>
 * They should be compatible with {@link BasePrefFragment} to use standard modules methods
 *
 */
public abstract class BasePreferenceView<T>
        extends FrameLayout
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * When prefContext equals this value, the section type becomes GLOBAL and formulas open with
     * GLOBAL_FORMULA_TYPE.
     */
    public final static String GLOBAL_CONTEXT = "global";

    public static final String FORMULA_TYPE = "formula";

    public static final String NORMAL_TYPE = "normal";

    public static final String GLOBAL_FORMULA_TYPE = "global_formula";

    /**
     * Argument keys passed to editor screens opened from a preference.
     */
    public static final String KEY_ARG = "org.lansaza.args.editor.PREF_KEY";

    public static final String CLASS_ARG = "org.lansaza.args.editor.PREF_CLASS";

    public static final String CONTEXT_ARG = "org.lansaza.args.editor.PREF_CONTEXT";

    private final static String LOG_TAG = KLog.tagFor(BasePreferenceView.class);

    private final BasePrefFragment fragment;

    private String key;

    private String title = "";

    private ImageView dragIcon;

    private ImageView icon;

    private TextView textView;

    private TextView titleView;

    private TextView globalName;

    private ImageView formulaIcon;

    private String formulaTip;

    private ImageView lockIcon;

    private ImageView globalIcon;

    private CheckBox checkBox;

    private boolean global = false;

    private PreferenceListener listener;

    private String prefContext = NORMAL_TYPE;

    private boolean lockedFlag = false;

    private boolean formulaFlag = false;

    private boolean globalFlag = false;

    private boolean readOnly = false;

    /**
     * Constructor for the BasePreferenceView
     *
     * @param fragment the preference fragment
     * @param key the preference key
     */
    protected BasePreferenceView(@NonNull BasePrefFragment fragment, @NonNull String key) {
        super(fragment.getEditorActivity());
        this.fragment = fragment;
        this.key = key;

        // The shared item layout is inflated into this view first. The subclass value view then
        // goes into its content frame.
        View.inflate(getContext(), R.layout.kw_preference, this);

        ((FrameLayout)findViewById(R.id.content)).addView(createValueView(getContext()));

        this.dragIcon = (ImageView) findViewById(R.id.drag);
        this.icon = (ImageView) findViewById(R.id.icon);
        this.lockIcon = (ImageView) findViewById(R.id.locked);
        this.globalIcon = (ImageView) findViewById(R.id.global);
        this.globalName = (TextView) findViewById(R.id.globalname);
        this.formulaIcon = (ImageView) findViewById(R.id.formula);
        this.titleView = (TextView) findViewById(R.id.title);
        this.textView = (TextView) findViewById(R.id.text);
        this.checkBox = (CheckBox) findViewById(R.id.checkbox);

        ThemeAttrs themeAttrs = ThemeAttrs.INSTANCE;
        formulaIcon.setImageDrawable(themeAttrs.createIconDrawable(CommunityMaterial.Icon.cmd_calculator, getContext()));
        globalIcon.setImageDrawable(themeAttrs.createIconDrawable(CommunityMaterial.Icon.cmd_earth, getContext()));
        lockIcon.setImageDrawable(themeAttrs.createIconDrawable(CommunityMaterial.Icon.cmd_lock, getContext()));
        dragIcon.setImageDrawable(themeAttrs.createIconDrawable(CommunityMaterial.Icon.cmd_drag_vertical, getContext()));

        findViewById(R.id.summary).setOnClickListener(this);
        View v = findViewById(R.id.value);
        // Only some value layouts contain a view with this id.
        if (v != null) {
            v.setOnClickListener(this);
            // Value position
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof LayoutParams) {
                // getValueGravity is also called during construction. The layout is only updated
                // when the gravity differs, to avoid an extra layout pass.
                if (((LayoutParams) lp).gravity != getValueGravity()) {
                    ((LayoutParams) lp).gravity = getValueGravity();
                    v.setLayoutParams(lp);
                    v.forceLayout();
                }
            }
        }
    }

    protected int getValueGravity() {
        return Gravity.CENTER_VERTICAL;
    }

    /**
     * Sets the listener for this object
     *
     * @param listener the attached {@link PreferenceListener}
     * @return this object
     */
    public final T setListener(PreferenceListener listener) {
        this.listener = listener;
        return (T) this;
    }

    /**
     * Returns the DragView that is attached to this preference item
     *
     * @return the DragView {@link View}
     */
    public final View getDragView() {
        return dragIcon;
    }

    /**
     * Sets the preference title string by resource id
     *
     * @param title the id of the title resource string
     * @return this object
     */
    public final T setTitle3(@StringRes int title) {
        this.title = getResources().getString(title);
        titleView.setText(this.title);
        return (T) this;
    }

    /**
     * Sets the preference title string
     *
     * @param title the title string
     * @return this object
     */
    public final T setTitle2(String title) {
        this.title = title;
        this.titleView.setText(title);
        return (T) this;
    }

    /**
     * Sets the view width for title display. Used to display title only on the left side of
     * the item, followed by the value.
     *
     * @param width the view width. Can be set to 0 to hide
     * @return this object
     */
    public final T setTitleWidth(int width) {
        // A width of 0 or less hides the title entirely instead of sizing it.
        if (width > 0) {
            ViewGroup.LayoutParams params = titleView.getLayoutParams();
            if (params != null) {
                params.width = width;
                titleView.setLayoutParams(params);
            }
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }
        return (T) this;
    }

    protected abstract void onActionClicked(int actionId);

    protected void showVarPicker(GlobalType globalType) {
        // Lists the globals of the given type by title. The chosen index maps back into the same
        // array, so both must stay in the same order.
        final GlobalVar[] vars = getGlobalVars(globalType);
        String[] names = new String[vars.length];
        for (int i = 0; i < vars.length; i++) {
            names[i] = vars[i].getTitle();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(names, (dialog, which) -> {
                    onVarSelected(vars, dialog, which);
                }).show();
    }

    private void onVarSelected(GlobalVar[] vars, DialogInterface dialog, int which) {
        // Binds this key to the chosen global through the fragment, then refreshes so the global
        // name and summary appear.
        fragment.setGlobal(key, vars[which].getKey());
        invalidate();
    }

    /**
     * Opens a new editor screen using this preference
     *
     * @param target     the target editor
     * @param innerData  the inner preference data if needed
     */
    protected void openEditor(@NonNull String target, @Nullable Bundle innerData) {
        ((EditorActivity)fragment.getActivity()).openEditor(this,
                fragment.getModule(),
                getKey(),
                getModuleSectionType(),
                target,
                innerData);
    }

    /**
     * Gets the modules section type
     *
     * @return the {@link ModulePrefContext}
     */
    protected ModulePrefContext getModuleSectionType() {
        // Every context other than "global", including the formula types, maps to CORE.
        if (GLOBAL_CONTEXT.equals(prefContext)) {
            return ModulePrefContext.GLOBAL;
        }
        return ModulePrefContext.CORE;
    }

    /**
     * Creates and returns the {@link ActionBuilder} for a given {@link ModuleEditorFragment} admiting
     * of the given preference type
     *
     * @param screenClass the {@link ModuleEditorFragment} which will be the target of the action
     * @return an {@link ActionBuilder} object
     */
    protected ActionBuilder createEditorArgs(Class<? extends ModuleEditorFragment> screenClass) {
        // Returns null when no key is set, so callers that chain on the result need a key.
        if (key != null) {
            ActionBuilder builder = fragment.findItem(screenClass)
                    .withArg(KEY_ARG, key)
                    .withArg(CONTEXT_ARG, prefContext);

            // CLASS_ARG carries the formula tip only when one was set with setFormulaTip.
            if (!TextUtils.isEmpty(formulaTip)) {
                builder.withArg(CLASS_ARG, formulaTip);
            }
            return builder;
        }
        return null;
    }

    protected GlobalVar[] getGlobalVars(GlobalType globalType) {
        return fragment.getGlobalsOfType(globalType);
    }

    /**
     * Gets a boolean that determines if this fragment admits formulas
     *
     * @return true if the fragment admits a formula. Default false.
     */
    protected boolean allowsFormula() {
        return false;
    }

    /**
     * Gets a boolean that determines if this fragment admits for Global variables
     *
     * @return true if the fragment allows global variables. Default false.
     */
    protected boolean allowsGlobal() {
        return false;
    }

    /**
     * Gets the preference title of this module
     *
     * @return the title String
     */
    protected String getTitle() {
        return title;
    }

    /**
     * Gets a string preference
     *
     * @return the string value
     */
    protected final String getStringValue() {
        String key = this.key;
        // Without a key, reads fall back to "", 0, the given default or null instead of querying
        // the fragment.
        return key != null ? fragment.getString(key) : "";
    }

    /**
     * Gets an int preference
     *
     * @param defValue the default value
     * @return the int value
     */
    protected int getIntValue(int defValue) {
        String key = this.key;
        return key != null ? fragment.getColor(key, defValue) : defValue;
    }

    /**
     * Gets a float preference
     *
     * @return the float value
     */
    protected float getFloatValue() {
        String key = this.key;
        return key != null ? fragment.getFloat(key) : 0;
    }

    /**
     * Gets the string value of a given preference
     *
     * @param key the preference key
     * @return the string value
     */
    protected final String getStringValueOf(String key) {
        return key != null ? fragment.getString(key) : "";
    }

    /**
     * Gets this preference key
     *
     * @return the preference string key
     */
    public final String getKey() {
        return key;
    }

    /**
     * Gets an enum preference
     *
     * @param clazz the enum class
     * @param <C> the enum type
     * @return the enum value
     */
    protected <C extends Enum<C>> C getEnumValue(Class<C> clazz) {
        String key = this.key;
        return key != null ? fragment.getEnum(clazz, key) : null;
    }

    protected <C extends Enum<C>> EnumSet<C> getEnumSetValue(Class<C> clazz) {
        String key = this.key;
        return key != null ? fragment.getEnumSet(clazz, key) : null;
    }

    /**
     * Gets the current render context of this preference
     *
     * @return the current {@link KContext} context
     */
    public final KContext getKContext() {
        return fragment.getKContext();
    }

    @Nullable
    protected String getRenderModuleId() {
        return fragment != null ? fragment.getModuleId() : null;
    }

    /**
     * Sets a new value to the preference
     *
     * @param value the new value. Needs to match the current preference type in order to work properly
     */
    protected final void setValue(Object value) {
        String key = this.key;
        // Refreshes only when the fragment reports that the value was stored.
        if (key != null && fragment.setValue(key, value)) {
            invalidate();
        }
    }

    /**
     * Method to be called to invalidate the view.
     */
    @Override
    public void invalidate() {
        // This uses the field set by setGlobal. The local variable named global declared below
        // shadows it and holds the global toggle.
        dragIcon.setVisibility(global ? VISIBLE : GONE);

        // Toggle flags: 1 locked, 10 formula, 100 global
        boolean locked = fragment.isToggleEnabled(key, 1);
        boolean formula = fragment.isToggleEnabled(key, 10);
        boolean global = fragment.isToggleEnabled(key, 100);
        boolean showSummary = locked || formula || global;
        // Visibility is only rewritten when a toggle changed. All three flags start false, so an
        // untoggled item keeps the layout's initial visibility.
        if (lockedFlag != locked || formulaFlag != formula || globalFlag != global) {
            findViewById(R.id.summary).setVisibility(showSummary ? VISIBLE : GONE);
            findViewById(R.id.content).setVisibility(showSummary ? GONE : VISIBLE);
            lockIcon.setVisibility(locked ? VISIBLE : GONE);
            formulaIcon.setVisibility(formula ? VISIBLE : GONE);
            globalIcon.setVisibility(global ? VISIBLE : GONE);
            globalName.setVisibility(global ? VISIBLE : GONE);
            lockedFlag = locked;
            formulaFlag = formula;
            globalFlag = global;
        }

        // The summary text is refreshed on every call while any toggle is on, since the value may
        // have changed.
        if (showSummary && textView != null) {
            textView.setText(getDisplayValue());
        }

        if (globalFlag) {
            globalName.setText(fragment.getGlobalName(getKey()));
        }

        if (!readOnly) {
            checkBox.setOnCheckedChangeListener(checkChangeListener);
            // Long-press is only enabled while the checkbox is enabled and unchecked, so it can
            // check the item but never uncheck it.
            setOnLongClickListener(checkBox != null && checkBox.isEnabled() && !checkBox.isChecked() ? this : null);
            checkBox.setVisibility(VISIBLE);
        } else {
            checkBox.setOnCheckedChangeListener(null);
            setOnLongClickListener(null);
            // INVISIBLE keeps the checkbox's space so read-only rows stay aligned with editable
            // ones.
            checkBox.setVisibility(INVISIBLE);
        }


        super.invalidate();
    }

    /**
     * Sets the current preference context
     *
     * @param prefContext the preference context that should be used
     */
    public final void setPrefContext(String prefContext) {
        this.prefContext = prefContext;
    }

    /**
     * Method called when the view is being clicked
     */
    @Override
	public final void onClick(View view) {
        // While locked, clicks are swallowed entirely and the listener is not notified.
        if (lockedFlag) {
            return;
        }

        view.toString();
        // The listener is notified before dispatching. A global binding takes precedence over a
        // formula, and only an untoggled value reaches onActionClicked.
        if (listener != null) {
            listener.onPreferenceClicked(this);
        }
        if (globalFlag) {
            onGlobalClick();
        } else if (formulaFlag) {
            showFormulaEditor();
        } else {
            onActionClicked(view.getId());
        }
    }

    @Override
    public final boolean onLongClick(View view) {
        if (checkBox != null) {
            checkBox.toggle();
        }
        return true;
    }

    protected void onGlobalClick() {}

    protected void showFormulaEditor() {
        // The context argument is replaced with a formula variant. An explicit formula tip wins
        // over getFormulaTip().
        createEditorArgs(TextEditorFragment.class)
                .withFormula()
                .withArg(CONTEXT_ARG, GLOBAL_CONTEXT.equals(prefContext) ? GLOBAL_FORMULA_TYPE : FORMULA_TYPE)
                .withArg(CLASS_ARG, TextUtils.isEmpty(formulaTip) ? getFormulaTip() : formulaTip)
                .start();
    }

    /**
     * Gets the default formula display tip
     *
     * @return the default formula string
     */
    protected String getFormulaTip() {
        return String.format("%s: %s",
                getContext().getResources().getString(R.string.editor_text_formula_return),
                getClass().getSimpleName());
    }

    /**
     * Method that should be implemented by the extending class in order to provide the preference
     * displayed data
     *
     * @return the object representing the preference value
     */
    protected abstract CharSequence getDisplayValue();

    /**
     * Method that should return the preference View to be added to the content area of this item
     *
     * @param context the start context
     * @return a {@link View} representing the preference item value section
     */
    protected View createValueView(Context context) {
        return View.inflate(context, R.layout.kw_preference_value, null);
    }

    public final boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    /**
     * Notifies the listener first, so it sees the new state before the view refreshes.
     */
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (listener != null) {
                listener.onGlobalToggled(BasePreferenceView.this, b);
            }
            invalidate();
        }
    };

    /**
     * The listener is detached while setting the state, so programmatic changes do not report
     * onGlobalToggled. invalidate then updates the long-press state.
     */
    public final T setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(checkChangeListener);
            invalidate();
        }
        return (T) this;
    }

    public final T setIconDrawable(IIcon icon) {
        this.icon.setImageDrawable(ThemeAttrs.INSTANCE.createIconDrawable(icon, getContext()));
        return (T) this;
    }

    public final T setKey(@NonNull String key) {
        this.key = key;
        invalidate();
        return (T) this;
    }

    public final T setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        invalidate();
        return (T) this;
    }

    public T setDescription(@Nullable String description) {
        findViewById(R.id.description).setVisibility(StringUtils.isEmpty(description) ? GONE : VISIBLE);
        ((TextView)findViewById(R.id.description)).setText(description);
        return (T) this;
    }

    public final T setGlobal(boolean global) {
        this.global = global;
        invalidate();
        return (T) this;
    }

    public final T setFormulaTip(int formulaTip) {
        // The string is resolved when this is called, not when the editor opens.
        this.formulaTip = getResources().getString(formulaTip);
        return (T) this;
    }

    public final T setIconRes(@DrawableRes int icon) {
        this.icon.setImageDrawable(ThemeAttrs.INSTANCE.getTintedDrawable(icon, getContext()));
        return (T) this;
    }

    protected final boolean isEditorLocked() {
        return fragment.isOnRoot();
    }

    protected void onGlobalSelected(String folderName) {
        if (fragment instanceof GlobalRListPrefFragment) {
            ((GlobalRListPrefFragment) fragment).navigateToFolder(folderName);
        }
    }

    @Nullable
    protected RenderFlow getRenderFlow(String flowId) {
        // Only a FlowRListPrefFragment can resolve flows. Otherwise this is null.
        if (fragment instanceof FlowRListPrefFragment) {
            return ((FlowRListPrefFragment) fragment).findFlowById(flowId);
        }
        return null;
    }

    /**
     * Ignored when the id is missing or is not an ImageView.
     */
    protected final void setActionIcon(@IdRes int id, CommunityMaterial.Icon icon) {
        View view = findViewById(id);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(ThemeAttrs.INSTANCE.createIconDrawable(icon, getContext()));
        }
    }

    protected final void setActionEnabled(@IdRes int id, boolean enabled) {
        View view = findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
            // Disabled actions are dimmed to 30% alpha. Ids missing from the layout are ignored.
            view.setAlpha(enabled ? 1 : 0.3f);
        }
    }

}
