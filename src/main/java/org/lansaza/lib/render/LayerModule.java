/*
 * Builds child modules from the stored module array and keeps them in a list whose order matches
 * their views in the layer's view group. Adding, removing and moving keep the list and the views
 * in step. Setting changes, update flags, global changes, scaling, upgrades, resources and the
 * settings export all pass down the tree in list order, and the children's results are combined
 * with the layer's own. As the KContext of its children it forwards to its own context, except for
 * scaled sizes, zoned time and module lookup, so nested layers build on each other.
 */
package org.lansaza.lib.render;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonWriter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.lansaza.lib.EditorState;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.options.LayerFx;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.options.VisibleMode;
import org.lansaza.lib.render.view.CustomView;
import org.lansaza.lib.render.view.RotatableView;
import org.lansaza.lib.utils.JsonUtils;

/**
 * A module that holds other modules, stored in its settings under {@link #PREF_MODULES}. It is the
 * {@link KContext} of its children: it passes on its own context, with its scale applied to their
 * sizes and its time zone to their time, and finds modules in its tree. It can be hidden, turned
 * and drawn with a layer effect ("config_" settings).
 */
public abstract class LayerModule extends RenderModule implements KContext {

    /**
     * The settings of the children, in drawing order
     */
    public static final String PREF_MODULES = "internal_modules";
    /**
     * Log tag for skipped modules, invalid moves and invalid time zones.
     */
    private static final String TAG = KLog.tagFor(LayerModule.class);

    private CustomView layerView;
    private ArrayList<RenderModule> modules;
    /**
     * Time in milliseconds of the last add, remove or move; lastModified takes it into account.
     */
    private long treeModified;

    public LayerModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
        modules = new ArrayList<>();
        // The children are built from their settings, which then live in the children only
        JsonArray items = JsonUtils.getJsonArray(getSettings(), PREF_MODULES);
        // The array is removed so the layer's own settings never hold it; getSettingsCopy rebuilds
        // it from the live children.
        getSettings().remove(PREF_MODULES);
        if (items != null) {
            for (JsonElement item : items) {
                // Entries that are not JSON objects are skipped without a log.
                if (!item.isJsonObject()) {
                    continue;
                }
                RenderModule module = new RenderModuleInflater(this)
                        .withParent(this)
                        .withConfig(item.getAsJsonObject())
                        .buildModule();
                if (module != null) {
                    modules.add(module);
                    // Views are added in the same order as the list, so list index and view index
                    // match from the start.
                    getLayerGroup().addView(module.getView());
                } else {
                    KLog.warn(TAG, "Skipping module: " + item);
                }
            }
        }
    }

    /**
     * The view group the children's views go in
     */
    private ViewGroup getLayerGroup() {
        // The cast relies on the layer's view being a ViewGroup, as the CustomView created in
        // onCreateView is used here.
        return (ViewGroup) getView();
    }

    @Override
    protected void onCreateView() {
        layerView = new CustomView(this);
    }

    @Override
    protected View onGetView() {
        return layerView;
    }

    public RenderModule[] getModules() {
        // Returns a copy, so callers that loop over it are not affected when the list changes
        // during the loop.
        return modules != null ? modules.toArray(new RenderModule[0]) : new RenderModule[0];
    }

    public RenderModule[] getChildModules() {
        return getModules();
    }

    public int getModuleCount() {
        return modules != null ? modules.size() : 0;
    }

    @Override
    public String getSummary() {
        return getContext().getString(R.string.module_layer_summary, getModuleCount());
    }

    public int indexOf(RenderModule module) {
        return modules != null ? modules.indexOf(module) : -1;
    }

    public void addModule(RenderModule module) {
        addModule(module, -1);
    }

    /**
     * Adds a module built with this layer as parent
     *
     * @param index its place, or -1 (or any index out of range) to add it last
     */
    public void addModule(RenderModule module, int index) {
        // For example, with three modules an index of -1 or 5 becomes 3, which appends the module.
        if (index < 0 || index > modules.size()) {
            index = modules.size();
        }
        modules.add(index, module);
        View view = module.getView();
        // Android rejects adding a view that still has a parent, so a view moved from another
        // layer is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // The view goes in at the same index as the module, which keeps drawing order and list
        // order the same.
        getLayerGroup().addView(view, index);
        onModulesChanged();
    }

    /**
     * Takes a module and its view out of this layer
     */
    public void removeModule(RenderModule module) {
        // A module not in this layer changes nothing and does not trigger onModulesChanged.
        if (modules.remove(module)) {
            getLayerGroup().removeView(module.getView());
            onModulesChanged();
        }
    }

    /**
     * Moves the module at position from to position to, the others shifting by one
     */
    public void moveModule(int from, int to) {
        // Out-of-range positions are logged and ignored, and from equal to to returns at once
        // without notifying.
        if (from < 0 || from >= modules.size() || to < 0 || to >= modules.size() || from == to) {
            KLog.warn(TAG, "Invalid module move from " + from + " to " + to);
            return;
        }
        // For example, moving 0 to 2 in [A, B, C] removes A to give [B, C], then inserts it at 2
        // to give [B, C, A]; the view is moved to the same index.
        RenderModule module = modules.remove(from);
        modules.add(to, module);
        getLayerGroup().removeView(module.getView());
        getLayerGroup().addView(module.getView(), to);
        onModulesChanged();
    }

    private void onModulesChanged() {
        // Sends a change of PREF_MODULES through invalidate, which onDataChanged accepts without
        // further work.
        treeModified = System.currentTimeMillis();
        markUsedFlagsAsDirty();
        invalidate(PREF_MODULES);
    }

    /**
     * Searches this layer and the modules below it
     */
    @Nullable
    @Override
    public RenderModule findModule(String moduleId) {
        if (moduleId == null) {
            return null;
        }
        // The layer's own id is checked before its children, so a nested layer matches itself
        // before anything below it.
        if (moduleId.equals(getId())) {
            return this;
        }
        for (RenderModule module : getModules()) {
            // Depth first in drawing order: a nested layer searches its own subtree, and the first
            // match found wins.
            RenderModule found = module instanceof LayerModule ? ((LayerModule) module).findModule(moduleId)
                    : (moduleId.equals(module.getId()) ? module : null);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Called by a child whose size or position changed
     */
    public void invalidateLayout() {
        View view = getView();
        if (view != null) {
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Called by a child that only needs a redraw
     */
    public void invalidateContent() {
        View view = getView();
        if (view != null) {
            view.invalidate();
        }
    }

    public boolean isOffsetEnabled() {
        return true;
    }

    /**
     * @return true if the layer's content can be moved into its parent
     */
    public boolean isMergeable() {
        return true;
    }

    public boolean canRotate() {
        return getView() instanceof RotatableView;
    }

    public boolean supportsRotation() {
        return canRotate();
    }

    private boolean isLayerVisible() {
        // Visible when the setting is missing, and at the root when the preset style does not
        // handle root visibility.
        if (!hasPreference("config_visible") || (getParent() == null && !getPresetStyle().hasRootVisibility())) {
            return true;
        }
        VisibleMode mode = getEnum(VisibleMode.class, "config_visible");
        // For example, IF_LOCKED with the keyguard locked gives true, while IF_NOT_LOCKED gives
        // false; a missing KeyguardManager counts as unlocked.
        if (mode == VisibleMode.IF_LOCKED || mode == VisibleMode.IF_NOT_LOCKED) {
            KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean locked = keyguard != null && keyguard.isKeyguardLocked();
            return locked == (mode == VisibleMode.IF_LOCKED);
        }
        // Every mode other than NEVER and the two lock modes shows the layer.
        return mode != VisibleMode.NEVER;
    }

    @Override
    public boolean isVisible() {
        return super.isVisible() && isLayerVisible();
    }

    @Override
    protected boolean onDataChanged(String key) {
        View view = getView();
        CustomView custom = view instanceof CustomView ? (CustomView) view : null;
        switch (key) {
            // The module list is handled by the add, remove and move methods themselves, so the
            // key is only reported as handled.
            case PREF_MODULES:
                return true;
            case "config_visible":
                // GONE rather than INVISIBLE, so a hidden layer takes no space in layout.
                view.setVisibility(isLayerVisible() ? View.VISIBLE : View.GONE);
                // The lock-based modes add VISIBILITY in onFillUsedFlags, so the flags are
                // collected again after a mode change.
                markUsedFlagsAsDirty();
                return true;
            case "config_scale_value":
                // Children read their sizes through scale(), so each child applies its sizes again
                // at the new percentage.
                for (RenderModule module : getModules()) {
                    module.scalingChanged();
                }
                return true;
            case "config_tz":
                // Children read their time through getDateTime, which now applies a different
                // zone.
                markUsedFlagsAsDirty();
                return true;
        }
        // Rotation and effect keys need a CustomView; with any other view they are reported as not
        // handled.
        if (custom == null) {
            return false;
        }
        switch (key) {
            case "config_rotate_mode":
                custom.setRotateMode(getEnum(Rotate.class, key));
                markUsedFlagsAsDirty();
                return true;
            case "config_rotate_offset":
                custom.setRotateOffset(getFloat(key));
                return true;
            case "config_rotate_radius":
                custom.setRotateRadius(getSize(key));
                return true;
            case "config_fx":
                custom.setFx(getEnum(LayerFx.class, key));
                return true;
            case "config_fx_fcolor":
                // An unusable color falls back to black for the foreground, and the background
                // below falls back to white.
                custom.setFxForegroundColor(getColor(getString(key), Color.BLACK));
                return true;
            case "config_fx_bcolor":
                custom.setFxBackgroundColor(getColor(getString(key), Color.WHITE));
                return true;
            case "config_fx_radius":
                custom.setFxRadius(getSize(key));
                return true;
            case "config_fx_angle":
                custom.setFxAngle(getFloat(key));
                return true;
            case "config_fx_dist":
                custom.setFxDistance(getSize(key));
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onFillUsedFlags(UpdateFlags usedFlags, FeatureFlags usedFeatures, Set<String> usedGlobals) {
        // A change of the module list is posted as BIT_24
        usedFlags.addFlags(UpdateFlags.BIT_24);
        if (getView() instanceof RotatableView) {
            ((RotatableView) getView()).getRotationHelper().fillUsedFlags(usedFlags, usedFeatures);
        }
        // VISIBILITY is requested only for the lock-based modes, so keyguard changes reach
        // onUpdate only when the result depends on them.
        if (hasPreference("config_visible")) {
            VisibleMode mode = getEnum(VisibleMode.class, "config_visible");
            if (mode == VisibleMode.IF_LOCKED || mode == VisibleMode.IF_NOT_LOCKED) {
                usedFlags.addFlags(UpdateFlags.VISIBILITY);
            }
        }
        // Children's flags and used globals are merged into the same sets, so the layer requests
        // everything its subtree depends on.
        for (RenderModule module : getModules()) {
            module.fillFlags(usedFlags, usedFeatures, usedGlobals);
        }
    }

    @Override
    protected boolean onUpdate(UpdateFlags updateFlags) {
        boolean redraw = false;
        if (updateFlags.hasFlags(UpdateFlags.VISIBILITY) && hasPreference("config_visible")) {
            // Applies the visibility setting again through onDataChanged, which reads the current
            // keyguard state.
            invalidate("config_visible");
            redraw = true;
        }
        if (getView() instanceof RotatableView && ((RotatableView) getView()).getRotationHelper().onUpdate(updateFlags)) {
            redraw = true;
        }
        for (RenderModule module : getModules()) {
            // |= does not short-circuit, so every child is updated even after one has already
            // asked for a redraw.
            redraw |= module.update(updateFlags);
        }
        return redraw;
    }

    @Override
    public boolean hasTimeQueue() {
        // True when the layer or any module in its subtree has a time queue; the search stops at
        // the first one found.
        if (super.hasTimeQueue()) {
            return true;
        }
        for (RenderModule module : getModules()) {
            if (module.hasTimeQueue()) {
                return true;
            }
        }
        return false;
    }

    @CallSuper
    @Override
    protected void onGlobalChanged(@NonNull String id) {
        // The layer handles the change first, then each child in list order, and nested layers
        // pass it further down.
        super.onGlobalChanged(id);
        for (RenderModule module : getModules()) {
            module.onGlobalChanged(id);
        }
    }

    @Override
    protected void onScalingChanged() {
        for (RenderModule module : getModules()) {
            module.scalingChanged();
        }
    }

    /**
     * Komponents list their own files only when includeSubPresets is set
     */
    @Override
    protected void onGetResources(List<ModuleResource> list, boolean includeSubPresets) {
        super.onGetResources(list, includeSubPresets);
        for (RenderModule module : getModules()) {
            if (includeSubPresets || !(module instanceof KomponentModule)) {
                // Nested layers that are not komponents recurse with the same flag, so the rule
                // holds at every depth.
                module.onGetResources(list, includeSubPresets);
            }
        }
    }

    @Override
    public void upgrade(int oldVersion) {
        super.upgrade(oldVersion);
        for (RenderModule module : getModules()) {
            // Every child is upgraded from the same old version as the layer, after the layer
            // itself.
            module.upgrade(oldVersion);
        }
    }

    /**
     * A change in any module of the tree counts as a change of the layer
     */
    @Override
    public long lastModified() {
        // For example, own 100, tree change 150 and a child at 200 give 200; nested layers include
        // their own children the same way.
        long modified = Math.max(super.lastModified(), treeModified);
        for (RenderModule module : getModules()) {
            modified = Math.max(modified, module.lastModified());
        }
        return modified;
    }

    /**
     * Writes the layer's settings, then its children's under {@link #PREF_MODULES}
     */
    @Override
    protected void getSettingsCopy(JsonWriter out, Set<String> fileIds, @Nullable String presetVersion, boolean exportRefs, boolean includeInternal) throws IOException {
        // Notifications are off while writing and are turned back on in finally, even when the
        // writer throws.
        setNotifyDataChanges(false);
        try {
            out.beginObject();
            // The own settings no longer hold PREF_MODULES after the constructor removed it, so
            // the array is written only once, here, from the live children.
            RenderModuleSettingsWriter.writeSettings(this, getSettings(), out, fileIds, includeInternal);
            out.name(PREF_MODULES);
            out.beginArray();
            for (RenderModule module : getModules()) {
                module.getSettingsCopy(out, fileIds, presetVersion, exportRefs, includeInternal);
            }
            out.endArray();
            out.endObject();
        } finally {
            setNotifyDataChanges(true);
        }
    }

    // KContext of the children: this layer's own context, with the layer's scale and time zone

    @Override
    public boolean isReady() {
        return getKContext().isReady();
    }

    @Override
    public Broker getBroker(BrokerType brokerType) {
        return getKContext().getBroker(brokerType);
    }

    @Override
    public Context getAndroidContext() {
        return getKContext().getAndroidContext();
    }

    @Override
    public EditorState getConfig() {
        return getKContext().getConfig();
    }

    @Nullable
    @Override
    public GlobalsContext getGlobals() {
        // Children of a plain layer get the globals of the context above; GlobalsLayerModule
        // overrides this to return itself, so its children see its globals.
        return getKContext().getGlobals();
    }

    @Override
    public DateTime getDateTime() {
        DateTime time = getKContext().getDateTime();
        String zone = hasPreference("config_tz") ? getString("config_tz") : null;
        // An empty or missing zone leaves the parent's time unchanged.
        if (zone != null && !zone.isEmpty()) {
            try {
                return time.withZone(DateTimeZone.forID(zone));
            } catch (IllegalArgumentException e) {
                KLog.warn(TAG, "Invalid time zone: " + zone);
            }
        }
        return time;
    }

    @Override
    public LocationData getLocation() {
        return getKContext().getLocation();
    }

    /**
     * The children's sizes are scaled by "config_scale_value", in percent
     */
    @Override
    public double scale(double value) {
        // Scaling builds on the parent context first, so nested layers multiply: 50 inside 200
        // gives 100 percent in total.
        double result = getKContext().scale(value);
        if (hasPreference("config_scale_value")) {
            float percent = getFloat("config_scale_value");
            // For example, a parent result of 20 with 150 gives 30; zero or negative percentages
            // are ignored.
            if (percent > 0) {
                result = result * percent / 100f;
            }
        }
        return result;
    }

    @Override
    public RenderState getRenderState() {
        return getKContext().getRenderState();
    }

    @Nullable
    @Override
    public RenderModule getModule(String moduleId) {
        RenderModule module = findModule(moduleId);
        // Searches this layer's subtree first, then asks the context above, so a nearer module
        // wins over an outer one with the same id.
        return module != null ? module : getKContext().getModule(moduleId);
    }

    /**
     * Applies every setting of the tree again, reloading what they point to (fonts, images)
     */
    @Override
    public void refresh() {
        invalidateSections();
        for (RenderModule module : getModules()) {
            // Nested layers refresh their own subtrees recursively; other modules only have their
            // sections invalidated.
            if (module instanceof LayerModule) {
                ((LayerModule) module).refresh();
            } else {
                module.invalidateSections();
            }
        }
    }
}
