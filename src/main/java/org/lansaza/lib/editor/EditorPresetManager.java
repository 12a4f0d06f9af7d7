/*
 * Queues preset load and save requests for the editor, runs them one at a time and publishes each
 * step as an EditorPresetState. A request first has prepare run on the main thread, which emits a
 * LOADING or saving-type state; execute then runs on a single worker thread, and its result state
 * is emitted. Every state, including those sent through markReady, passes through onStateChanged.
 * That method keeps the loaded path, the dirty flag and the save times that reload, isLoaded,
 * needsSave and save consult. PresetBackups supplies the restore-point files that loads read and
 * saves write.
 */
package org.lansaza.lib.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.DocumentsContract;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;
import androidx.documentfile.provider.DocumentFile;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.Subject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import org.lansaza.config.Config;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KContextDelegate;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.RxSchedulers;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.caching.KFileDiskCache;
import org.lansaza.lib.content.request.RequestManager;
import org.lansaza.lib.extensions.DocumentExtensions;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.PresetException;
import org.lansaza.lib.render.PresetExporter;
import org.lansaza.lib.render.PresetInfo;
import org.lansaza.lib.render.PresetSerializer;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lib.utils.FileUtils;
import org.lansaza.storage.SpaceStore;

public class EditorPresetManager {
    private final static String TAG = KLog.tagFor(EditorPresetManager.class);

    /**
     * The single instance keeps only the application context, taken from the first caller's
     * context.
     */
    @SuppressLint("StaticFieldLeak")
    private static EditorPresetManager instance = null;

    private final Context appContext;
    /**
     * Replays the latest state to each new observer; toSerialized lets states be pushed from both
     * the main thread and the worker thread without overlapping calls.
     */
    private final Subject<EditorPresetState> stateSubject = io.reactivex.rxjava3.subjects.BehaviorSubject.<EditorPresetState>create().toSerialized();
    /**
     * A PublishSubject keeps nothing, so a request reaches only the pipeline subscribed in the
     * constructor and is dropped once that subscription is disposed.
     */
    private final Subject<EditorRequest> requestSubject = io.reactivex.rxjava3.subjects.PublishSubject.<EditorRequest>create().toSerialized();
    private final Disposable requestDisposable;
    private final Disposable stateDisposable;
    /**
     * Variant name of the preset last reported as loaded, or null after clearAutoSaves; reload and
     * isLoaded compare it with the current render state.
     */
    private String loadedPath = null;
    /**
     * dirty is taken from the loaded state and cleared by PRESET_SAVED; the two timestamps are
     * compared with the root layer's lastModified in needsSave and save.
     */
    private boolean dirty = false;
    private long lastSaveTime = 0;
    private long lastAutoSaveTime = 0;

    private EditorPresetManager(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        getSettings();

        // Order matters here: prepare runs on the main thread and its state is emitted before
        // execute is scheduled on the single worker thread. concatMapMaybe waits for each execute
        // to finish, so two saves, or a load and a save, never run at the same time.
        requestDisposable = requestSubject
                .observeOn(AndroidSchedulers.mainThread())
                .map(this::runPrepare)
                .observeOn(RxSchedulers.singleThreadScheduler())
                // A request that throws shows its error, and the requests after it still run
                .concatMapMaybe(request -> Maybe.fromCallable(request::execute)
                        .doOnError(e -> onLoadError(context, e))
                        .onErrorComplete())
                .subscribe(stateSubject::onNext, (s) -> onLoadError(context, s));

        stateDisposable = stateSubject
                .subscribe(this::onStateChanged, EditorPresetManager::ignoreError);

        // Starts in READY so observers that subscribe before any request still get a state at
        // once.
        stateSubject.onNext(new EditorPresetState.Builder(EditorPresetState.State.READY).build());
    }

    static String getTag() {
        return TAG;
    }

    /**
     * Creates the singleton lazily on the first call; later calls ignore their context.
     */
    public static EditorPresetManager getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new EditorPresetManager(context);
        }
        return instance;
    }

    private EditorModules getSettings() {
        return EditorModules.getInstance(appContext);
    }

    private KContext.RenderState getEditorContext() {
        return getSettings().getRenderState();
    }

    /**
     * Runs in the pipeline's map on the main thread: emits the request's preparing state, then
     * passes the same request on to execute.
     */
    private EditorRequest runPrepare(EditorRequest request) throws Throwable {
        stateSubject.onNext(request.prepare());
        return request;
    }

    /**
     * Publishes an ERROR state that carries the throwable, then logs it and reports it through
     * DebugInfoProvider.
     */
    private void onLoadError(Context context, Throwable throwable) throws Throwable {
        stateSubject.onNext(new EditorPresetState.Builder(EditorPresetState.State.ERROR)
                .setError(throwable)
                .build());
        KLog.warn(TAG, "Unable to execute IO request", throwable);
        DebugInfoProvider.INSTANCE.sendError(context, throwable);
    }

    /**
     * Only three states change the bookkeeping. A load records the current variant name as the
     * loaded path, takes the dirty flag from the state and resets both timestamps. An auto-save
     * moves only the auto-save time, so needsSave still reports unsaved edits. A full save clears
     * dirty and moves the save time. Other states, such as LOADING or ERROR, leave everything
     * unchanged.
     */
    private void onStateChanged(EditorPresetState state) throws Throwable {
        switch (state.getState()) {
            case PRESET_LOADED: {
                setPresetPath(getSettings().getRenderState().getVariantName());
                dirty = state.isDirty();
                lastSaveTime = System.currentTimeMillis();
                lastAutoSaveTime = System.currentTimeMillis();
                break;
            }
            case PRESET_AUTO_SAVED: {
                lastAutoSaveTime = System.currentTimeMillis();
                break;
            }
            case PRESET_SAVED: {
                dirty = false;
                lastSaveTime = System.currentTimeMillis();
                break;
            }
        }
    }

    private static void ignoreError(Throwable throwable) throws Throwable {
        Observable.empty();
    }

    /**
     * Pushes a request into the pipeline; it runs after every request queued before it.
     */
    private void enqueue(EditorRequest request) {
        requestSubject.onNext(request);
        KLog.info(TAG, "Queued IO request: %s", request);
    }

    private void setPresetPath(@Nullable String path) {
        this.loadedPath = path;
    }

    /**
     * Deletes restore points that are at least as new as the stored config, then forgets the
     * loaded path, so the next reload treats the preset as new and isLoaded returns false.
     */
    void clearAutoSaves() {
        PresetBackups.pruneOld(appContext, getEditorContext());
        setPresetPath(null);
    }

    public Observable<EditorPresetState> observeState() {
        return stateSubject.hide();
    }

    /**
     * Positions count backups newest first, as listBackups orders them, so 0 is the latest restore
     * point; when no file exists at that position nothing is queued.
     */
    protected void loadAutoSave(int position) {
        InputStream is = PresetBackups.openBackup(appContext, getEditorContext(), position);
        if (is != null) {
            enqueue(new LoadRequest.LoadRequestBuilder(getSettings(), is)
                    .setRestore(true)
                    .build());
        }
    }

    /**
     * The source constructor of the builder also derives the archive state from the source and
     * marks the load as a restore.
     */
    protected void loadFromSource(@NonNull ModuleResource source, boolean forceArchive) {
        enqueue(new LoadRequest.LoadRequestBuilder(getSettings(), source)
                .setForceArchive(forceArchive)
                .build());
    }

    /**
     * Skips the load when the loaded path already matches the current variant and no archive
     * reload is forced. For a new variant with forceArchive false, the newest backup is used when
     * it is newer than the stored config; in every other case the stored config stream is read.
     * Example: the same variant with forceArchive true gives newPreset false, so restore stays
     * false and the config is loaded, while a new variant always loads with restore true. The
     * archive is always taken again from the loaded preset.
     */
    protected void reload(boolean forceArchive) {
        boolean newPreset = !getEditorContext().getVariantName().equals(loadedPath);
        if (!forceArchive && !newPreset) {
            return;
        }

        boolean restore = false;
        InputStream stream = null;

        if (newPreset) {
            if (!forceArchive && PresetBackups.hasNewerState(appContext, getEditorContext())) {
                stream = PresetBackups.openBackup(appContext, getEditorContext(), 0);
                restore = true;
            }
            else {
                restore = true;
            }
        }

        if (stream == null) {
            // Also reached when a newer backup was found but openBackup could not open it and
            // returned null.
            stream = AppSettings.getInstance(getSettings().getAndroidContext()).openConfigInput(getEditorContext());
        }

        enqueue(new LoadRequest.LoadRequestBuilder(getSettings(), stream)
                .setForceArchive(true)
                .setRestore(restore)
                .build());
    }

    /**
     * True when the preset of the edited space is loaded, as when the editor opens again.
     */
    boolean isLoaded() {
        return getSettings().getPreset() != null && getEditorContext().getVariantName().equals(loadedPath);
    }

    /**
     * Queues a load with neither source nor stream, so LoadRequest builds the preset with its
     * no-argument constructor.
     */
    protected void reloadCurrent() {
        enqueue(new LoadRequest.LoadRequestBuilder(getSettings(), (InputStream) null)
                .setRestore(true)
                .build());
    }

    /**
     * Reports unsaved work when the loaded state was dirty or the root layer changed after the
     * last full save; auto-saves do not count. A preset must be loaded, since getPreset is
     * dereferenced.
     */
    protected boolean needsSave() {
        if (dirty) {
            return true;
        }
        Preset preset = getSettings().getPreset();
        return lastSaveTime < preset.getRootLayer().lastModified();
    }

    /**
     * Stops both subscriptions; requests queued afterwards are not run and states no longer update
     * the bookkeeping.
     */
    public void dispose() {
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
        if (requestDisposable != null && !requestDisposable.isDisposed()) {
            requestDisposable.dispose();
        }
    }

    protected void save(boolean restore, boolean force, boolean interactive, @Nullable String fileName) {
        // Restore points are only written when forced or when the last change is newer than the last auto-save
        if (!restore || force || lastAutoSaveTime < getSettings().getPreset().getRootLayer().lastModified()) {
            // The builder takes the current config and preset at this call, not when the request
            // later runs.
            enqueue(new SaveRequest.SaveRequestBuilder(getSettings())
                    .setRestore(restore)
                    .setForce(force)
                    .setInteractive(interactive)
                    .setFileName(fileName)
                    .build());
        }
    }

    /**
     * Draws the preset again from its settings, after an editor screen changed them.
     */
    public void refresh(@NonNull Context context, @Nullable Preset preset) {
        if (preset != null && preset.getRootLayer() != null) {
            preset.getRootLayer().refresh();
        }
    }

    /**
     * Publishes a READY state, which onStateChanged ignores and observers receive as the current
     * state.
     */
    public void markReady() {
        stateSubject.onNext(new EditorPresetState.Builder(EditorPresetState.State.READY).build());
    }

    /**
     * A save job. prepare builds the exporter and thumbnails on the main thread. execute then
     * writes on the worker thread either a JSON restore point or the full stored preset, with its
     * thumbnail and an optional autosave export.
     */
    public static class SaveRequest extends KContextDelegate implements EditorRequest {

        private final boolean force;

        private final boolean restore;

        private final boolean interactive;

        @Nullable
        private final String fileName;

        private final EditorModules settings;

        private final EditorState archive;

        private final Preset preset;

        /**
         * Set in prepare; it stays null when thumbnail creation failed there, which skips both the
         * preview and the autosave export in backupToFile.
         */
        private PresetExporter exporter;

        private SaveRequest(SaveRequestBuilder builder) {
            super(builder.settings);
            this.settings = builder.settings;
            this.restore = builder.restore;
            this.force = builder.force;
            this.interactive = builder.interactive;
            this.archive = builder.archive;
            this.preset = builder.preset;
            this.fileName = builder.fileName;
        }

        /**
         * The force flag marks the restore file as manual in its name; looking the file up also
         * trims old backups.
         */
        private File getRestoreFile(@NonNull Context context) {
            return PresetBackups.getRestoreFile(context, getRenderState(), force);
        }

        /**
         * Before storing, the config currently on disk is copied into a restore point, so the
         * previous version stays restorable; a failed copy is only logged and the save goes on.
         * The preset is then stored and the preview written. Non-restore saves in an environment
         * with auto-save and a chosen root folder are also exported to the autosave folder.
         */
        private void backupToFile() throws PresetException, IOException {
            Context context = settings.getAndroidContext();
            try (InputStream is = AppSettings.getInstance(context).openConfigInput(settings.getRenderState())) {
                File target = getRestoreFile(context);
                FileUtils.writeStreamToFile(is, target);
            }
            catch (Exception err) {
                KLog.warn(TAG, "Unable to copy preset to restore point");
            }

            preset.store();

            Config config = Config.ConfigHolder.getInstance(context);

            if (exporter != null) {
                File file = SpaceStore.getInstance(settings.getRenderState().getVariant())
                        .getFile(context, "preview.png", true);
                try {
                    exporter.writeThumbnail(file, false);
                } catch (Exception err) {
                    KLog.warn(TAG, "Unable to save thumb", err);
                }
            }

            if (exporter != null && !restore && KAppUtils.getEnvType().hasAutoSave() && config.getRootFolder() != null) {
                // The name depends only on the id and the environment: id 42 gives backup_000042
                // followed by the extension.
                String fileName = String.format(Locale.US, "backup_%06d.%s", getRenderState().getIdValue(), KAppUtils.getEnvType().getExtension());
                try {
                    // A missing folder or file becomes an exception, so the catch below logs it
                    // and the export is skipped.
                    DocumentFile backupDir = config.getOrCreateFile(DocumentsContract.Document.MIME_TYPE_DIR, "autosave");
                    if (backupDir == null) {
                        throw new FileNotFoundException("Cant create backup folder");
                    }
                    DocumentFile backupFile = DocumentExtensions.createFile(backupDir, "application/octet-stream", fileName);
                    if (backupFile == null) {
                        throw new FileNotFoundException("Cant create backup file");
                    }
                    try (OutputStream stream = context.getContentResolver()
                            .openOutputStream(backupFile.getUri())) {
                        exporter.export(stream);
                    }
                }
                catch (Exception err) {
                    KLog.warn(TAG, "Unable to save backup preset", err);
                }
            }
        }

        /**
         * Restore saves serialize the captured preset's root layer into a new restore-point file
         * as compact JSON, without archive data or internal ids; the info comes from the preset
         * currently held by the settings.
         */
        private void saveToFile() throws PresetException, IOException {
            Preset currentPreset = settings.getPreset();
            File target = getRestoreFile(settings.getAndroidContext());

            try (OutputStream os = new FileOutputStream(target)) {
                PresetInfo info = currentPreset.getInfo();
                PresetSerializer serializer = new PresetSerializer.Builder(
                        preset.getRootLayer(),
                        info,
                        os)
                        .setName(settings.getConfig().getName())
                        .setInternalIdEnabled(false)
                        .setArchiveEnabled(false)
                        .setIndentEnabled(false)
                        .build();
                serializer.write();
            }
        }

        /**
         * Picks the writer by the restore flag. Only an interactive non-restore save reports
         * PRESET_SAVED; for example, restore false with interactive false reports
         * PRESET_AUTO_SAVED, which leaves the dirty flag set.
         */
        @WorkerThread
        @Override
        public EditorPresetState execute() throws PresetException, IOException {
            if (restore) {
                saveToFile();
            }
            else {
                backupToFile();
            }

            EditorPresetState.State state = (restore || !interactive)
                    ? EditorPresetState.State.PRESET_AUTO_SAVED
                    : EditorPresetState.State.PRESET_SAVED;

            return new EditorPresetState.Builder(state)
                    .setSource(archive.getSource())
                    .setFileName(fileName)
                    .build();
        }

        /**
         * Runs on the main thread before execute and builds the exporter. Restore saves and
         * environments without auto-save render full thumbnails, the others default ones; any
         * failure drops the exporter. Returns BG_SAVING for restore saves and SAVING otherwise.
         */
        @MainThread
        @Override
        public EditorPresetState prepare() {
            exporter = new PresetExporter.Builder(preset)
                    .setIncludeResources(false)
                    .setSmallThumbs(true)
                    .setCompress(preset.getRootLayer().isCompressed())
                    .setArchive(AppSettings.getInstance(settings.getAndroidContext()).getArchiveData(getRenderState()))
                    .build();
            try {
                if (restore || !KAppUtils.getEnvType().hasAutoSave()) {
                    exporter.createThumbnails(false);
                }
                else {
                    exporter.createDefaultThumbnails();
                }
            }
            catch (Exception e) {
                KLog.warn(TAG, "Unable to generate thumbnails", e);
                exporter = null;
            }

            return new EditorPresetState.Builder(restore ? EditorPresetState.State.BG_SAVING : EditorPresetState.State.SAVING)
                    .build();
        }

        /**
         * Exposes the config captured when the request was built.
         */
        @Override
        public EditorState getConfig() {
            return archive;
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("SaveRequest [restore %b] [force %b] [interactive %b]",
                    restore,
                    force,
                    interactive);
        }

        /**
         * The constructor takes the config and preset from the settings at that moment; all flags
         * default to false and the file name to null.
         */
        public static final class SaveRequestBuilder {

            private final EditorModules settings;
            private final EditorState archive;
            private final Preset preset;
            private boolean restore;
            private boolean force;
            private boolean interactive;
            @Nullable
            private String fileName = null;

            public SaveRequestBuilder(@NonNull EditorModules settings) {
                this.settings = settings;
                this.archive = settings.getConfig();
                this.preset = settings.getPreset();
            }

            public SaveRequest build() {
                return new SaveRequest(this);
            }

            public SaveRequestBuilder setForce(boolean force) {
                this.force = force;
                return this;
            }

            public SaveRequestBuilder setInteractive(boolean interactive) {
                this.interactive = interactive;
                return this;
            }

            public SaveRequestBuilder setRestore(boolean restore) {
                this.restore = restore;
                return this;
            }

            public SaveRequestBuilder setFileName(@Nullable String fileName) {
                this.fileName = fileName;
                return this;
            }
        }
    }

    /**
     * A load job. execute preloads the source into the disk cache, builds the preset from a
     * source, a stream or nothing, and resolves the archive. It then applies pending update
     * requests and only after that hands the preset to the settings.
     */
    private static class LoadRequest extends KContextDelegate implements EditorRequest {

        private final boolean restore;
        private final ModuleResource source;
        private final InputStream stream;
        private final EditorModules settings;
        /**
         * Not final, because execute may replace it with the archive named in the loaded preset's
         * info.
         */
        private EditorState archive;
        private final boolean forceArchive;

        private LoadRequest(LoadRequestBuilder builder) {
            super(builder.settings);
            this.settings = builder.settings;
            this.restore = builder.restore;
            this.source = builder.source;
            this.archive = builder.archive;
            this.stream = builder.stream;
            this.forceArchive = builder.forceArchive;
        }

        @WorkerThread
        @Override
        public EditorPresetState execute() {
            Preset preset;
            long startTime = System.currentTimeMillis();

            ModuleResource sourceToPreload = null;
            // The explicit source wins; otherwise the archive's source is preloaded. A failed
            // preload is only logged.
            if (source != null) {
                sourceToPreload = source;
            }
            else if (archive != null) {
                sourceToPreload = archive.getSource();
            }

            Context context = settings.getAndroidContext();

            if (sourceToPreload != null) {
                try {
                    KFileDiskCache.getInstance(context).preload(context, sourceToPreload);
                } catch (IOException err) {
                    KLog.warn(TAG, "Unable to preload archive: " + sourceToPreload, err);
                }
            }

            if (source != null) {
                try {
                    // Only the source path can fail with IOException here. It becomes an ERROR
                    // state carrying the source instead of a thrown error, so the pipeline's error
                    // handler is not used.
                    preset = new Preset(this, archive, source);
                }
                catch (IOException err) {
                    DebugInfoProvider.INSTANCE.sendError(context, err);
                    return new EditorPresetState.Builder(EditorPresetState.State.ERROR)
                            .setError(new PresetException("load failed, " + err.getMessage()))
                            .setSource(source)
                            .build();
                }
            }
            else if (stream != null) {
                preset = new Preset(this, stream);
            }
            else {
                preset = new Preset(this);
            }

            // Take the archive from the preset info when none is set or a new one is forced
            if (archive == null || forceArchive) {
                // Only an archive resource replaces the current archive; otherwise the previous
                // value, possibly null, is kept and still stored below.
                ModuleResource configSource = new ModuleResource.Builder(preset.getInfo().getArchive()).build();
                if (ModuleResource.isArchive(configSource)) {
                    archive = new EditorState.RenderStateBuilder(context, getRenderState().getVariant())
                            .setArchive(configSource)
                            .build();
                }
            }

            settings.setEditorState(archive);

            // A preset without a root layer is reported as ERROR, after the editor state has
            // already been set.
            if (preset.getRootLayer() == null) {
                return new EditorPresetState.Builder(EditorPresetState.State.ERROR)
                        .setError(new PresetException("unknown error"))
                        .setSource(source)
                        .build();
            }

            // A full update comes first. The update requests queued meanwhile are then drained
            // into one set of flags and applied, and only after both passes is the preset handed
            // to the settings.
            preset.getRootLayer().update(UpdateFlags.ALL_FLAGS);
            UpdateFlags updateFlags = new UpdateFlags();
            RequestManager.drainQueue(settings.getAndroidContext(), updateFlags);
            preset.getRootLayer().update(updateFlags);
            settings.setPreset(preset);
            KLog.info(TAG, "Loaded in: %sms from %s", System.currentTimeMillis() - startTime, source);
            // PRESET_LOADED makes onStateChanged record this variant as the loaded one.
            return new EditorPresetState.Builder(EditorPresetState.State.PRESET_LOADED)
                    .setRestore(restore)
                    .setSource(source)
                    .build();
        }

        /**
         * Emits LOADING with the source path, or with an empty path for stream and no-argument
         * loads.
         */
        @Override
        @MainThread
        public EditorPresetState prepare() {
            return new EditorPresetState.Builder(EditorPresetState.State.LOADING)
                    .setPath(source != null ? source.getPath() : "")
                    .build();
        }

        /**
         * Falls back to the delegate's config while no archive is known.
         */
        @Override
        public EditorState getConfig() {
            return archive != null ? archive : super.getConfig();
        }

        @Override
        @NonNull
        public String toString() {
            return String.format("LoadRequest [source %s]", source != null ? source : stream);
        }

        /**
         * The source constructor derives the archive from the source and defaults restore to true;
         * the stream constructor leaves the archive null and restore false unless set.
         */
        public static final class LoadRequestBuilder {

            private final EditorModules settings;
            private EditorState archive;
            private InputStream stream;
            private boolean restore;
            private boolean forceArchive;
            private ModuleResource source;

            public LoadRequestBuilder(@NonNull EditorModules settings, @NonNull ModuleResource source) {
                this.settings = settings;
                this.source = source;
                this.archive = new EditorState.RenderStateBuilder(settings.getAndroidContext(), settings.getRenderState().getVariant())
                        .setSource(source)
                        .build();
                this.restore = true;
            }

            public LoadRequestBuilder(@NonNull EditorModules settings, @Nullable InputStream stream) {
                this.settings = settings;
                this.stream = stream;
            }

            public LoadRequest build() {
                return new LoadRequest(this);
            }

            public LoadRequestBuilder setRestore(boolean restore) {
                this.restore = restore;
                return this;
            }

            public LoadRequestBuilder setForceArchive(boolean forceArchive) {
                this.forceArchive = forceArchive;
                return this;
            }
        }
    }

    /**
     * prepare runs on the main thread and returns the state emitted before the work; execute runs
     * on the single worker thread and returns the final state.
     */
    private interface EditorRequest {
        @WorkerThread
        EditorPresetState execute() throws PresetException, IOException;

        @MainThread
        EditorPresetState prepare();
    }
}
