/*
 * Hosts the preset editor. It binds the shared editor context to the space the intent names, asks
 * the preset manager to reload, and shows the root layer's settings once a preset is loaded,
 * either at once or when the manager reports PRESET_LOADED. Screens are fragments in one
 * container, described by ActionBuilder objects that this activity creates; showScreen stacks,
 * overlays or replaces them, and navigateBack pops them or finishes. Saving runs from the menu,
 * from the leave dialog, and as an auto-save on pause. Value pickers run as separate activities,
 * and a pending record from openEditor writes their result back into the module.
 */
package org.lansaza.lib.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import org.lansaza.app.KActivity;
import org.lansaza.config.EnvConfig;
import org.lansaza.lib.AppIntents;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.editor.core.widget.PresetEditorSettingsDialog;
import org.lansaza.lib.editor.validate.BackgroundLocationValidator;
import org.lansaza.lib.editor.validate.FitnessValidator;
import org.lansaza.lib.editor.validate.IconTitleData;
import org.lansaza.lib.editor.validate.IconTitleItem;
import org.lansaza.lib.editor.validate.LocationValidator;
import org.lansaza.lib.editor.validate.NotificationAccessValidator;
import org.lansaza.lib.EditorPrefs;
import org.lansaza.lib.KLog;
import org.lansaza.lib.R;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.spec.model.ModulePrefContext;

/**
 * The preset editor: opened with the action org.lansaza.PRESET_EDITOR, it loads the preset of
 * the edited space through {@link EditorPresetManager} and shows the editor screens that the
 * fragments ask for through {@link ActionBuilder}, starting with the root layer's settings.
 */
public class EditorActivity extends KActivity {

    private static final String TAG = KLog.tagFor(EditorActivity.class);
    /**
     * These request codes let onActivityResult tell a picker opened by openEditor apart from the
     * preset loader.
     */
    private static final int REQUEST_EDITOR = 1;
    private static final int REQUEST_LOAD_PRESET = 2;

    private EditorPrefs editorConfig;
    /**
     * This subscription is disposed in onDestroy so that no state reaches the activity after it is
     * destroyed.
     */
    private Disposable stateDisposable;
    /**
     * It starts empty rather than null, which is what lets getSelectedModules be marked NonNull.
     */
    private RenderModule[] selectedModules = new RenderModule[0];
    /**
     * Set while a picker opened by openEditor is open, and cleared once its result arrives,
     * whatever that result is.
     */
    @Nullable
    private PendingEditor pendingEditor;
    /**
     * The root layer whose settings the container shows. showRoot compares it by identity to tell
     * a new preset's root from the one already shown.
     */
    @Nullable
    private RenderModule shownRoot;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kw_activity_editor);
        editorConfig = EditorPrefs.getInstance(this);
        // The space is set before anything reads the render or editor state, since setSpace
        // rebuilds the editor state when the notification id changes.
        EditorModules.getInstance(this).setSpace(EnvConfig.fromIntent(getIntent()));
        EditorPresetManager manager = EditorPresetManager.getInstance(this);
        // The state of an earlier load (maybe of another space) is skipped: a preset loaded for
        // this space is shown below, and a load queued now reports its own state
        stateDisposable = manager.observeState()
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPresetStateChanged, e -> KLog.warn(TAG, "Editor state error", e));
        manager.reload(false);
        // A preset that is already loaded is shown at once. If a PRESET_LOADED state later arrives
        // for the same root, showRoot finds it already shown and does nothing.
        if (manager.isLoaded()) {
            showRoot();
        }
    }

    /**
     * Leaving the foreground with changes not saved writes a restore point (an auto-save), which
     * the editor loads at its next start when it is newer than the stored preset.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Skipped while finishing, for example after the leave dialog in onBackPressed has already
        // saved or discarded the changes.
        if (!isFinishing() && getPreset() != null && getPresetManager().needsSave()) {
            getPresetManager().save(true, false, false, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before super, so no state is delivered during teardown.
        if (stateDisposable != null && !stateDisposable.isDisposed()) {
            stateDisposable.dispose();
        }
        super.onDestroy();
    }

    /**
     * Only loaded, saved and error states act. READY, LOADING, SAVING, BG_SAVING and
     * PRESET_AUTO_SAVED fall to default and change nothing, so an auto-save shows no message.
     */
    private void onPresetStateChanged(@NonNull EditorPresetState state) {
        switch (state.getState()) {
            case PRESET_LOADED:
                showRoot();
                break;
            case PRESET_SAVED:
                showSnackBar(null, R.string.editor_preset_saved, null);
                break;
            case ERROR:
                showSnackBar(null, R.string.editor_preset_error, state.getError());
                break;
            default:
                break;
        }
    }

    /**
     * The settings of the root layer: its sections' pages, the first (its modules) in front. A
     * later load of the same preset keeps the screens the user opened; another preset's root
     * replaces them.
     */
    private void showRoot() {
        RenderModule root = EditorModules.getInstance(this).getModule(null);
        FragmentManager fm = getSupportFragmentManager();
        if (shownRoot == null && fm.findFragmentById(R.id.editor_container) != null) {
            // the screens came back with the activity
            shownRoot = root;
        }
        // A null root means nothing is loaded yet. The same root means the load kept the same
        // objects, so the stacked screens stay. Loading another preset yields a new root object,
        // which passes this check and clears the stack below.
        if (root == null || root == shownRoot) {
            return;
        }
        shownRoot = root;
        // Every stacked screen is popped first, since those screens were opened for the old root.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment = new ModulePrefsFragment();
        fragment.setArguments(createActionBuilder(ModulePrefsFragment.class, root).getArgs());
        // This uses replace with no back-stack entry, so a back press on this first screen reaches
        // the leave check in onBackPressed with an empty stack.
        fm.beginTransaction().replace(R.id.editor_container, fragment).commit();
    }

    /**
     * The root layer's modules, in front.
     */
    public void showLayers() {
        // Unlike showRoot, this clears no back stack and leaves shownRoot untouched.
        createActionBuilder(ModulePrefsFragment.class, EditorModules.getInstance(this).getModule(null)).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are built in code, and onOptionsItemSelected matches them by these resource
        // ids.
        menu.add(Menu.NONE, R.id.action_preset_save, Menu.NONE, R.string.action_save);
        menu.add(Menu.NONE, R.id.action_editor_menu, Menu.NONE, R.string.editor_menu);
        menu.add(Menu.NONE, R.id.action_restore, Menu.NONE, R.string.editor_restore);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_preset_save) {
            EditorPresetManager.getInstance(this).save(false, true, true, null);
            // checkRequirements reads the preset in memory through getPreset, not the stored file.
            checkRequirements();
            return true;
        }
        if (item.getItemId() == R.id.action_restore) {
            // The restore points of the space, newest first
            new AlertDialog.Builder(this)
                    .setTitle(R.string.editor_restore)
                    .setItems(PresetBackups.getRestoreLabels(this, EditorModules.getInstance(this).getRenderState()),
                            (dialog, which) -> getPresetManager().loadAutoSave(which))
                    .show();
            return true;
        }
        if (item.getItemId() == R.id.action_editor_menu) {
            new PresetEditorSettingsDialog(this, this::onEditorMenuAction).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What the saved preset needs from the device and doesn't have yet (location, the fitness
     * client, notification access) is listed; a tap asks for it.
     */
    private void checkRequirements() {
        Preset preset = getPreset();
        if (preset == null) {
            return;
        }
        FastItemAdapter<IconTitleItem> items = new FastItemAdapter<>();
        // Only the needs the preset has and the device hasn't granted become rows. Each validator
        // serves as both the row's data and the object that requests its access.
        for (IconTitleData validator : new IconTitleData[]{new LocationValidator(this), new BackgroundLocationValidator(this),
                new FitnessValidator(this), new NotificationAccessValidator(this)}) {
            if (validator.isNeededFor(this, preset, true) && !validator.isGranted(this)) {
                items.add(new IconTitleItem(validator));
            }
        }
        // When nothing is missing, no dialog is shown at all.
        if (items.getAdapterItemCount() == 0) {
            return;
        }
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(items);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.editor_requirements)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // The listener is set after show() because the lambda needs the dialog it closes. A tap
        // requests that one access and then dismisses the list.
        items.withOnClickListener((view, adapter, item, position) -> {
            item.getData().requestAccess(this);
            dialog.dismiss();
            return true;
        });
    }

    /**
     * An entry of the editor's global menu; true closes the menu.
     */
    private boolean onEditorMenuAction(int id) {
        if (id == R.id.action_lock_editor) {
            // A toggle: each tap flips the stored preview lock.
            editorConfig.setPreviewLock(!editorConfig.isPreviewLock());
        } else if (id == R.id.action_load_preset) {
            // The loader receives the current space's variant. Its pick comes back in
            // onActivityResult under REQUEST_LOAD_PRESET.
            AppIntents.startPresetLoaderForActivity(this,
                    EditorModules.getInstance(this).getRenderState().getVariant().variant(), REQUEST_LOAD_PRESET);
        } else if (id == R.id.action_settings) {
            startActivity(new Intent("org.lansaza.APP_SETTINGS").setPackage(getPackageName()));
        }
        // Every id, known or not, closes the menu.
        return true;
    }

    /**
     * The screen shown may take the back press first (a search to close, a sub-page to leave).
     */
    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.editor_container);
        if (current instanceof EditorDialogHost && ((EditorDialogHost) current).onBackPressed()) {
            return;
        }
        // Leaving the editor with changes not saved asks first
        EditorPresetManager manager = getPresetManager();
        // This only applies on the first screen, with an empty back stack, because a deeper back
        // press just pops a screen and loses nothing.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && getPreset() != null && manager.needsSave()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.editor_leave_title)
                    .setPositiveButton(R.string.action_save, (dialog, which) -> {
                        manager.save(false, true, true, null);
                        finish();
                    })
                    .setNegativeButton(R.string.editor_leave_discard, (dialog, which) -> {
                        // Discarding also drops the restore points, so the next start doesn't load
                        // the unsaved changes back.
                        manager.clearAutoSaves();
                        finish();
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        super.onBackPressed();
    }

    public EditorPrefs getEditorConfig() {
        return editorConfig;
    }

    public PermissionHelper getPermissionHelper() {
        // Each call returns a new helper; the activity keeps none.
        return new PermissionHelper(this);
    }

    public EditorPresetManager getPresetManager() {
        return EditorPresetManager.getInstance(this);
    }

    @Nullable
    public Preset getPreset() {
        return EditorModules.getInstance(this).getPreset();
    }

    /**
     * request, buildFragment and fragmentBuilder return exactly this builder, and openDialog adds
     * asDialog to it. A null module is passed on to withModule as null.
     */
    public ActionBuilder createActionBuilder(@NonNull Class<? extends Fragment> screenClass, @Nullable RenderModule module) {
        return new ActionBuilder(this, screenClass).withModule(module);
    }

    public ActionBuilder request(@NonNull Class<? extends Fragment> screenClass, @Nullable RenderModule module) {
        return createActionBuilder(screenClass, module);
    }

    public ActionBuilder openDialog(@NonNull Class<? extends Fragment> screenClass, @Nullable RenderModule module) {
        return createActionBuilder(screenClass, module).asDialog();
    }

    public ActionBuilder buildFragment(@NonNull Class<? extends Fragment> screenClass, @Nullable RenderModule module) {
        return createActionBuilder(screenClass, module);
    }

    public ActionBuilder fragmentBuilder(@NonNull Class<? extends Fragment> screenClass, @Nullable RenderModule module) {
        return createActionBuilder(screenClass, module);
    }

    /**
     * Shows the screen an action names: on top of the current one (which back brings again), over
     * it when modal, or in its place with {@link ActionBuilder#FLAG_REPLACE}.
     */
    void showScreen(@NonNull ActionBuilder action) {
        FragmentManager fm = getSupportFragmentManager();
        // FLAG_REPLACE pops the top screen first, so the new screen takes its place in the stack
        // and back skips the replaced one. With an empty stack nothing is popped, so back brings
        // the first screen again.
        if (action.hasFlag(ActionBuilder.FLAG_REPLACE) && fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        }
        // The screen is built through the manager's FragmentFactory, the same way the framework
        // builds fragments when it recreates them.
        Fragment fragment = fm.getFragmentFactory().instantiate(getClassLoader(), action.getScreenClass().getName());
        fragment.setArguments(action.getArgs());
        FragmentTransaction transaction = fm.beginTransaction();
        // A modal screen is added over the current one, which stays in the container underneath;
        // otherwise the current screen is replaced.
        if (action.isModal()) {
            transaction.add(R.id.editor_container, fragment);
        } else {
            transaction.replace(R.id.editor_container, fragment);
        }
        // The first screen in an empty container gets no back-stack entry, so a back press on it
        // reaches the leave check in onBackPressed instead of emptying the container.
        if (fm.findFragmentById(R.id.editor_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Back to the previous screen, or out of the editor from the first one.
     */
    public void navigateBack(@Nullable String name) {
        FragmentManager fm = getSupportFragmentManager();
        // With a name, entries pop down to the entry with that name, which stays because the flags
        // are 0. A null name pops just the top entry.
        if (fm.getBackStackEntryCount() > 0) {
            // At once: a screen that closes again finds itself closed (its activity gone)
            fm.popBackStackImmediate(name, 0);
        } else {
            finish();
        }
    }

    public void setSelectedModules(@NonNull RenderModule[] modules) {
        // The array is kept as given, not copied. invalidateEditor only rebuilds the options menu.
        selectedModules = modules;
        invalidateEditor();
    }

    @NonNull
    public RenderModule[] getSelectedModules() {
        return selectedModules;
    }

    public void invalidateEditor() {
        invalidateOptionsMenu();
    }

    /**
     * Opens the picker named by target for one setting of the module; the value it sends back
     * (org.lansaza.extra.VALUE_PICKER_RESULT) is stored in the setting and the preference shows it.
     */
    public void openEditor(@NonNull View preference, @NonNull RenderModule module, @NonNull String key,
                           @NonNull ModulePrefContext prefContext, @NonNull String target, @Nullable Bundle innerData) {
        // target is an intent action limited to this app's package. The picker receives the module
        // id, the setting key and the context name, and innerData's extras are added on top,
        // replacing any extras with the same keys.
        Intent intent = new Intent(target)
                .setPackage(getPackageName())
                .putExtra("org.lansaza.extra.MODULE_ID", module.getId())
                .putExtra("org.lansaza.extra.PREF_KEY", key)
                .putExtra("org.lansaza.extra.PREF_CONTEXT", prefContext.name());
        if (innerData != null) {
            intent.putExtras(innerData);
        }
        // Only one pending record is kept, so a later openEditor call replaces it.
        pendingEditor = new PendingEditor(preference, module, key);
        startActivityForResult(intent, REQUEST_EDITOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The loader's pick replaces the edited preset; Save stores it in the space
        if (requestCode == REQUEST_LOAD_PRESET && resultCode == RESULT_OK && data != null
                && ModuleResource.isValid(data.getStringExtra("kustom.extra.PRESET_URI"))) {
            getPresetManager().loadFromSource(new ModuleResource.Builder(data.getStringExtra("kustom.extra.PRESET_URI")).build(), true);
        }
        // The record is cleared on every result, cancelled or not. Only an OK result that carries
        // the value extra changes the module, and invalidate redraws the preference view to show
        // the new value.
        if (requestCode == REQUEST_EDITOR && pendingEditor != null) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra("org.lansaza.extra.VALUE_PICKER_RESULT")) {
                pendingEditor.module.setValue(pendingEditor.key, data.getStringExtra("org.lansaza.extra.VALUE_PICKER_RESULT"));
                pendingEditor.preference.invalidate();
            }
            pendingEditor = null;
        }
    }

    /**
     * Holds what openEditor needs again when the result arrives: the view to redraw, and the
     * module and key to write.
     */
    private static class PendingEditor {
        final View preference;
        final RenderModule module;
        final String key;

        PendingEditor(View preference, RenderModule module, String key) {
            this.preference = preference;
            this.module = module;
            this.key = key;
        }
    }
}
