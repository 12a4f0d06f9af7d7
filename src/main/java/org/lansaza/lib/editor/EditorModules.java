/*
 * Holds the editor's render context as a lazily created singleton bound to the application
 * context. It keeps a render state sized to the screen, an editor state built from that render
 * state and the archive data AppSettings keeps for it, and the preset. setSpace switches the
 * notification slot and rebuilds the editor state only when the slot changes. As a KContext, it
 * resolves modules from the preset's root layer, reads brokers, time and location live, and scales
 * sizes by the UI scale times the render state's scale.
 */
package org.lansaza.lib.editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.lansaza.config.Config;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KContext;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.utils.ScreenUtils;

/**
 * The editor's context: the preset being edited, its editor state and the render state of the
 * edited space. One instance serves the process; {@link EditorPresetManager} sets its preset.
 */
public class EditorModules implements KContext {

    /**
     * Only the application context is kept, taken in the constructor, never the activity passed to
     * getInstance.
     */
    @SuppressLint("StaticFieldLeak")
    private static EditorModules instance;

    private final Context appContext;
    /**
     * This is final, so getRenderState returns the same object for the life of the instance, and
     * changes made through it are seen by every caller.
     */
    private final RenderState renderState = new RenderState();
    private EditorState editorState;
    @Nullable
    private Preset preset;
    private boolean disableAnimations = false;

    private EditorModules(@NonNull Context context) {
        appContext = context.getApplicationContext();
        // This class sizes the render state only at creation.
        Point point = ScreenUtils.loadScreenSize(appContext, true);
        renderState.setSize(point.x, point.y);
        editorState = createEditorState();
    }

    /**
     * It reads the render state, which is why setSpace rebuilds it when the notification id
     * changes.
     */
    private EditorState createEditorState() {
        return new EditorState.RenderStateBuilder(appContext, renderState.getVariant())
                .withPresetName(AppSettings.getInstance(appContext).getArchiveData(renderState))
                .build();
    }

    /**
     * Edits the space an editor intent names ({@link EnvConfig#fromIntent}): a notification's,
     * or, for any other intent, the build's default space.
     */
    public void setSpace(@Nullable EnvConfig space) {
        // For example, a notification space with index 3 sets id 3, while any other variant or a
        // null space gives 0. The same id twice keeps the current editor state, including one set
        // through setEditorState.
        int notificationId = space != null && space.variant() == PresetVariant.notification ? space.getIndex() : 0;
        if (notificationId != renderState.getNotificationId()) {
            renderState.setNotificationId(notificationId);
            editorState = createEditorState();
        }
    }

    /**
     * synchronized so that two threads can't create two instances. The first caller's context
     * supplies the application context.
     */
    public static synchronized EditorModules getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new EditorModules(context);
        }
        return instance;
    }

    public static EditorModules getKContext(@NonNull Activity activity) {
        return getInstance(activity);
    }

    @Nullable
    public Preset getPreset() {
        return preset;
    }

    public void setPreset(@Nullable Preset preset) {
        this.preset = preset;
    }

    /**
     * null is ignored, so the editor state is never set to null here.
     */
    public void setEditorState(@Nullable EditorState state) {
        if (state != null) {
            editorState = state;
        }
    }

    public void setDisableAnimations(boolean disableAnimations) {
        this.disableAnimations = disableAnimations;
    }

    public boolean isDisableAnimations() {
        return disableAnimations;
    }

    @Override
    public boolean isReady() {
        return preset != null;
    }

    @Override
    public Broker getBroker(BrokerType brokerType) {
        return BrokerManager.getInstance(appContext).getService(brokerType);
    }

    @Override
    public Context getAndroidContext() {
        return appContext;
    }

    @Override
    public EditorState getConfig() {
        return editorState;
    }

    @Nullable
    @Override
    public GlobalsContext getGlobals() {
        return null;
    }

    @Override
    public DateTime getDateTime() {
        // A new DateTime is made per call, so every read gives the current time.
        return new DateTime();
    }

    @Override
    public LocationData getLocation() {
        // The LOCATION broker is cast to LocationBroker, so any other broker type there would
        // throw ClassCastException.
        return ((LocationBroker) getBroker(BrokerType.LOCATION)).get(0);
    }

    @Override
    public double scale(double value) {
        // For example, a UI scale of 1.5, a render scale of 2 and a value of 10 give 30.
        return Config.ConfigHolder.getInstance(appContext).getUiScale() * value * renderState.getScaleValue();
    }

    @Override
    public RenderState getRenderState() {
        return renderState;
    }

    /**
     * A null id gives the root layer; null while no preset is loaded.
     */
    @Nullable
    @Override
    public RenderModule getModule(String moduleId) {
        if (preset == null || preset.getRootLayer() == null) {
            return null;
        }
        return moduleId == null ? preset.getRootLayer() : preset.getRootLayer().findModule(moduleId);
    }

    @Override
    public void refresh() {
        // The editor state cache is cleared even without a preset; the root layer is refreshed
        // only when one is loaded.
        EditorState.clearCache();
        if (preset != null && preset.getRootLayer() != null) {
            preset.getRootLayer().refresh();
        }
    }
}
