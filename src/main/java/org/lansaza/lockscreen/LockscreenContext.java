/*
 * Process-wide KContext for the lock screen: it owns the loaded preset, its editor state and the
 * render-size state, and turns requested update flags into redraws. getInstance builds it once;
 * the constructor registers it on the event bus, installs a placeholder preset and posts a
 * PresetLoadEvent, which loadPreset handles on a background thread to build the real preset and
 * post a PresetEvent. Callers add flags through applyUpdateFlags, and updateRender consumes them,
 * folding in time changes, updating the root layer, posting a StateUpdateEvent and clearing the
 * flags. Both lock renderState, so flags added during an update land in the next pass.
 */
package org.lansaza.lockscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.lansaza.config.Config;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KServiceReceiver;
import org.lansaza.lib.annotation.Event;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.ContentBroker;
import org.lansaza.lib.brokers.LocationBroker;
import org.lansaza.lib.caching.KFileDiskCache;
import org.lansaza.lib.content.cache.MemoryCache;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.LayerModule;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lib.utils.ScreenUtils;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lockscreen.events.PresetEvent;
import org.lansaza.lockscreen.huawei.R;

/**
 * Implementation of KContext for the parent application context
 */
public class LockscreenContext implements KContext, org.lansaza.lib.KServiceCallbacks,
    org.lansaza.lib.BaseEventBusHost.ExceptionEventSubscriber, org.lansaza.lib.ContextInitializer{

    /**
     * Created lazily in getInstance under the class lock and never reset.
     */
    @SuppressLint("StaticFieldLeak")
    private static LockscreenContext instance;
    private static final String TAG = org.lansaza.lib.KLog.tagFor(LockscreenContext.class);
    /**
     * Pending update flags, seeded with the same Long.MIN_VALUE flag that loadPreset and
     * reloadPresets request; also the lock shared by applyUpdateFlags and updateRender.
     */
    private final UpdateFlags renderState = new UpdateFlags().addFlags(Long.MIN_VALUE);
    private final KContext.RenderState contextState = new KContext.RenderState();
    private final Context appContext;
    private EditorState presetSource;
    private Preset preset;
    /**
     * Both start at construction time; updateRender replaces currentTime when the wall-clock
     * second changes and advances lastUpdate only when the flags need ticks.
     */
    private DateTime lastUpdate = new DateTime();
    private DateTime currentTime = new DateTime();
    /**
     * Copied from the root layer after each update that had flags; read through isTimeQueued.
     */
    private boolean timeQueued = false;

    /**
     * Wrapped application context that getAndroidContext returns; assigned in the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sharedAppContext;

    /**
     * Loads the instance of the context
     *
     * @param context application context
     */
    private LockscreenContext(@NonNull Context context) {
        // Keeps the application context even if an activity was passed, so the static instance
        // does not hold on to a screen.
        this.appContext = context.getApplicationContext();
        // Must run before the getAndroidContext calls below, which read this static field.
        sharedAppContext = KContext.wrapContext(appContext);
        // Registered before the PresetLoadEvent at the end is posted, so loadPreset receives it.
        KustomEventBusIndex.getInstance().register(this);
        Point point = ScreenUtils.loadScreenSize(getAndroidContext(), true);
        contextState.setSize(point.x, point.y);
        contextState.setGridSize(3, 3);
        AppSettings appSettings = AppSettings.getInstance(getAndroidContext());
        presetSource = new EditorState.RenderStateBuilder(getAndroidContext(), getRenderState().getVariant())
            .withPresetName(appSettings.getArchiveData(getRenderState()))
            .build();
        // Placeholder from the default preset string, so preset is non-null before the
        // asynchronous load finishes.
        preset = new Preset(this, context.getString(R.string.preset_default));
        KServiceReceiver receiver = new KServiceReceiver(this);
        receiver.start(appContext);

        // A null name makes loadPreset fall back to the archive name saved in AppSettings.
        KustomEventBusIndex.getInstance().post(new PresetLoadEvent(null));
    }

    /**
     * Gets the instance of the context, constructing it if needed
     *
     * @param context application context
     * @return the shared instance
     */
    public static synchronized LockscreenContext getInstance(@NonNull Context context) {
        // Later calls return the first instance and ignore their context.
        if (instance == null) {
            instance = new LockscreenContext(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public Broker getBroker(BrokerType type) {
        return BrokerManager.getInstance(getAndroidContext()).getService(type);
    }

    @Override
    public void setGlobal(@NonNull String varName, @NonNull Object  varValue) {
        // Silently ignored while no preset or root layer exists.
        if (getPreset() != null && getPreset().getRootLayer() != null) {
            getPreset().getRootLayer().setGlobalValue(varName, varValue);
        }
    }

    @Override
    public Context getAndroidContext() {
        return sharedAppContext;
    }

    @Override
    public void loadPreset2(@Nullable String preset, int extra, int flags, boolean createDumpWidget) {
        // Notification presets go to LockService only on Android M and above with nonzero flags;
        // otherwise the name goes through the ordinary PresetLoadEvent.
        if (KAppUtils.isSdkAtLeast(Build.VERSION_CODES.M) && flags != 0) {
            KustomEventBusIndex.getInstance().post(new LockService.LoadNotificationPresetEvent(preset,flags));
        } else {
            KustomEventBusIndex.getInstance().post(new PresetLoadEvent(preset));
        }
    }

    @Override
    public double scale(double value) {
        // Multiplies three factors: for UI scale 1.5, value 10 and a render scale of 2 the result
        // is 30.
        return Config.ConfigHolder.getInstance(getAndroidContext()).getUiScale() * value * contextState.getScaleValue();
    }

    @Override
    public RenderModule getModule(String moduleId) {
        // A null id returns the root layer itself; preset is assigned in the constructor and only
        // ever replaced by another Preset, so it is not null here.
        return moduleId == null ? preset.getRootLayer() : preset.getRootLayer().findModule(moduleId);
    }

    @Override
    public GlobalsContext getGlobals() {
        return null;
    }

    @Override
    public void refresh() {
        // Clears the shared editor-state cache first, then refreshes the root layer if one exists.
        EditorState.clearCache();
        if (preset != null) {
            LayerModule layer = preset.getRootLayer();
            if (layer != null) {
                layer.refresh();
            }
        }
    }

    boolean isTimeQueued() {
        return timeQueued;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public RenderState getRenderState() {
        return contextState;
    }

    @Override
    public LocationData getLocation() {
        // Returns entry 0 of the location broker.
        return ((LocationBroker) getBroker(BrokerType.LOCATION)).get(0);
    }

    @Override
    public EditorState getConfig() {
        return presetSource;
    }

    @Override
    public void initialize(@NonNull Context context) {
        // Uses appContext, not the passed context, to store the preset's update flags; does
        // nothing without a preset.
        if (preset != null) {
            AppSettings.getInstance(appContext).setPresetFlags(preset.getUpdateFlags());
        }
    }

    @Override
    public DateTime getDateTime() {
        return currentTime;
    }

    @Override
    public void reloadPresets() {
        KLog.info(TAG, "Media cache invalidated");
        // Clears disk-cache retry states, refreshes layers, then queues a full update for the next
        // updateRender.
        KFileDiskCache.clearRetryStates();
        refresh();
        applyUpdateFlags(Long.MIN_VALUE);
    }

    /**
     * Send the request for an update with the given flags
     *
     * @param updateFlags update flags
     */
    @Override
    public void applyUpdateFlags(long updateFlags) {
        // Blocks while updateRender holds the lock, so flags added mid-update are kept for the
        // next pass instead of being wiped by its clear.
        synchronized (renderState) {
            renderState.addFlags(updateFlags);
        }
    }

    @Override
    public void handleIntent(Intent intent) {

    }

    /**
     * Runs on an event-bus background thread and is synchronized on this instance, so two loads
     * never interleave.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public synchronized void loadPreset(PresetLoadEvent event) {
        AppSettings appSettings = AppSettings.getInstance(getAndroidContext());
        // A null name in the event means the archive name saved for the current render state.
        String presetName = (PresetLoadEvent.getPresetName(event) == null) ? appSettings.getArchiveData(getRenderState())
            : PresetLoadEvent.getPresetName(event);

        // The field holds this placeholder while the real preset is built in a local variable, so
        // other threads never see a half-updated preset.
        preset = new Preset(this, appContext.getString(R.string.preset_default));
        applyUpdateFlags(Long.MIN_VALUE);
        if (KAppUtils.isMultiProcess()) {
            // The memory cache is cleared only when the app runs in several processes.
            MemoryCache.getInstance(appContext).clearAll();
        }
        presetSource =  new EditorState.RenderStateBuilder(getAndroidContext(), getRenderState().getVariant())
            .withPresetName(presetName)
            .build();
        ContentBroker contentBroker = (ContentBroker) getBroker(BrokerType.CONTENT);
        contentBroker.refreshContent();
        ModuleResource archive = presetSource.getArchive();
        if (archive != null) {
            try {
                // A failed preload is logged and the load continues without it.
                KFileDiskCache.getInstance(appContext).preload(appContext, archive);
            } catch (IOException e) {
                KLog.warn(TAG, "Unable to preload archive: " + archive, e);
            }
        }
        // This local shadows the field until the assignment below.
        Preset preset = new Preset(this, appSettings.openConfigInput(getRenderState()));
        preset.getRootLayer().reset();
        // Updated first with every flag, then again with the flags that RequestManager.drainQueue
        // leaves in requestFlags.
        preset.getRootLayer().update(UpdateFlags.ALL_FLAGS);
        UpdateFlags requestFlags = new UpdateFlags();
        org.lansaza.lib.content.request.RequestManager.drainQueue(appContext, requestFlags);
        preset.getRootLayer().update(requestFlags);
        // Published only after both updates; initialize then saves its update flags before
        // PresetEvent announces it.
        this.preset = preset;
        initialize(appContext);
        KustomEventBusIndex.getInstance().post(new PresetEvent(this.preset));
    }

    /**
     * Config has changed
     */
    @Override
    public void onConfigChanged() {
        // Posts only the visibility flags and leaves the pending renderState untouched.
        KustomEventBusIndex.getInstance().post(new StateUpdateEvent(UpdateFlags.VISIBILITY_FLAGS));
    }

    /**
     * Creates a file that contains the bitmap rapresentation of the preset
     *
     * @return the bitmap file
     */
    @SuppressLint("DefaultLocale")
    @WorkerThread
    public File createPreviewFile() {
        // "%10d" pads 0 to ten characters, giving "preview_klck_" plus nine spaces and "0", so
        // every call writes the same file.
        File file = new File(appContext.getCacheDir(),
            String.format("preview_klck_%10d", 0));
        Bitmap bitmap = null;
        if (preset != null) {
            try {
                Point size = ScreenUtils.getScreenSize(getAndroidContext());
                // Drawn at half the screen size; a 1080 by 1920 screen gives 540 by 960.
                bitmap = preset.getRootLayer().createBitmap(size.x / 2.0f, size.y / 2.0f);
            } catch (Exception e) {
                KLog.warn(TAG, "Unable to draw widget");
                DebugInfoProvider.instance.reportException(appContext, e);
            }
        }
        // The logo is used when there is no preset, drawing failed or the bitmap was recycled.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapFactory.decodeResource(getAndroidContext().getResources(), R.drawable.ic_logo);
        }
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 70 is ignored; a failure is logged and the
            // file is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, os);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to compress bitmap");
        }
        return file;
    }

    void setVisible(boolean visible) {
        contextState.setRenderFlag(RenderFlag.VISIBLE, visible);
        applyUpdateFlags(524288L);
        BrokerManager.getInstance(appContext).setVisible(visible);
    }

    /**
     * Checks whether the update flags of the loaded preset match the given flags
     */
    public boolean needsUpdate(UpdateFlags flags) {
        // False when no preset is loaded; otherwise true if any given flag is among the preset's
        // flags.
        return preset != null && preset.getUpdateFlags().matchesAny(flags);
    }

    /**
     * Updates the root layer with the pending flags
     *
     * @return the current time in milliseconds after the update
     */
    protected long updateRender() {
        // With no root layer it returns at once without touching the flags, which then wait for a
        // later call.
        final long currentMillis = System.currentTimeMillis();
        final long lastMillis = lastUpdate.getMillis();
        RootLayerModule layer =  preset != null ? preset.getRootLayer() : null;
        if (layer == null) {
            return currentMillis;
        }

        // Holds the flag lock for the whole pass. Time changes are checked per whole second: 12999
        // ms and 13001 ms give 12 and 13, so changes are computed; 13001 and 13950 both give 13
        // and are skipped.
        synchronized (renderState) {
            // Check time change
            if (currentMillis / 1000 != lastMillis / 1000) {
                currentTime = new DateTime();
                renderState.computeChanges(getAndroidContext(), layer.getUpdateFlags(), currentTime, lastUpdate);
            }

            if (!renderState.isEmpty()) {
                layer.update(renderState);
                timeQueued = layer.hasTimeQueue();
                // An event is posted only when some flag is not ignorable.
                if (!renderState.hasOnlyIgnorable()) {
                    KustomEventBusIndex.getInstance().post(new StateUpdateEvent(renderState));
                }
            }

            // The view is invalidated on every pass, even with no flags.
            layer.getView().invalidate();
            if (!renderState.isEmpty()) {
                if (currentTime != null && renderState.needsTicks()) {
                    lastUpdate = currentTime;
                }

                // Content and status updates are requested only when flags were present.
                ContentUpdater.getInstance().requestContentUpdate(appContext);
                ContentUpdater.getInstance().requestStatusUpdate(appContext);
            }
            // Measured after the work, so it includes the update's duration, unlike the
            // early-return value.
            long finalMillis = System.currentTimeMillis();

            // Clearing does not empty posted events because StateUpdateEvent copies the flags in
            // its constructor.
            renderState.clear();
            return finalMillis;
        }
    }

    @Override
    @Subscribe
    public void onSubscriberExceptionEvent(@NonNull SubscriberExceptionEvent event) {
        KLog.warn(TAG, "Event exception", event.throwable);
    }

    Preset getPreset() {
        return preset;
    }

    /**
     * State update event
     */
    @Event
    public static class StateUpdateEvent {

        private final UpdateFlags state;

        StateUpdateEvent(@NonNull UpdateFlags state) {
            // Copies into a new UpdateFlags so the event keeps its flags after the caller clears
            // the source.
            this.state = new UpdateFlags().merge(state);
        }

        public UpdateFlags getState() {
            return state;
        }
    }

    @Event
    public static class PresetLoadEvent {

        private final String presetName;

        PresetLoadEvent(@Nullable String presetName) {
            this.presetName = presetName;
        }

        /**
         * Static accessor; a null result means the saved archive name is used.
         */
        static String getPresetName(PresetLoadEvent event) {
            return event.presetName;
        }
    }
}
