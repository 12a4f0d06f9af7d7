package org.lansaza.lib.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import upgraders.AnimationSettingsUpgrader;
import upgraders.TouchEventSettingsUpgrader;
import specs.SpecRegistry;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.options.AnchorMode;
import org.lansaza.lib.options.TextReplaceOptions;
import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.spec.model.PreferenceSectionSpec;
import org.lansaza.lib.render.spec.model.ModuleSpecProperty;
import org.lansaza.lib.render.spec.model.ModuleSpec;
import org.lansaza.lib.render.view.FlatLayout;
import org.lansaza.lib.render.view.TimeQueueView;
import org.lansaza.lib.render.view.TouchParentView;
import org.lansaza.lib.render.view.RotatableView;
import org.lansaza.lib.render.view.ViewIds;
import org.lansaza.lib.utils.UnitHelper;
import org.lansaza.lib.utils.JsonUtils;
import org.lansaza.lib.utils.StringUtils;

/**
 * Base module class that provides basic functions. {@link RenderModule}s are part of a rendring tree
 * hierarchy, with {@link RootLayerModule} at his head.
 */
@Keep
public abstract class RenderModule {

    public final static String PREF_TITLE = "internal_title";
    public final static String PREF_TYPE = "internal_type";
    public final static String PREF_FORMULAS = "internal_formulas";
    public final static String PREF_GLOBALS = "internal_globals";
    public final static String PREF_ANIMATIONS = "internal_animations";
    public final static String PREF_EVENTS = "internal_events";
    public final static String PREF_TOGGLES = "internal_toggles";
    protected final static String PREF_ID = "internal_id";
    public final static int TOGGLE_LOCKED = 1;
    public final static int TOGGLE_FORMULA = 10;
    public final static int TOGGLE_GLOBAL = 100;
    private static final String TAG = KLog.tagFor(RenderModule.class);
    private final DrawFlags mDrawFlags = new DrawFlags();
    private final RenderModule mParent;
    private final JsonObject mSettings;
    private final KContext mKContext;
    private final HashMap<String, Section> mPreferenceSections;
    private final ArrayList<DataChangeListener> mDataChangeListeners;
    private final ConcurrentHashMap<String, Expression> mFormulas;
    private String mId = null;
    private ArrayList<TouchEvent> mTouchEvents;
    private AnimationHelper mAnimationHelper = null;
    private boolean mAnimationsDirty = false;
    private boolean mNotifyDataChange = true;
    private boolean mDirty = true;
    private boolean mTouchEventsDirty = false;
    private long mLastModified = 0;
    private boolean mUsedFlagsCacheDirty = false;
    private final UpdateFlags mUpdateFlagsCache = new UpdateFlags();
    private final FeatureFlags mFeatureFlagsCache = new FeatureFlags();
    private final HashSet<String> mUsedGlobals = new HashSet<>();
    private boolean mModuleCreated = false;

    /**
     * Creates an instance of {@link RenderModule}. It will create his View and prepare the settings
     * if needed.
     *
     * @param klContext the context to use when the parent is not a {@link KContext}
     * @param parent    the parent module or null
     * @param settings  the module settings, or null to start from empty settings
     */
    public RenderModule(@NonNull KContext klContext, RenderModule parent, JsonObject settings) {
        mParent = parent;
        // When the parent is itself a KContext, it becomes this module's context and klContext is
        // ignored.
        if (mParent != null && mParent instanceof KContext) {
            mKContext = (KContext) mParent;
        } else {
            mKContext = klContext;
        }
        mPreferenceSections = new HashMap<>();
        mDataChangeListeners = new ArrayList<>();
        mFormulas = new ConcurrentHashMap<>();
        if (settings != null) {
            mSettings = settings;
        } else {
            mSettings = new JsonObject();
        }
        // onCreateView runs inside this constructor, and so does the subclass onDataChanged
        // through invalidateSections. Both run before the subclass field initializers, so those
        // overrides must not rely on fields the subclass sets. The view must also exist before the
        // next lines use it.
        onCreateView();
        getView().setDrawingCacheEnabled(false);
        getView().setLayerType(View.LAYER_TYPE_NONE, null);
        invalidateSections();
    }

    /**
     * Adds a new section for preferences. Adding an already existing Settings class id will
     * keep the existing section.
     *
     * @param settingsClassId the settings class id to add
     * @param titleRes        settings's section title resource id
     * @param settingsClass   the settings class name
     * @param position        the section position, useful to order them in module settings
     * @return the section registered for settingsClassId
     */
    private Section addSection(String settingsClassId, int titleRes, String settingsClass, int position) {
        // The first registration for an id wins, including its title and order.
        if (!mPreferenceSections.keySet().contains(settingsClassId)) {
            String title = mKContext.getAndroidContext().getString(titleRes);
            mPreferenceSections.put(settingsClassId, new Section(title, settingsClass, position));
        }
        return mPreferenceSections.get(settingsClassId);
    }

    /**
     * Called whenever data changes for a preference. Position preferences update the view
     * directly, internal groups ({@link #PREF_FORMULAS}, {@link #PREF_GLOBALS},
     * {@link #PREF_ANIMATIONS}, {@link #PREF_EVENTS}) invalidate their caches.
     *
     * @param preferenceKey the changed preference
     */
    private void dataChanged(String preferenceKey) {
        boolean requestRelayout = false;
        View v = getView();

        // With notifications off nothing happens: caches stay as they are, listeners are not
        // called and mDirty is not set.
        if (!mNotifyDataChange) {
            return;
        }

        // Position keys are applied straight to the view and always force a relayout, whatever
        // onDataChanged returns.
        if (hasPositionControls() && preferenceKey.startsWith("position_")) {
            requestRelayout = true;
            // Holds the current paddings as left, top, right, bottom, so one side can be replaced
            // while the others are kept.
            Rect rect = new Rect(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
            if (preferenceKey.equals("position_padding_left")) {
                v.setPadding((int) getSize(preferenceKey), rect.top, rect.right, rect.bottom);
            } else if (preferenceKey.equals("position_padding_top")) {
                v.setPadding(rect.left, (int) getSize(preferenceKey), rect.right, rect.bottom);
            } else if (preferenceKey.equals("position_padding_right")) {
                v.setPadding(rect.left, rect.top, (int) getSize(preferenceKey), rect.bottom);
            } else if (preferenceKey.equals("position_padding_bottom")) {
                v.setPadding(rect.left, rect.top, rect.right, (int) getSize(preferenceKey));
            } else if (preferenceKey.equals("position_offset_x") || preferenceKey.equals("position_offset_y")) {
                invalidateViewOffset();
            } else {
                if (getParent() != null && preferenceKey.equals("position_anchor")) {
                    invalidateViewLayoutParams();
                }
            }
        } else {
            // Any formula edit drops every compiled expression; each is compiled again on its next
            // read.
            if (preferenceKey.equals(PREF_FORMULAS)) {
                mFormulas.clear();
                markUsedFlagsAsDirty();
            } else if (preferenceKey.equals(PREF_ANIMATIONS)) {
                mAnimationsDirty = true;
                markUsedFlagsAsDirty();
            } else if (preferenceKey.equals(PREF_GLOBALS)) {
                markUsedFlagsAsDirty();
            } else if (preferenceKey.equals(PREF_EVENTS)) {
                mTouchEventsDirty = true;
            }
        }

        boolean hasChanged = onDataChanged(preferenceKey) || requestRelayout;

        if (hasChanged) {
            // A root LayerModule invalidates itself. Otherwise the parent must be a LayerModule
            // for this cast.
            if ((getParent() != null || this instanceof LayerModule)) {
                LayerModule lm = (LayerModule) (getParent() == null ? this : getParent());
                if (requestRelayout) {
                    lm.invalidateLayout();
                } else {
                    lm.invalidateContent();
                }
            }
        }

        for (DataChangeListener lst : mDataChangeListeners) {
            lst.onDataChanged(this, preferenceKey);
        }

        // Set even when nothing reported a change, so the next update reports a redraw.
        mDirty = true;
    }

    /**
     * Evaluates a formula and returns the value, if any
     *
     * @param preferenceId the preference id of the formula to evalute
     * @param classType    the output type for the requested value
     * @return the value, as specified in classType or null
     */
    private <T> T getFormulaValue(String preferenceId, Class<T> classType) {
        Object result = null;
        // Formulas are compiled on first read and stay cached until PREF_FORMULAS changes or the
        // formula toggle is turned off. An empty or missing formula is not cached, so it is looked
        // up again on each call and the result stays null.
        if (!mFormulas.containsKey(preferenceId)) {
            String formula = JsonUtils.getString(getJsonObject(PREF_FORMULAS), preferenceId);
            if (formula != null && formula.length() > 0) {
                Expression expr = new Expression(getKContext());
                expr.setExpression(formula);
                mFormulas.put(preferenceId, expr);
            }
        }

        Expression expr = mFormulas.get(preferenceId);
        if (expr != null) {
            result = expr.evaluate(this);
            // check result is forced to be a float
            if (result != null && Number.class.equals(classType)) {
                // Number requests coerce other result types: "3.5" becomes 3.5f, and text that
                // does not parse becomes the Integer 0.
                try {
                    if (!Number.class.isAssignableFrom(result.getClass())) {
                        result = Float.parseFloat(result.toString());
                    }
                } catch (NumberFormatException e) {
                    result = 0;
                }
            }
        }
        // check if result is of type string
        if (String.class.equals(classType) && result != null) {
            return classType.cast(result.toString());
        }
        return classType.cast(result);
    }

    /**
     * Fetches the value requested from a linked global value, if present
     *
     * @param preferenceId the id of the preference to fetch
     * @return the value, as specified in classType or null
     */
    private <T> T getGlobalValue(String preferenceId, Class<T> classType) {
        Object result = null;
        String globalName = JsonUtils.getString(getJsonObject(PREF_GLOBALS), preferenceId);
        // A missing link, a missing globals context or an unknown global all give null. getValue
        // then falls back to the stored setting.
        if (globalName != null) {
            GlobalsContext globals = getKContext().getGlobals();
            if (globals != null) {
                result = globals.getGlobalValue(globalName);
            }
            if (result == null) {
                KLog.warn(TAG, "Requested invalid global: " + preferenceId + "@" + globalName);
            } else {
                // check result is forced to be a float
                if (Number.class.equals(classType)) {
                    try {
                        if (!Number.class.isAssignableFrom(result.getClass())) {
                            result = Float.parseFloat(result.toString());
                        }
                    } catch (NumberFormatException e) {
                        result = 0;
                    }
                }
            }
        } else {
            KLog.warn(TAG, "Null globalName!");
        }
        // check if result is of type string
        if (String.class.equals(classType) && result != null) {
            return classType.cast(result.toString());
        }
        return classType.cast(result);
    }

    /**
     * Fetches the value requested from a serie of same types succession
     * <p>
     * If we have:
     *
     * <ul>
     *      <li>global "default_color" type Color, value "#F00000"
     *      <li>module "header" type TextModule, setting "color" toggle = TOGGLE_GLOBAL, globalId = "default_color"
     *      <li>module "text" type TextModule, setting "color", toggle = TOGGLE_FORMULA, formula = "#headers.color"
     * </ul>
     *
     * going down the tree, from root to childs, we expect in root a global value, and a formula to
     * fetch the header's text color and the global. This function should be able to resolve the
     * color as specified.
     *
     * @param preferenceId the prefernce id to fetch
     * @param classType    the Class of the type to search
     * @param skipFormulas if true, don't compute the value of any formula
     *
     * @return the value requested using global if any, or formula if any,
     * otherwise returns computed value, if any or null
     */
    private <T> T getValue(@NonNull String preferenceId, Class<T> classType, boolean skipFormulas) {
        Object result = null;
        // Internal keys never resolve through globals or formulas.
        boolean isInternal = preferenceId.startsWith("internal_");

        if (!preferenceId.contains("_")) {
            KLog.warn(TAG, "Invalid pref, no section: " + preferenceId);
        }

        // A global link wins over a formula when both toggles are on, and skipFormulas does not
        // turn globals off.
        if (!isInternal && isToggleEnabled(preferenceId, TOGGLE_GLOBAL)) {
            result = getGlobalValue(preferenceId, classType);
        } else if (!skipFormulas && !isInternal && isToggleEnabled(preferenceId, TOGGLE_FORMULA)) {
            result = getFormulaValue(preferenceId, classType);
        }

        // A null from a global or a formula falls back to the raw stored value.
        if (result == null) {
            JsonElement element = mSettings.get(preferenceId);
            if (element == null) {
                KLog.warn(TAG, "Requested non existent preference: " + preferenceId);
            } else {
                try {
                    if (classType.equals(Number.class)) {
                        result = element.getAsNumber();
                    } else if (classType.equals(JsonArray.class)) {
                        result = element.getAsJsonArray();
                    } else if (classType.equals(JsonObject.class)) {
                        result = element.getAsJsonObject();
                    } else if (classType.equals(String.class)) {
                        // JSON null reads as an empty string, and objects or arrays come back as
                        // their JSON text.
                        if (element.isJsonNull()) {
                            result = "";
                        } else if (element.isJsonPrimitive()) {
                            result = element.getAsString();
                        } else {
                            result = element.toString();
                        }
                    } else {
                        // Only Number, JsonArray, JsonObject and String are supported. This throw
                        // is caught just below, so any other type is logged and returns null.
                        throw new IllegalArgumentException("Wrong class specifier");
                    }
                } catch (ClassCastException | IllegalArgumentException | IllegalStateException err) {
                    KLog.warn(TAG, "Wrong target class for preference: " + preferenceId);
                }
            }
        }

        if (String.class.equals(classType) && result != null) {
            return classType.cast(result.toString());
        }
        return classType.cast(result);
    }

    /**
     * Searches a value through all the formulas available (including the animations' ones)
     * and replaces it with the requested value.
     *
     * @param find       the value to find
     * @param replace    the value to replace with
     * @param flags      a set of flags, see {@link TextReplaceOptions} for more
     *
     * @return the number of changed values (0 if nothing changed)
     */
    public int searchAndReplace(String find, String replace, EnumSet<TextReplaceOptions> flags) {
        ArrayList<String> changed = new ArrayList<>();

        // The stored formulas object is edited in place.
        JsonObject values = getJsonObject(PREF_FORMULAS);
        for (String key : values.keySet()) {
            String oldValue = values.get(key).getAsString();
            if (org.apache.commons.lang3.StringUtils.isEmpty(oldValue)) {
                continue;
            }
            String newValue = StringUtils.replace(oldValue, find, replace, flags);
            if (org.apache.commons.lang3.StringUtils.equals(oldValue, newValue)) {
                continue;
            }

            values.addProperty(key, newValue);
            changed.add(key);
        }
        // Written back even when nothing matched. Because objects always count as changed, every
        // compiled formula is dropped.
        setValue(PREF_FORMULAS, values, true);

        // Check formulas in animation modules too
        if (hasAnimation()) {
            JsonArray animations = getJsonArray(PREF_ANIMATIONS);
            if (animations != null && animations.size() > 0) {
                for (int i = 0; i < animations.size(); i++) {
                    JsonObject animation = animations.get(i).getAsJsonObject();
                    // Replace animation's formula
                    String oldFormula = JsonUtils.getStringOrDefault(animation, "formula", "");
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(oldFormula)) {
                        String newFormula = StringUtils.replace(oldFormula, find, replace, flags);
                        if (!org.apache.commons.lang3.StringUtils.equals(oldFormula, newFormula)) {
                            animation.addProperty("formula", newFormula);
                            // PREF_ANIMATIONS is added once per changed formula, so the returned
                            // count counts each change, not each distinct key.
                            changed.add(PREF_ANIMATIONS);
                        }
                    }
                    // Replace animation's formulas
                    JsonObject formulas = JsonUtils.getJsonObject(animation, PREF_FORMULAS);
                    if (formulas != null) {
                        for (Map.Entry<String, JsonElement> entry : formulas.entrySet()) {
                            String oldAnimFormula = entry.getValue().getAsString();
                            if (org.apache.commons.lang3.StringUtils.isEmpty(oldAnimFormula)) {
                                continue;
                            }
                            String newAnimFormula = StringUtils.replace(oldAnimFormula, find, replace, flags);
                            if (org.apache.commons.lang3.StringUtils.equals(oldAnimFormula, newAnimFormula)) {
                                continue;
                            }
                            formulas.addProperty(entry.getKey(), newAnimFormula);
                            changed.add(PREF_ANIMATIONS);
                        }
                    }
                }
            }
            if (changed.contains(PREF_ANIMATIONS)) {
                setValue(PREF_ANIMATIONS, animations);
                mAnimationsDirty = true;
            }
        }

        // Each entry is notified, including repeated PREF_ANIMATIONS entries.
        for (String pref : changed) {
            dataChanged(pref);
        }

        return changed.size();
    }

    /**
     * Applies the anchor gravity to the layout params of this module's view
     */
    private void invalidateViewLayoutParams() {
        if (getView() != null) {
            View v = getView();
            // Children of a StackLayerModule get plain LinearLayout params, and only when they
            // have none yet.
            if (hasGravity()) {
                int gravity = getAnchorMode().toAndroidGravity();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // Params of any other type are replaced, which drops their margins. FlatLayout
                // params are reused, with their size reset to wrap content.
                if (!(layoutParams instanceof FlatLayout.LayoutParams)) {
                    layoutParams = new FlatLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
                } else {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((FlatLayout.LayoutParams) layoutParams).a = gravity;
                }
                v.setLayoutParams(layoutParams);
            } else if (getParent() instanceof StackLayerModule && v.getLayoutParams() == null) {
                v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Offsets are applied again after any params change because they are stored in the
            // margins.
            invalidateViewOffset();
        }
    }

    /**
     * Applies the offset preferences as margins of this module's view, relative to its anchor
     */
    @SuppressLint("RtlHardcoded")
    private void invalidateViewOffset() {
        // Needs position controls, offset support from the parent and all three position
        // preferences; otherwise the margins are left unchanged.
        if (getView() == null || !hasPositionControls() || !hasOffset() ||
                !hasPreference("position_anchor") || !hasPreference("position_offset_x") || !hasPreference("position_offset_y")) {
            return;
        }

        int gravity = getAnchorMode().toAndroidGravity();

        // Reuses existing layout params, if any
        FlatLayout.LayoutParams params = (FlatLayout.LayoutParams) getView().getLayoutParams();
        if (params == null) {
            params = new FlatLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        int dx = (int) getSize("position_offset_x");
        int dy = (int) getSize("position_offset_y");
        // The offset goes into the margin on the anchored side. For example, a right-bottom anchor
        // with dx 20 and dy 10 gives margins 0,0,20,10, and a left-top anchor gives 20,10,0,0.
        boolean rightGravity = (gravity & Gravity.RIGHT) == Gravity.RIGHT;
        boolean bottomGravity = (gravity & Gravity.BOTTOM) == Gravity.BOTTOM;
        params.setMargins(rightGravity ? 0 : dx, bottomGravity ? 0 : dy,
                rightGravity ? dx : 0, bottomGravity ? dy : 0);
        getView().setLayoutParams(params);
    }

    /**
     * Sets default values whenever there is a new {@link RenderModule} instance. That's after that
     * {@link #onCreateView()} is invoked but before {@link #onUpdate(UpdateFlags)}.
     * Existing values are notified as changed instead.
     */
    private void setDefaults() {
        // The id is written only when missing, so reloaded settings keep theirs.
        setDefault(PREF_ID, RenderModuleId.generate());

        for (PreferenceSectionSpec section : getSpec().getSections()) {
            // Visibility only decides whether the section is listed; its properties get defaults
            // either way.
            if (section.isVisible(this)) {
                addSection(
                        section.getId(),
                        section.getTitleRes(),
                        section.getSettingsClass(),
                        section.getPriority(this).ordinal()
                );
            }
            for (ModuleSpecProperty prop : section.getProperties(this)) {
                // Values that already exist are replayed through dataChanged so the view picks up
                // loaded settings.
                if (mSettings.has(prop.getKey()))
                    dataChanged(prop.getKey());
                else {
                    Object defaultValue = prop.getDefaultValue(this);
                    if (defaultValue == null) {
                        KLog.warn(TAG, "Null default for: " + prop.getKey());
                    }
                    setDefault(prop.getKey(), defaultValue);
                }
            }
        }
    }

    /**
     * Adds a new {@link AnimationModule}
     *
     * @param animation the animation to add, ignored if null
     */
    public final void addAnimation(AnimationModule animation) {
        if (animation != null) {
            JsonArray animations = getJsonArray(PREF_ANIMATIONS);
            if (animations == null)
                animations = new JsonArray();
            animations.add(animation.toJson());
            setValue(PREF_ANIMATIONS, animations);
            mAnimationsDirty = true;
        }
    }

    /**
     * Adds a {@link DataChangeListener} that is notified whenever a preference or module data
     * changes
     *
     * @param listener the listener to add
     */
    public void addOnDataChangeListener(@NonNull DataChangeListener listener) {
        if (!mDataChangeListeners.contains(listener)) {
            mDataChangeListeners.add(listener);
        }
    }

    /**
     * Adds a new {@link TouchEvent}
     *
     * @return the new touch event instance added
     */
    public final TouchEvent addTouchEvent() {
        JsonArray events = getJsonArray(PREF_EVENTS);
        if (events == null) {
            events = new JsonArray();
        }
        // The new event's index is the current size, which matches its position once it is
        // appended.
        TouchEvent txtEvent = new TouchEvent(this, null, events.size());
        events.add(txtEvent.toJson());
        setValue(PREF_EVENTS, events);
        mTouchEventsDirty = true;
        markUsedFlagsAsDirty();
        return txtEvent;
    }

    /**
     * <p>Returns true if x,y coordinates hits this {@link RenderModule} concrete view</p>
     *
     * @param bounds     a {@link RectF} instance, to be used in the implementation as a buffer
     * @param touchRect  a {@link Rect} instance, to be used in the implementation as a buffer
     * @param x          the x hit coordinate
     * @param y          the y hit coordinate
     * @param touchParent the views hierarchy root, a {@link TouchParentView} instance
     * @return true if hit this renderModule
     */
    protected boolean checkHit(RectF bounds, Rect touchRect, int x, int y, TouchParentView touchParent) {
        if (getTouchRect(touchRect, bounds, touchParent)) {
            return bounds.contains(x, y);
        }
        return false;
    }

    /**
     * Copies the given values into the existing preferences that are not locked
     *
     * @param newValues the values to copy
     */
    public void copyValues(JsonObject newValues) {
        for (Map.Entry<String, JsonElement> entry : newValues.entrySet()) {
            String k = entry.getKey();
            JsonElement v = entry.getValue();
            // Only keys that already exist and are not locked are copied; unknown keys are
            // ignored.
            if (!isToggleEnabled(k, TOGGLE_LOCKED) && mSettings.has(k)) {
                setValue(k, v);
            }
        }
    }

    /**
     * Creates a bitmap of the current {@link RenderModule}.
     *
     * @param maxWidth max width for hte bitmap to create
     * @param maxHeight max height for the bitmap to create
     * @return the bitmap to fit in at most maxWidth x maxHeight size
     */
    public Bitmap createBitmap(float maxWidth, float maxHeight) {
        View view = getView();
        // An unmeasured view counts as 1x1 so the division below never divides by zero.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        // Fits inside both limits while keeping the aspect ratio. For example, a 200x100 view with
        // limits of 100x100 gives scale 0.5 and a 100x50 bitmap.
        float scale = Math.min(maxWidth / width, maxHeight / height);

        // Forces a full update so the snapshot reflects current values.
        update(UpdateFlags.FLAG_UPDATE_ALL);

        // Sizes are truncated to int, and a size of 0 makes Bitmap.createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap((int) (width * scale), (int) (height * scale), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.scale(scale, scale);
        drawOnBitmap(bitmapCanvas);
        return bitmap;
    }

    /**
     * Draws this module's view on the given canvas whenever a bitmap is requested.
     *
     * @param canvas the canvas to draw on
     */
    protected void drawOnBitmap(Canvas canvas) {
        getView().invalidate();
        getView().draw(canvas);
    }

    /**
     * Checks if the current env is supported by the RenderModule, useful to
     * prevent loading new modules into certain types of env
     *
     * @param envType the env type to support
     * @return true if the env is supported
     */
    public boolean envSupported(KEnvType envType) {
        return true;
    }

    /**
     * Rebuilds the cached update flags, feature flags and used globals only when they are marked
     * dirty, then merges them into whichever targets are non-null. A single lock on
     * mUpdateFlagsCache guards all three caches. Touch events, compiled formulas, global-linked
     * toggles, animations and the subclass all contribute. Formulas that getFormulaValue has not
     * compiled yet contribute nothing.
     */
    protected final void fillFlags(@Nullable UpdateFlags updateFlags, @Nullable FeatureFlags featureFlags, @Nullable Set<String> globals) {
        synchronized (mUpdateFlagsCache) {
            if (mUsedFlagsCacheDirty) {
                // Reset the caches
                mUpdateFlagsCache.clear();
                mFeatureFlagsCache.clear();
                mUsedGlobals.clear();

                // Collect touch actions's update flags
                if (hasTouch() && getTouchEvents() != null) {
                    for (TouchEvent pref : getTouchEvents()) {
                        pref.mergeFlags(mUpdateFlagsCache, mFeatureFlagsCache);
                    }
                }

                // Collect formulas' update flags
                for (Expression formula : mFormulas.values()) {
                    mUpdateFlagsCache.merge(formula.getUpdateFlags());
                    mFeatureFlagsCache.merge(formula.getFeatureFlags());
                    mUsedGlobals.addAll(formula.getUsedGlobals());
                }

                // Collect own's globals' update flags
                JsonObject toggles = getJsonObject(PREF_TOGGLES);
                JsonObject globalsMap = getJsonObject(PREF_GLOBALS);
                for (Map.Entry<String, JsonElement> entry : toggles.entrySet()) {
                    String key = entry.getKey();
                    // Toggles are decimal bit masks: 1, 10 and 100 share no bits, so masking with
                    // 100 isolates the global link. For example, a stored 110 means both formula
                    // and global are on.
                    int toggle = entry.getValue().getAsInt() & TOGGLE_GLOBAL;
                    if (toggle == TOGGLE_GLOBAL) {
                        String globalName = JsonUtils.getStringOrDefault(globalsMap, key, "");
                        GlobalsContext globalsContext = getKContext().getGlobals();
                        if (globalsContext != null) {
                            mUpdateFlagsCache.merge(globalsContext.getGlobalUpdateFlags(globalName));
                            mFeatureFlagsCache.merge(globalsContext.getGlobalFeatureFlags(globalName));
                        }
                        mUsedGlobals.add(globalName);
                    }
                }

                // If we have animations, collect their update flags too
                if (hasAnimation() && getAnimationHelper() != null) {
                    // Animation flags are left out while a preset with a GL backend has a context
                    // that is not ready.
                    boolean allowNative = getKContext().isReady() || !getPresetStyle().hasOpenGLBackend();
                    if (allowNative) {
                        getAnimationHelper().addUpdateFlags(mUpdateFlagsCache, mFeatureFlagsCache);
                    }
                }

                // Let subclasses add their own flags
                onFillUsedFlags(mUpdateFlagsCache, mFeatureFlagsCache, mUsedGlobals);
                mUsedFlagsCacheDirty = false;
            }

            if (updateFlags != null) {
                updateFlags.merge(mUpdateFlagsCache);
            }
            if (featureFlags != null) {
                featureFlags.merge(mFeatureFlagsCache);
            }
            if (globals != null) {
                globals.addAll(mUsedGlobals);
            }
        }
    }

    /**
     * Internal getter to get {@link AnchorMode} property
     *
     * @return a valid {@link AnchorMode}
     */
    protected AnchorMode getAnchorMode() {
        return getEnum(AnchorMode.class, "position_anchor");
    }

    /**
     * Returns the {@link AnimationHelper} that will provide updates on the animations available for
     * the current context
     *
     * @return the animation helper
     */
    @Nullable
    public AnimationHelper getAnimationHelper() {
        // The helper is rebuilt only when dirty and animations are supported; otherwise the
        // previous helper, possibly null, is kept.
        synchronized (TAG) {
            if (mAnimationsDirty && hasAnimation()) {
                JsonArray animations = getJsonArray(PREF_ANIMATIONS);
                if (animations != null && animations.size() > 0) {
                    mAnimationHelper = new AnimationHelper(getKContext(), animations);
                } else {
                    mAnimationHelper = null;
                }
                mAnimationsDirty = false;
            }
        }
        return mAnimationHelper;
    }

    /**
     * Returns the {@link JsonObject} representation for animation at position animationIndex
     *
     * @param animationIndex the index to fetch
     */
    public JsonObject getAnimationObject(int animationIndex) {
        JsonObject json = null;
        JsonArray animations = getJsonArray(PREF_ANIMATIONS);
        if (animations != null && animations.size() > animationIndex) {
            json = animations.get(animationIndex).getAsJsonObject();
        }
        return json;
    }

    /**
     * Returns a JsonArray containing all the available animations for the current context
     *
     * @return a JSON Array containing all the available animations
     */
    public JsonArray getAnimations() {
        return getJsonArray(PREF_ANIMATIONS);
    }

    /**
     * Returns a valid color parsed from the given string, parsing correctly an hex color
     *
     * @param preferenceId the string to be parsed
     * @param defaultValue the value to return in case of error
     *
     * @return a parsed color or default color
     */
    public final int getColor(String preferenceId, int defaultValue) {
        // The argument itself is parsed as the color text; no preference is looked up.
        return UnitHelper.parseColor(preferenceId, defaultValue);
    }

    protected final Context getContext() {
        return mKContext.getAndroidContext();
    }

    /**
     * Default string title of the module. The getTitle will return the overriden PREF_TITLE by
     * the user (if any) and this string otherwise
     *
     * @return the current module title
     */
    protected abstract String getDefaultTitle();

    /**
     * Returns the description for the current module
     *
     * @return the RenderModule description, for help
     */
    public abstract String getDescription();

    /**
     * Loads an enum value from a preference. Search is case insensitive
     *
     * @param preferenceId the preference to fetch
     * @param enumClass    the enum's class to use
     * @param <T>          the type of this Enum
     *
     * @return one of the enum values or the enum's first value in case of error
     */
    public final <T extends Enum<T>> T getEnum(Class<T> enumClass, String preferenceId) {
        T result;
        try {
            // The value is trimmed and upper-cased before matching, so " top_left " matches
            // TOP_LEFT. Missing or unknown values fall back to the first constant.
            String value = getString(preferenceId).trim().toUpperCase();
            result = Enum.valueOf(enumClass, String.valueOf(value));
        } catch (IllegalArgumentException | NullPointerException e) {
            T[] constants = enumClass.getEnumConstants();
            result = constants[0];
        }
        return result;
    }

    /**
     * Loads a set of enum values from a preference. Search is case insensitive
     *
     * @param preferenceId the preference to fetch
     * @param enumClass    the enum's class to use
     * @param <T>          the type of this Enum
     *
     * @return a set containing all valid enums for preferenceId
     */
    public final <T extends Enum<T>> EnumSet<T> getEnumSet(Class<T> enumClass, String preferenceId) {
        EnumSet<T> result = EnumSet.noneOf(enumClass);
        try {
            JsonArray array = getJsonArray(preferenceId);
            // Parsing stops at the first bad entry, keeping earlier matches. A missing array gives
            // an empty set.
            for (int i = 0; i < array.size(); i++) {
                String value = array.get(i).getAsString().trim().toUpperCase();
                T enumVal = Enum.valueOf(enumClass, String.valueOf(value));
                result.add(enumVal);
            }
        } catch (Exception e) {
            // return empty or partially filled set
        }
        return result;
    }

    /**
     * Returns {@link FeatureFlags} for the current module
     *
     * @return the feature flags for the current module
     */
    @NonNull
    public final FeatureFlags getFeatureFlags() {
        // Returns the shared cache instance itself; the lock covers only the read, not later use.
        if (mUsedFlagsCacheDirty) {
            fillFlags(null, null, null);
        }
        synchronized (mFeatureFlagsCache) {
            return mFeatureFlagsCache;
        }
    }

    /**
     * Returns the value requested as a float
     *
     * @param preferenceId the value to search
     * @return the float requested or 0 in case of error
     *
     * @see #getValue(String, Class, boolean)
     */
    public final float getFloat(String preferenceId) {
        float result = 0;
        Number number = getValue(preferenceId, Number.class, false);
        if (number != null) {
            // Gson's lazily parsed numbers can throw here when the stored text is not numeric; the
            // result then stays 0.
            try {
                result = number.floatValue();
            } catch (NumberFormatException ex) {
                KLog.warn(TAG, "Invalid number for: " + preferenceId, ex);
            }
        }
        return result;
    }

    /**
     * Returns the prefernce's used formula without calculating it, or an empty string
     *
     * @param preferenceId the preference id of the formula to fetch
     * @return the formula found or an empty string
     */
    public final String getFormula(String preferenceId) {
        JsonObject formulas = getJsonObject(PREF_FORMULAS);
        return JsonUtils.getStringOrDefault(formulas, preferenceId, "");
    }

    /**
     * Returns the {@link UpdateFlags} used by this formula
     *
     * @param formulaPreferenceId is the formula of this preference id
     * @return the update flags used by this formula
     */
    protected UpdateFlags getFormulaFlags(String formulaPreferenceId) {
        UpdateFlags flags = UpdateFlags.FLAG_UPDATE_NONE;
        Expression expr = mFormulas.get(formulaPreferenceId);
        if (expr != null) {
            flags = expr.getUpdateFlags();
        }
        return flags;
    }

    /**
     * If preferenceId has a global associated with him, returns this global name otherwise returns
     * an empty string
     *
     * @param preferenceId the id of the preference to search
     * @return the valid global name or an empty string
     */
    @NonNull
    public final String getGlobalName(String preferenceId) {
        JsonObject globals = getJsonObject(PREF_GLOBALS);
        String globalId = JsonUtils.getString(globals, preferenceId);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(globalId)) {
            GlobalsContext globalsContext = getKContext().getGlobals();
            if (globalsContext != null) {
                return globalsContext.getGlobalTitle(globalId);
            }
        }
        return "";
    }

    /**
     * Returns an icon pointing to the type of the module. This icon is used in Editor screens.
     *
     * @return the icon resource
     */
    @Deprecated
    public abstract com.mikepenz.iconics.typeface.IIcon getIcon();

    /**
     * Returns the Android resource to the type of the module.
     *
     * @return the icon resource
     */
    @DrawableRes
    public abstract int getIconRes();

    /**
     * Returns the unique id associated with this {@link RenderModule} instance
     *
     * @return the module id
     */
    public final String getId() {
        if (mId == null) {
            mId = getString(PREF_ID);
        }
        return mId;
    }

    /**
     * Returns the relative index of this render modile in his parent. If there is no parent,
     * returns 0
     *
     * @return the index relative to the parent
     */
    public final int getIndex() {
        // Returns 0 for the root and for modules whose parent is not a LayerModule.
        return getParent() instanceof LayerModule ? ((LayerModule) getParent()).indexOf(this) : 0;
    }

    /**
     * Returns a preference as a JSONArray
     *
     * @param index the preference id to search
     * @return the JSONArray stored in the preference or null
     *
     * @see #getValue(String, Class, boolean)
     */
    public final JsonArray getJsonArray(String index) {
        return getValue(index, JsonArray.class, false);
    }

    /**
     * Returns this module settings as a {@link JsonObject} group
     *
     * @param group the settings group to be require
     * @return the JSONobject containing the setting for a given group
     *
     * @see #getValue(String, Class, boolean)
     */
    public final JsonObject getJsonObject(String group) {
        return getValue(group, JsonObject.class, false);
    }

    /**
     * Returns the innermost {@link KContext} for this renderer
     *
     * @return a KContext
     */
    public KContext getKContext() {
        return mKContext;
    }

    /**
     * Returns the parent of the current {@link RenderModule}. Only {@link RootLayerModule} can be
     * returned without parent.
     *
     * @return a RenderModule parent of this instance or null
     */
    public final RenderModule getParent() {
        return mParent;
    }

    /**
     * Returns the list of sections associated, each section contain a title and a settings
     * class name to use for modifying preferences in this section
     *
     * @return the list of sections associated
     */
    public final Section[] getPreferenceSections() {
        ArrayList<Section> sections = new ArrayList<>(mPreferenceSections.values());
        // Sections are sorted by ascending order; equal orders have no fixed relative position
        // because the map has no order.
        Collections.sort(sections, (o1, o2) -> o1.getOrder() - o2.getOrder());
        return sections.toArray(new Section[sections.size()]);
    }

    /**
     * Returns the base {@link PresetStyle} this module will load settings
     *
     * @return a not null {@link PresetStyle}, it won't ever return null
     */
    @Deprecated
    public PresetStyle getPresetStyle() {
        PresetStyle root = getRoot().getPresetStyle();
        return root == null ? PresetStyle.NORMAL : root;
    }

    /**
     * Fetch all the {@link ModuleResource}s to this specific {@link RenderModule} instance, including child
     * modules's resources if requested
     *
     * @param includeChildren true to include child modules's resources
     *
     * @return all the resources to this module, excluded duplicates
     */
    public final ModuleResource[] getResources(boolean includeChildren) {
        ArrayList<ModuleResource> result = new ArrayList<>();
        onGetResources(result, includeChildren);

        // Remove duplicates
        Set<String> existingFiles = new HashSet<>();
        ArrayList<ModuleResource> finalResult = new ArrayList<>();
        // Duplicates are judged by file path, and the first resource with a given path is kept.
        for (ModuleResource resource : result) {
            String filePath = resource.toUriString();
            if (!existingFiles.contains(filePath)) {
                existingFiles.add(filePath);
                finalResult.add(resource);
            }
        }
        return finalResult.toArray(new ModuleResource[0]);
    }

    /**
     * Returns a valid {@link RootLayerModule} instance
     *
     * @return the Root instance for this module tree
     */
    public RootLayerModule getRoot() {
        // The walk starts at the parent, so on the root itself this returns null.
        RenderModule parent = mParent;
        if (parent != null) {
            while (parent.getParent() != null) {
                parent = parent.getParent();
            }
        }
        return (RootLayerModule) parent;
    }

    /**
     * Returns a float value from a specific preference taking in account the current scaling
     *
     * @param key the preference key
     * @return the value, multiplied by the render state's scale
     */
    public final float getScalingSensitiveFloat(String key) {
        float result = getFloat(key);
        // For example, 10 with a render scale of 1.5 returns 15. A value of 0 skips the scale
        // lookup.
        if (result != 0) {
            float scale = mKContext.getRenderState().getScale();
            result *= scale;
        }
        return result;
    }

    /**
     * Returns this {@link RenderModule} settings as a {@link JsonObject}
     *
     * @return a reference to the preferences object
     */
    protected final JsonObject getSettings() {
        return mSettings;
    }

    /**
     * Exports current module preferences in the stream out.
     *
     * @param out       a not null, JSON generator
     * @param fileIds   the list of fileIds that need to be exported with this module settings
     * @param presetVersion the preset version used to export this RenderModule
     * @param exportRefs export external refs
     * @param includeInternal passed to the settings writer
     */
    protected void getSettingsCopy(JsonWriter out, Set<String> fileIds, @Nullable String presetVersion, boolean exportRefs, boolean includeInternal) throws IOException {
        // Prevent notifications to be trigerred while exporting
        setNotifyDataChanges(false);
        try {
            out.beginObject();
            RenderModuleSettingsWriter.writeSettings(mKContext, getSettings(), out, fileIds, includeInternal);
            out.endObject();
        } finally {
            setNotifyDataChanges(true);
        }
    }

    /**
     * Returns the value requested taking in account UI scaling
     *
     * @param preferenceId the preference to be requested
     * @return the size scaled
     *
     * @see #getFloat(String)
     */
    public final float getSize(String preferenceId) {
        KContext context = mKContext;
        return (float) context.scale(getFloat(preferenceId));
    }

    /**
     * Returns a {@link ModuleSpec} class, that defines this {@link RenderModule}
     *
     * @return the spec info
     */
    public final ModuleSpec getSpec() {
        return SpecRegistry.INSTANCE.getSpec(this);
    }

    /**
     * Convenience method to fetch a string resource
     *
     * @param resourceId the resource id to fetch
     * @return the string requested
     */
    protected final String getStringResource(int resourceId) {
        return mKContext.getAndroidContext().getResources().getString(resourceId);
    }

    /**
     * Returns a 1 line string of text brief description of the subclass of {@link RenderModule}'s
     * content
     *
     * @return a string describing this module content
     */
    public abstract String getSummary();

    /**
     * Returns the module title. If the userPref is not null and contains the PREF_TITLE
     * then this string will be returned, otherwise the getDefaultTitle() will be invoked
     *
     * @return the string title for this module
     */
    public final String getTitle() {
        String title = getString(PREF_TITLE);
        if (title == null || title.length() == 0) {
            title = getDefaultTitle();
        }
        return title;
    }

    /**
     * Returns a {@link JsonObject} representation for the touch event at index eventPosition
     *
     * @param eventPosition the position of the action, starting from 0
     */
    public final JsonObject getTouchEventObject(int eventPosition) {
        JsonObject event = null;
        JsonArray events = getJsonArray(PREF_EVENTS);
        if (events != null && events.size() > eventPosition) {
            event = events.get(eventPosition).getAsJsonObject();
        }
        return event;
    }

    /**
     * Returns a {@link List} of available touch events
     *
     * @return the list of actions
     */
    public final List<TouchEvent> getTouchEvents() {
        // The lock is the static TAG string, shared with getAnimationHelper, so rebuilds are
        // serialized across all modules. The list is rebuilt only when dirty and touch is
        // supported; otherwise the previous list is returned.
        synchronized (TAG) {
            if (mTouchEventsDirty && hasTouch()) {
                JsonArray events = getJsonArray(PREF_EVENTS);
                if (events != null && events.size() > 0) {
                    if (mTouchEvents == null) {
                        mTouchEvents = new ArrayList<>();
                    } else {
                        mTouchEvents.clear();
                    }

                    for (int i = 0; i < events.size(); i++) {
                        JsonElement jsonEvent = events.get(i);
                        // Entries that are not objects are skipped but still use up their index,
                        // so each TouchEvent position matches its place in the JSON array.
                        if (jsonEvent != null && jsonEvent.isJsonObject()) {
                            mTouchEvents.add(new TouchEvent(this, jsonEvent.getAsJsonObject(), i));
                        } else {
                            KLog.warn(TAG, "Invalid TouchEvent data: " + jsonEvent);
                        }
                    }
                } else {
                    // An empty or missing array leaves no list, and the method then returns null
                    // rather than an empty list.
                    mTouchEvents = null;
                }
                mTouchEventsDirty = false;
            }
        }
        ArrayList<TouchEvent> touchEvents = mTouchEvents;
        // A read-only view of the cached list, which a later rebuild clears and refills in place.
        return touchEvents != null ? Collections.unmodifiableList(touchEvents) : null;
    }

    /**
     * Fill bounds and touchRect with the valid coordinates (in {@link TouchParentView} coordinates)
     * of the view associated with this module. touchRect and bounds must not be null. The passed
     * {@link TouchParentView} is necessary to resolve nested coordinates.
     *
     * @param touchRect    a {@link Rect} instance to use as a buffer
     * @param bounds       a {@link RectF} instance where we place the requested coordinates
     * @param touchParent   the views hierarchy root, a {@link TouchParentView} instance
     */
    public boolean getTouchRect(Rect touchRect, RectF bounds, TouchParentView touchParent) {
        View view = getView();
        view.getDrawingRect(touchRect);

        // If rotatable and inside a touch parent, map the rect through the rotation
        if (view instanceof RotatableView && view.getParent() instanceof TouchParentView) {
            bounds.set(touchRect);
            ((RotatableView) view).getRotationHelper().mapRect(bounds);
            bounds.roundOut(touchRect);
        }

        try {
            // Moves the rect into touch-parent coordinates. A view outside that hierarchy keeps
            // its local coordinates, and a warning is logged.
            touchParent.offsetDescendantRectToMyCoords(view, touchRect);
        } catch (IllegalArgumentException err) {
            KLog.warn(TAG, "Unable to offset to root: " + err.getMessage());
        }

        // The touch area excludes padding. For example, a drawing rect 0,0,100,50 offset by 20,30
        // becomes 20,30,120,80, and with padding 10 on every side it ends as 30,40,110,70.
        touchRect.left += view.getPaddingLeft();
        touchRect.top += view.getPaddingTop();
        touchRect.right -= view.getPaddingRight();
        touchRect.bottom -= view.getPaddingBottom();

        bounds.set(touchRect);

        // When animations are supported, ask the touch parent to check the rendered coordinates
        return !KAppUtils.getEnvType().hasAnimations() || touchParent.isViewHit(view, bounds);
    }


    /**
     * <p>Returns the update flags referenced by the current {@link RenderModule} instance</p>
     *
     * @return the update flags for the current module
     */
    @NonNull
    public final UpdateFlags getUpdateFlags() {
        // Returns the shared cache instance itself; the lock covers only the read, not later use.
        if (mUsedFlagsCacheDirty) {
            fillFlags(null, null, null);
        }
        synchronized (mUpdateFlagsCache) {
            return mUpdateFlagsCache;
        }
    }

    /**
     * Returns the {@link GlobalsContext} keys used by this {@link RenderModule} instance
     *
     * @return the globals used by this module
     */
    @NonNull
    public final Set<String> getUsedGlobals() {
        if (mUsedFlagsCacheDirty) {
            fillFlags(null, null, null);
        }
        synchronized (mUpdateFlagsCache) {
            return mUsedGlobals;
        }
    }

    /**
     * Returns the UI View associated to the current object. A module must always have an attached
     * view.
     *
     * @return the view attached to this module
     */
    public View getView() {
        View v = onGetView();
        if (v == null) {
            KLog.error(TAG, "Module view is null!");
        } else {
            // Every call makes sure the view has an id and tags it with this module, so the view
            // maps back to its module.
            if (v.getId() == View.NO_ID) {
                v.setId(ViewIds.generateViewId());
            }
            v.setTag(this);
        }
        return v;
    }

    /**
     * Returns true if the current env supports animations and the parent of this
     * {@link RenderModule} is the root in the hierarchy
     *
     * @return a flag to signal if animations are supported
     */
    public final boolean hasAnimation() {
        // Only direct children of the root, in an env that supports animations, have animations.
        return onRoot() && KAppUtils.getEnvType().hasAnimations();
    }

    /**
     * Returns whenever this renderer has a feature
     *
     * @param feature the feature to request
     * @return true if feature has been requested on this renderer
     */
    protected final boolean hasFeature(int feature) {
        return mDrawFlags.has(feature);
    }

    /**
     * Returns true if this module's view is positioned through gravity in its parent
     *
     * @return true if gravity is applied
     */
    public final boolean hasGravity() {
        return getParent() != null && !(getParent() instanceof StackLayerModule);
    }

    /**
     * @return true if this module supports native GL rendering
     */
    public boolean hasNativeGLSupport() {
        return false;
    }

    /**
     * @return true if module has offset controls
     */
    public boolean hasOffset() {
        return getParent() != null && LayerModule.class.isAssignableFrom(getParent().getClass()) && ((LayerModule) getParent()).isOffsetEnabled();
    }

    /**
     * Returns if this module has padding, anchor and offset controls
     *
     * @return true if there are position controls
     */
    public boolean hasPositionControls() {
        return true;
    }

    /**
     * Returns true if the requested preference exists, false otherwise. Warning, this won't check
     * for the preference content, only for its existence.
     *
     * @param preferenceId the preference id to search
     * @return true if the preference id exists
     */
    final boolean hasPreference(String preferenceId) {
        return mSettings.has(preferenceId);
    }

    /**
     * Returns true if this {@link RenderModule} has an active animation or its view uses a
     * time queue
     *
     * @return true if this module uses a time queue
     */
    public boolean hasTimeQueue() {
        if (getAnimationHelper() != null && getAnimationHelper().hasActiveAnimation()) {
            return true;
        }
        View view = onGetView();
        return view instanceof TimeQueueView && ((TimeQueueView) view).isTimeQueueActive();
    }

    /**
     * Returns true if this RenderModule supports touch events, root modules only if the
     * preset style allows it
     *
     * @return true if touch events are currently supported by this module
     */
    public final boolean hasTouch() {
        // Every child accepts touch; the root does only when the preset style allows it.
        return getParent() != null || getPresetStyle().hasRootTouch();
    }

    /**
     * We define an hashcode for a RenderModule as the hashcode of his ID
     *
     * @return the id hashcode
     */
    @Override
    public final int hashCode() {
        return getId().hashCode();
    }

    /**
     * Returns true if this {@link RenderModule} is or is within a {@link KomponentModule}
     *
     * @return true if this module belongs to a komponent
     */
    public final boolean inKomponent() {
        if (this instanceof KomponentModule) {
            return true;
        } else {
            RenderModule parent = mParent;
            if (parent != null) {
                while (parent.getParent() != null) {
                    if (parent instanceof KomponentModule) {
                        return true;
                    }
                    parent = parent.getParent();
                }
            }
            return false;
        }
    }

    protected void invalidate(String preferenceId) {
        dataChanged(preferenceId);
    }

    /**
     * Call this method whenever something major happens and you want to update the whole list of
     * preferences sections available used in the Settings section
     */
    public final void invalidateSections() {
        mPreferenceSections.clear();
        setDefaults();
    }

    /**
     * Invoked on the first update of this {@link RenderModule}
     */
    @CallSuper
    protected void onFirstUpdate() {
    }

    protected final boolean isModuleCreated() {
        return mModuleCreated;
    }

    /**
     * Returns if the preference is marked with a long click action (GLOBAL, FORMULA, LOCK, ...)
     *
     * @param preferenceId the preference to be requested
     * @param toggle       the toggle to be evaluated
     * @return true if the toggle is applied to the preference
     */
    public final boolean isToggleEnabled(String preferenceId, int toggle) {
        JsonObject toggles = getJsonObject(PREF_TOGGLES);
        // Every bit of toggle must be set, and a missing entry counts as 0.
        return (toggles != null && (JsonUtils.getInt(toggles, preferenceId, 0) & toggle) == toggle);
    }

    /**
     * Return true if the current module and all of his parents are visible
     *
     * @see android.view.View#INVISIBLE
     * @see android.view.View#GONE
     *
     * @return true if current module and all of his parents are visible
     */
    public boolean isVisible() {
        return getParent() == null || getParent().isVisible();
    }

    /**
     * Returns the last modified timestamp, you can use it to check if a setting has changed since
     * a certain date
     *
     * @return the last modified timestamp
     */
    public long lastModified() {
        return mLastModified;
    }

    /**
     * Marks every ancestor dirty so their cached flags are rebuilt too. A module that is already
     * dirty returns at once, which assumes its ancestors are dirty as well and keeps repeated
     * calls cheap.
     */
    protected final void markUsedFlagsAsDirty() {
        if (!mUsedFlagsCacheDirty) {
            mUsedFlagsCacheDirty = true;
            RenderModule parent = getParent();
            while (parent != null) {
                parent.markUsedFlagsAsDirty();
                parent = parent.getParent();
            }
        }
    }

    /**
     * Moves animation at position "from" of "by" positions
     *
     * @param from animation position to move
     * @param by positioning value
     */
    public final void moveAnimation(int from, int by) {
        JsonArray array = getJsonArray(PREF_ANIMATIONS);
        // Both the source and the target position must be in range.
        if (array == null || from < 0 || from >= array.size() || from + by >= array.size() || from + by < 0) {
            KLog.warn(TAG, "Invalid animation move requested, from: " + from + " by " + by);
            return;
        }
        // Swaps the two entries instead of shifting the ones between them, so from 1 by 2 swaps
        // entries 1 and 3.
        JsonElement animation = array.get(from);
        array.set(from, array.get(from + by));
        array.set(from + by, animation);

        setValue(PREF_ANIMATIONS, array);
        mAnimationsDirty = true;
    }

    /**
     * Invoked while constructing this {@link RenderModule}, the view must be created here.
     */
    protected abstract void onCreateView();

    /**
     * Called whenever a preference changes
     *
     * @param preferenceId the changed preference
     * @return true if the parent has to be notified
     */
    protected abstract boolean onDataChanged(String preferenceId);

    /**
     * Called while collecting the used flags, lets subclasses add their own update flags,
     * feature flags and used globals.
     */
    protected abstract void onFillUsedFlags(UpdateFlags usedFlags, FeatureFlags usedFeatures, Set<String> usedGlobals);

    /**
     * Adds the resources used by this module to list
     *
     * @param list            the list to fill
     * @param includeChildren true to include child modules's resources
     */
    protected void onGetResources(List<ModuleResource> list, boolean includeChildren) {
    }

    /**
     * Returns the view associated to the current renderer, or null if not initialized
     *
     * @return the current view
     */
    protected abstract View onGetView();

    /**
     * Called when a global changes.
     *
     * @param id the global's id that has changed
     */
    @CallSuper
    protected void onGlobalChanged(@NonNull String id) {
        // Reload every part linked to the changed global
        JsonObject toggles = getJsonObject(PREF_TOGGLES);
        JsonObject globals = getJsonObject(PREF_GLOBALS);
        boolean hasChanged = false;
        for (Map.Entry<String, JsonElement> entry : toggles.entrySet()) {
            String key = entry.getKey();
            int toggle = entry.getValue().getAsInt() & TOGGLE_GLOBAL;
            if (toggle == TOGGLE_GLOBAL) {
                String global = JsonUtils.getStringOrDefault(globals, key, "");
                // The stored global name is lower-cased before comparing, so id must be lower case
                // to match.
                if (global != null && global.toLowerCase().equals(id)) {
                    dataChanged(key);
                    hasChanged = true;
                }
            }
        }
        // Checks formulas
        for (String key: mFormulas.keySet()) {
            // Only formulas that are already compiled are checked.
            Expression expr = mFormulas.get(key);
            if (expr != null && expr.usesGlobal(id)) {
                dataChanged(key);
                hasChanged = true;
            }
        }
        // Update touch events
        if (mTouchEvents != null) {
            for (TouchEvent event : mTouchEvents) {
                if (event != null && event.isKeyUsed(id)) {
                    event.updateResolvedUrl(UpdateFlags.FLAG_UPDATE_GLOBALS);
                }
            }
        }
        // Checks animations
        if (getAnimationHelper() != null && getAnimationHelper().updateAnimations(UpdateFlags.FLAG_UPDATE_GLOBALS)) {
            if (getView() != null) {
                getView().invalidate();
            }
        }

        // The timestamp moves only when a linked preference or formula was notified.
        if (hasChanged) {
            mLastModified = System.currentTimeMillis();
        }
    }

    public boolean onRoot() {
        return getParent() != null && getParent() instanceof RootLayerModule;
    }

    /**
     * Scaling factor for {@link KContext} has changed, this method is invoked so that any needed
     * step can be perfomed before redrawing the preset.
     */
    protected abstract void onScalingChanged();

    /**
     * Returns the touch events of the given type that hit this {@link RenderModule} at x, y
     *
     * @param bounds       a {@link RectF} instance, to be used in the implementation as a buffer
     * @param touchRect    a {@link Rect} instance, to be used in the implementation as a buffer
     * @param x            the x hit coordinate
     * @param y            the y hit coordinate
     * @param touchParent the views hierarchy root, a {@link TouchParentView} instance
     * @param actionType   the touch type to match
     * @return a list of {@link TouchEvent} identifiers that to be performed, if any
     */
    @Nullable
    public TouchEvent[] onTouch(RectF bounds, Rect touchRect, int x, int y, TouchParentView touchParent,
                                TouchType actionType) {
        // A module hidden itself or through a parent receives no touch events.
        if (!isVisible()) {
            return null;
        }
        ArrayList<TouchEvent> events = null;
        List<TouchEvent> availableEvents = getTouchEvents();
        if (availableEvents != null && availableEvents.size() != 0) {
            events = new ArrayList<>();
            for (TouchEvent event : getTouchEvents()) {
                // checkHit runs only for events that have an action of the requested type, so a
                // module with no matching event skips the hit test.
                if (event.hasAction() && event.getType() == actionType
                        && checkHit(bounds, touchRect, x, y, touchParent)) {
                    String moduleTitle = getTitle();
                    String intentTitle = getSummary();
                    events.add(event);
                }
            }
        }
        // Returns null, not an empty array, when nothing matched.
        return (events != null && events.size() > 0) ? events.toArray(new TouchEvent[events.size()]) : null;
    }

    /**
     * Called whenever there is an udpate to the render system. The update has a set of
     * {@link UpdateFlags} that defines what should be updated to the view.
     *
     * <p>All calculations can be performed in this context.</p>
     *
     * @param updateFlags defines what needs to be calculated
     * @return true if the current RenderModule needs to redraw his view
     */
    protected abstract boolean onUpdate(UpdateFlags updateFlags);

    /**
     * Removes an already present animation in the i position
     *
     * @param position the position to be removed
     */
    public final void removeAnimation(int position) {
        JsonArray array = getJsonArray(PREF_ANIMATIONS);
        // An out-of-range position removes nothing, yet the array is still written and the change
        // notified.
        if (array != null && array.size() > position)
            array.remove(position);
        setValue(PREF_ANIMATIONS, array);
        mAnimationsDirty = true;
    }

    /**
     * Removes a {@link DataChangeListener} previously added with {@link #addOnDataChangeListener(DataChangeListener)}
     *
     * @param listener the listener to remove
     */
    public void removeOnDataChangeListener(@NonNull DataChangeListener listener) {
        mDataChangeListeners.remove(listener);
    }

    /**
     * Removes all {@link DataChangeListener} previously added with {@link #addOnDataChangeListener(DataChangeListener)}
     */
    public void removeOnDataChangeListeners() {
        mDataChangeListeners.clear();
    }

    /**
     * Removes already present touch event
     *
     * @param position the position of the event to be removed
     */
    public final void removeTouchEvent(int position) {
        JsonArray events = getJsonArray(PREF_EVENTS);
        // An out-of-range position removes nothing, yet the array is still written and the change
        // notified.
        if (events != null && events.size() > position)
            events.remove(position);
        setValue(PREF_EVENTS, events);
        mTouchEventsDirty = true;
    }

    /**
     * Requests a feature to the current renderer.
     *
     * @param feature   the feature to be requested
     * @param recursive true to request the feature to the parents too
     */
    public void requestFeature(int feature, boolean recursive) {
        // Parents are flagged before this module.
        if (recursive && getParent() != null) {
            getParent().requestFeature(feature, true);
        }
        mDrawFlags.add(feature);
    }

    /**
     * Modules that turns true here can be present only in the {@link RootLayerModule} hierarchy
     */
    public boolean rootOnly() {
        return false;
    }

    /**
     * Scale change forces us to reapply paddings and offsets
     */
    protected final void scalingChanged() {
        View view = getView();
        if (hasPositionControls()) {
            if (hasPreference("position_padding_bottom")) {
                view.setPadding((int) getSize("position_padding_left"),
                        (int) getSize("position_padding_top"),
                        (int) getSize("position_padding_right"),
                        (int) getSize("position_padding_bottom"));
                invalidateViewOffset();
            }
        }
        onScalingChanged();
    }

    /**
     * Sets a new value for an existing animation
     *
     * @param animationIndex the animation position in the animation
     * @param preferenceId     the preference to be set
     * @param value          the value to set
     */
    public void setAnimationValue(int animationIndex, @NonNull String preferenceId, Object value) {
        JsonArray array = getJsonArray(PREF_ANIMATIONS);
        if (array != null && array.size() > animationIndex) {
            JsonObject obj = array.get(animationIndex).getAsJsonObject();
            JsonUtils.putValue(obj, preferenceId, value);
            setValue(PREF_ANIMATIONS, array);
            mAnimationsDirty = true;
        }
    }

    /**
     * Sets preference to value only changes it if it's not present. You can use this while loading
     * data from a persistent storage, to ensure all default settings are there
     *
     * @param preferenceId the preference to change
     * @param value          the new preference value
     */
    public final void setDefault(String preferenceId, Object value) {
        setValue(preferenceId, value, false);
    }

    /**
     * Sets a new formula for the specified preference
     *
     * @param preferenceId    the preference id
     * @param formula a valid, parsable formula
     *
     * @see #getFormula(String)
     */
    public final void setFormula(String preferenceId, String formula) {
        // Relies on PREF_FORMULAS already holding an object. Writing it notifies PREF_FORMULAS,
        // which clears all compiled formulas, and then the preference itself is notified.
        JsonObject formulas = getJsonObject(PREF_FORMULAS);
        formulas.addProperty(preferenceId, formula);
        setValue(PREF_FORMULAS, formulas);
        // Makes sure that View and cache are cleared
        dataChanged(preferenceId);
    }

    /**
     * Links a global to an existing preference
     *
     * @param preferenceId the preference id this global will be linked to
     * @param globalId     the global id to be linked
     */
    public final void setGlobal(String preferenceId, String globalId) {
        // Relies on PREF_GLOBALS already holding an object. onGlobalChanged then notifies every
        // preference linked to that global again.
        JsonObject globals = getJsonObject(PREF_GLOBALS);
        globals.addProperty(preferenceId, globalId);
        setValue(PREF_GLOBALS, globals);
        // Notify the change of the linked global
        onGlobalChanged(globalId);
    }

    /**
     * Call this method to overtake notifyDataChanges default behaviour. When false, no dataChanged
     * event is generated.
     *
     * @param notifyDataChanges true if data changes should be notified, false otherwise
     */
    public final void setNotifyDataChanges(boolean notifyDataChanges) {
        mNotifyDataChange = notifyDataChanges;
    }

    /**
     * Sets the module title (not null) otherwise the default title will be used when requested
     *
     * @param title the new title to be set
     */
    public final void setTitle(String title) {
        if (title == null) {
            title = "";
        }
        setValue(PREF_TITLE, title.trim());
    }

    /**
     * Applies or remove a prefernce toggle, and prompts the change if the toggle action really
     * modified its value.
     *
     * @param preferenceId the id of the preference to modify
     * @param toggle         the toggle to be applied
     * @param isToggled      true if toggle must be set, false if needs to be removed
     */
    public final void setToggle(String preferenceId, int toggle, boolean isToggled) {
        // Acts only when the state really flips, which makes the XOR below set or clear exactly
        // that toggle. For example, 110 with TOGGLE_FORMULA turned off becomes 100.
        if (isToggled != isToggleEnabled(preferenceId, toggle)) {
            JsonObject toggles = getJsonObject(PREF_TOGGLES);
            int toggleFlags = JsonUtils.getInt(toggles, preferenceId, 0) ^ toggle;
            toggles.addProperty(preferenceId, toggleFlags);
            setValue(PREF_TOGGLES, toggles);
            if ((toggle & TOGGLE_FORMULA) != 0 && !isToggled) {
                // Turning the formula toggle off drops the compiled expression, so it no longer
                // adds its flags.
                mFormulas.remove(preferenceId);
            }
            dataChanged(preferenceId);
        }

    }

    /**
     * Sets a new value for an existing touch action
     *
     * @param eventPosition the action position in the array
     * @param preferenceId     the preference to be set
     * @param value          the value to set
     */
    public void setTouchEventValue(int eventPosition, @NonNull String preferenceId, Object value) {
        JsonArray array = getJsonArray(PREF_EVENTS);
        if (array != null && array.size() > eventPosition) {
            JsonObject obj = array.get(eventPosition).getAsJsonObject();
            JsonUtils.putValue(obj, preferenceId, value);
            setValue(PREF_EVENTS, array);
            mTouchEventsDirty = true;
        }
    }

    /**
     * Forces a value to be written in this {@link RenderModule}, marking it as changed if it differs
     *
     * @param key key to replace
     * @param value value to be written
     * @return true if the value has changed
     */
    public final boolean setValue(String key, Object value) {
        return setValue(key, value, true);
    }

    /**
     * Sets preference to value. When force is false, the value is written only if
     * there is not a preference with that preferenceId
     *
     * @param preferenceId the preference to change
     * @param value          the new preference value
     * @param force          true to overwrite an existing value
     */
    private boolean setValue(@NonNull String preferenceId, Object value, boolean force) {
        // Change detection compares text only when the old value is a primitive. An object or
        // array already stored always counts as changed, so editing the object returned by
        // getJsonObject and writing the same instance back always notifies.
        JsonElement oldValue = mSettings.get(preferenceId);
        boolean valueHasChanged = true;
        if (value != null && force && oldValue != null) {
            if (oldValue.isJsonPrimitive()) {
                valueHasChanged = !value.toString().equals(oldValue.getAsString());
            }
        }

        // A null value is never written, but it still notifies and returns true. When force is
        // false an existing value is kept, yet dataChanged still fires for it.
        if (value != null && (force || oldValue == null)) {
            if (Number.class.isAssignableFrom(value.getClass())) {
                mSettings.add(preferenceId, new JsonPrimitive((Number) value));
            } else if (String.class.isAssignableFrom(value.getClass())) {
                mSettings.add(preferenceId, new JsonPrimitive((String) value));
            } else if (JsonElement.class.isAssignableFrom(value.getClass())) {
                mSettings.add(preferenceId, (JsonElement) value);
            } else if (Boolean.class.isAssignableFrom(value.getClass())) {
                mSettings.add(preferenceId, new JsonPrimitive((Boolean) value));
            } else {
                mSettings.add(preferenceId, new JsonPrimitive(value.toString()));
            }
        }

        // Only forced writes that change something move the modified timestamp, so defaults never
        // do.
        if (force && valueHasChanged) {
            mLastModified = System.currentTimeMillis();
        }
        if (!force || valueHasChanged) {
            dataChanged(preferenceId);
        }
        return valueHasChanged;
    }

    public final String getString(String preferenceId) {
        return getValue(preferenceId, String.class, false);
    }

    public final String getString(String preferenceId, boolean skipFormulas) {
        return getValue(preferenceId, String.class, skipFormulas);
    }

    /**
     * @return a string representation of this module, including mId and class name
     */
    @Override
    public String toString() {
        return String.format("%s@%s", getClass().getSimpleName(), getId());
    }

    /**
     * A blocking method, that can be invoked from any thread, that calls {@link #onUpdate(UpdateFlags)}
     * and guarentees the module will be properly updated with the specified flags.
     *
     * <p>Please notice flags should be immutable and not be changed once calling this method</p>
     *
     * @param updateFlags the flags to request
     * @return true if the module has been updated, false otherwise
     */
    public final boolean update(UpdateFlags updateFlags) {
        // Working on a copy keeps checkFlags independent of the caller's instance.
        UpdateFlags checkFlags = new UpdateFlags(updateFlags.getFlags());
        // A pending data change or a full update always reports a redraw, even when onUpdate
        // returns false.
        boolean redraw = mDirty || checkFlags.equals(UpdateFlags.FLAG_UPDATE_ALL);
        // Initial setup
        if (!mModuleCreated) {
            // The first update forces a full pass and marks touch events, animations and flag
            // caches for rebuild, so settings loaded before that point are picked up.
            mModuleCreated = true;
            onFirstUpdate();
            mTouchEventsDirty = true;
            mAnimationsDirty = true;
            markUsedFlagsAsDirty();
            checkFlags = UpdateFlags.FLAG_UPDATE_ALL;
        }

        // Check all formulas to see if some of them changed
        if (checkFlags.containsAny(getUpdateFlags())) {
            for (String pref : mFormulas.keySet()) {
                Expression expr = mFormulas.get(pref);
                if (expr != null && checkFlags.containsAny(expr.getUpdateFlags())) {
                    // Notifying the formula's preference again lets the subclass reread its value;
                    // this also sets mDirty, which is cleared at the end.
                    dataChanged(pref);
                    redraw = true;
                }
            }
            if (mTouchEvents != null) {
                for (TouchEvent event : mTouchEvents) {
                    if (event != null && !event.isIntentAction()) {
                        event.updateResolvedUrl(checkFlags);
                    }
                }
            }
            redraw = onUpdate(checkFlags) || redraw;
        }

        // Then update own's animations, they only trigger a view invalidation
        boolean animationsChanged = getAnimationHelper() != null && getAnimationHelper().updateAnimations(checkFlags);

        if ((animationsChanged || redraw) && getView() != null) {
            getView().invalidate();
        }
        // Cleared last, so changes raised during this update do not count as pending on the next
        // call.
        mDirty = false;
        return redraw;
    }

    /**
     * This {@link RenderModule} was saved using an old version of the render system. Based on
     * oldVersion param, this {@link RenderModule} will take some internal changes to adhere to the
     * current RenderEngine version
     *
     * @param oldVersion the previous version found in preset settings
     */
    public void upgrade(int oldVersion) {
        // Versions below 3 take only the legacy conversion branch, while 3 to 5 take the V6
        // upgrader. The checks after it are independent, so version 2 also runs the offset reset,
        // the V8 step and the V9 step.
        if (oldVersion < 3) {
            // Load old animation info
            String animationMode = JsonUtils.getString(mSettings, "animation_mode");
            if (!TextUtils.isEmpty(animationMode) && !"DISABLED".equalsIgnoreCase(animationMode)) {
                // Try converting old animation settings to the new format
                try {
                    JsonObject animation = new JsonObject();
                    animation.addProperty("type", "SCROLL");
                    animation.addProperty("action", animationMode);
                    animation.addProperty("center", JsonUtils.getString(mSettings, "animation_center"));
                    animation.addProperty("rule", JsonUtils.getString(mSettings, "animation_rule"));
                    animation.addProperty("anchor", JsonUtils.getString(mSettings, "animation_anchor"));
                    // Missing speed or amount values default to 100.
                    animation.addProperty("speed", JsonUtils.getInt(mSettings, "animation_speed", 100));
                    animation.addProperty("amount", JsonUtils.getInt(mSettings, "animation_amount", 100));
                    addAnimation(new AnimationModule(getKContext(), animation));
                    KAppUtils.getPrettyGson().toJson(animation);
                } catch (Exception e) {
                    KLog.error(TAG, "Unable to upgrade animations", e);
                }
            }
        } else if (oldVersion < 6) {
            setValue(PREF_ANIMATIONS, AnimationSettingsUpgrader.upgradeToV6(mSettings));
        }

        // Reset offsets of non root modules
        if (oldVersion < 7) {
            // Direct children of the root keep their offsets.
            if (!onRoot()) {
                setValue("position_offset_x", 0);
                setValue("position_offset_y", 0);
            }
        }

        // Converts legacy touch settings to the "internal_events" format
        if (oldVersion < 8) {
            setValue(PREF_EVENTS, TouchEventSettingsUpgrader.upgradeToV8(mSettings));
            mTouchEventsDirty = true;
        }

        if (oldVersion < 9) {
            setValue(RenderModule.PREF_ANIMATIONS, AnimationSettingsUpgrader.upgradeToV9(mSettings));
            mAnimationsDirty = true;
        }
    }

    public static class Section {

        private final String title;
        private final String settingsClassName;
        private final int order;

        /**
         * Creates an instance of section, this section can be used to create a structure for
         * preferences
         *
         * @param title                 the human readable localized title of the settings section
         * @param settingsClassName the Java class name used to create the settings section
         * @param order             the order in which fragments are supposed to appear
         */
        public Section(String title, String settingsClassName, int order) {
            this.title = title;
            this.settingsClassName = settingsClassName;
            this.order = order;
        }

        /**
         * Loads the settings Class of this section
         *
         * @return the settings class
         * @throws ClassNotFoundException if the class does not exist
         */
        public Class loadSettingsClass() throws ClassNotFoundException {
            // The stored name is relative to the editor settings package.
            String className = "org.lansaza.lib.editor.settings." + settingsClassName;
            return Class.forName(className);
        }

        /**
         * The title of this section
         *
         * @return the section title
         */
        public String getTitle() {
            return title;
        }

        protected int getOrder() {
            return order;
        }
    }

    /**
     * A listener that is notified whenever a modification is done to a
     * {@link RenderModule}, so all changes can be saved and made persistent
     */
    public interface DataChangeListener {
        /**
         * Called whenever an option with id 'preferenceId' changes. Changes include formulas
         *
         * @param module       the module that changed
         * @param preferenceId the id that changed
         */
        void onDataChanged(RenderModule module, String preferenceId);
    }

}
