/*
 * Drives the editor's preview pane. It inflates the layout and, on every resume, wires up a
 * preview view, a navigation bar and an options bar. It keeps all three in step with the editor
 * preferences and the shared KContext render state. User changes arrive through the options-bar
 * and preview-view callback methods, are written to EditorPrefs, and are then pushed to the
 * preview view or the render state. The selection is kept both as a module and as its id, so it
 * can be looked up again after the view is destroyed, the preset changes or state is restored. The
 * view references are assigned in onResume and cleared in onDestroyView, so most methods check
 * them for null first.
 */
package org.lansaza.lib.editor.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import java.net.URISyntaxException;

import org.lansaza.lib.AppSettings;
import org.lansaza.lib.EditorPrefs;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorFragment;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.editor.EditorPresetState;
import org.lansaza.lib.editor.dialogs.DefaultPickerDialog;
import org.lansaza.lib.editor.dialogs.ListPickerDialog;
import org.lansaza.lib.editor.dialogs.TimePickerDialog;
import org.lansaza.lib.options.PreviewBg;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.render.FlowsContext;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.TouchEvent;
import org.lansaza.lib.render.flows.RenderFlow;
import org.lansaza.lib.extensions.IntentsKtKt;
import org.lansaza.lib.utils.DialogHelper;

public class PreviewFragment extends EditorFragment implements PreviewOptionsCallbacks, PreviewViewCallbacks {

    /**
     * Bundle key under which only the selected module's id, not the module itself, is saved and
     * restored.
     */
    private static final String ARG_MODULE_ID = "org.lansaza.args.preview.MODULE_ID";

    /**
     * These three view references stay null until onResume runs the init methods, and become null
     * again after onDestroyView.
     */
    private PreviewView previewView;
    private PreviewNavigationBar navigationBar;
    private PreviewOptionsBar optionsBar;

    /**
     * Cleared in onDestroyView, while selectedModuleId survives, so onResume can find the module
     * again by id.
     */
    private RenderModule selectedModule;

    private String selectedModuleId = null;

    /**
     * False while onResume initialises the bars, so onOptionToggled sends no actions then. After
     * that first resume it stays true, because onPause does not reset it.
     */
    private boolean callbacksEnabled = false;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Without a container no view is inflated and the fragment has no view. attachToRoot is
        // false because the fragment manager attaches the returned view itself.
        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.kw_fragment_editor_preview, container, false);
    }


    /**
     * Each navigateBack call pops one level. With 4 items and position 1 selected, steps is 4 - 1
     * - 1 = 2, so it goes back twice; selecting the last item gives 0 steps.
     */
    private void onNavigationPageSelected(View view, int position) {
        // Go back once for every navigation level above the selected one
        int steps = navigationBar.getAdapter().getItemCount() - position - 1;
        for (int i = 0; i < steps; i++) {
            getEditorActivity().navigateBack(null);
        }
    }

    private void onSnackbarEditClicked(TouchEvent event, View view) {
        launchTouchAction(event);
    }


    /**
     * Opens a picker dialog for the event's module and passes the event position plus the fixed
     * pref key "intent". Any action other than the two named ones gets the default picker.
     */
    private void launchTouchAction(@NonNull TouchEvent event) {
        EditorActivity activity = getEditorActivity();
        TouchAction touchAction = event.getAction();
        RenderModule module = event.getModule();
        // Pick the editor dialog matching the touch action
        (touchAction == TouchAction.LAUNCH_SHORTCUT ? activity.openDialog(TimePickerDialog.class, module)
                : touchAction == TouchAction.LAUNCH_ACTIVITY ? activity.openDialog(ListPickerDialog.class, module)
                : activity.openDialog(DefaultPickerDialog.class, module))
                .putInt("org.lansaza.args.editor.EVENT_INDEX", event.getPosition())
                .putString("org.lansaza.args.editor.PREF_KEY", "intent")
                .asDialog()
                .show();
    }

    private KContext getKContext() {
        return EditorModules.getKContext(getEditorActivity());
    }

    private KContext.RenderState getKContextState() {
        return getKContext().getRenderState();
    }

    /**
     * The fragment reference is captured so the listener lambda forwards page selections to
     * onNavigationPageSelected.
     */
    private void initNavigationBar() {
        final PreviewFragment fragment = this;
        navigationBar = (PreviewNavigationBar) requireView().findViewById(R.id.navigation);
        navigationBar.setPageListener(new PreviewNavigationBar
                .PageListener(getEditorActivity(), (view, position) -> fragment.onNavigationPageSelected(view, position)));
    }

    private void initOptionsBar() {
        optionsBar = requireView().findViewById(R.id.preview_options);
        optionsBar.setOptionsCallbacks(null);

        EditorPrefs prefs = getEditorConfig();
        optionsBar.setPreviewBg(prefs.getPreviewBg(), PreviewBg.values());
        optionsBar.setToggle("toggle_lock", prefs.isPreviewLock());
        optionsBar.setToggle("toggle_zoom", prefs.isPreviewAutoZoom());
        optionsBar.setToggle("toggle_hide", prefs.isPreviewHideUnselected());
        optionsBar.setToggle("toggle_circle_mask", prefs.isPreviewCircleMask());
        optionsBar.setToggle("toggle_ambient", prefs.isPreviewAmbient());
        optionsBar.setToggle("toggle_rotate", prefs.isPreviewRotate());
        optionsBar.setToggle("toggle_gyro", prefs.isPreviewGyro());
        optionsBar.setToggle("toggle_visualizer", prefs.isPreviewVisualizer());
        updateOptionsBarValues();

        optionsBar.setOptionsCallbacks(this);
    }

    private void initPreviewView() {
        previewView = requireView().findViewById(R.id.preview_image);
        previewView.setPreviewViewCallbacks(this);

        EditorPrefs prefs = getEditorConfig();
        previewView.setPreviewBg(prefs.getPreviewBg());
        previewView.setLockPreview(prefs.isPreviewLock());
        previewView.setAutoZoom(prefs.isPreviewAutoZoom());
        previewView.setHideUnselected(prefs.isPreviewHideUnselected());
        // The rotate preference drives animation disabling, which matches the toggle_rotate branch
        // of onOptionToggled.
        previewView.setDisableAnimations(prefs.isPreviewRotate());
        // Sensor and visualizer settings only exist on the animated subclass, so a plain
        // PreviewView skips them.
        if (previewView instanceof AnimatedPreviewView) {
            ((AnimatedPreviewView) previewView).setSensorsEnabled(prefs.isPreviewGyro());
            ((AnimatedPreviewView) previewView).setVisualizerEnabled(prefs.isPreviewVisualizer());
        }
    }

    /**
     * Does nothing before initOptionsBar has run or after onDestroyView. For example, a render
     * state with 0 columns and 1 x-screen is shown as 1 and 2.
     */
    private void updateOptionsBarValues() {
        if (optionsBar != null) {
            KContext.RenderState renderState = getKContextState();
            // Options bar shows one-based values
            optionsBar.setScreenInfo(
                    renderState.getColumnsValue() + 1,
                    renderState.getXScreens() + 1,
                    renderState.getRowsValue() + 1,
                    renderState.getYScreens() + 1,
                    renderState.getHalfColumns() + 1,
                    renderState.getHalfRows() + 1);
        }
    }

    /**
     * A null argument falls back to whatever findModule(null) returns. If that is also null, the
     * current selection, its id and the views are all left unchanged. Both the module and its id
     * are stored.
     */
    public void selectModule(@Nullable RenderModule module) {
        if (module == null) {
            module = getKContext().findModule(null);
        }
        if (module != null) {
            this.selectedModule = module;
            this.selectedModuleId = module.getId();
            if (previewView != null) {
                previewView.setSelection(selectedModule);
            }
            if (navigationBar != null) {
                navigationBar.setRenderModule(selectedModule);
            }
        }
    }

    /**
     * Only highlights the modules in the preview. selectedModule and the navigation bar are not
     * changed.
     */
    public void setSelectedModules(RenderModule[] modules) {
        if (previewView != null) {
            previewView.setSelection(modules);
        }
    }

    @Override
    public void onPresetChanged() {
        PreviewFragment.this.updateOptionsBarValues();
    }

    @Override
    public void onPreviewScrolled(int contextX, int contextY) {
        // The screen position is saved to app settings first, then turned into a fraction of the
        // screen count. For example, contextX 2 with 4 x-screens gives offset 0.5. A count of 0
        // gives 0 and avoids dividing by zero.
        AppSettings.getInstance(getEditorActivity()).setEditorScreen(contextX, contextY);
        KContext.RenderState state = getKContextState();
        state.updateOffsetX(state.getXScreens() > 0 ? (float) contextX / state.getXScreens() : 0f);
        state.updateOffsetY(state.getYScreens() > 0 ? (float) contextY / state.getYScreens() : 0f);
    }

    @Override
    public void onPause() {
        // The preview is detached and unhooked before super.onPause(); M1 reverses both steps.
        if (previewView != null) {
            previewView.setDetached(true);
            previewView.setPreviewViewCallbacks(null);
        }
        super.onPause();
    }

    @Override
    public void onPreviewBgChanged(@NonNull String bg) {
        // The string is stored, then read back as a PreviewBg so the comparison and the view both
        // use the stored value.
        getEditorConfig().setPreviewBg(bg);
        if (getEditorConfig().getPreviewBg() == PreviewBg.WP) {
            // SHOW_ONCE with the key "widget_realbg" lets DialogHelper suppress this warning after
            // it has been shown.
            DialogHelper.create(requireContext())
                    .setTitle(R.string.dialog_warning_title)
                    .setMessage(R.string.dialog_widget_bg_warning)
                    .setDismissMode(DialogHelper.DismissMode.SHOW_ONCE, "widget_realbg")
                    .show();
        }
        previewView.setPreviewBg(getEditorConfig().getPreviewBg());
    }

    @Override
    public void onOptionToggled(String key, boolean value, String extra) {
        if (callbacksEnabled) {
            IntentsKtKt.sendAction(getEditorActivity(), extra);
        }
        EditorPrefs prefs = getEditorConfig();
        if ("toggle_lock".equals(key)) {
            prefs.setPreviewLock(value);
            if (previewView != null) {
                previewView.setLockPreview(value);
            }
        } else if ("toggle_zoom".equals(key)) {
            prefs.setPreviewAutoZoom(value);
            if (previewView != null) {
                previewView.setAutoZoom(value);
            }
        } else if ("toggle_circle_mask".equals(key)) {
            prefs.setPreviewCircleMask(value);
            if (previewView != null) {
                previewView.setCircleMask(value);
            }
        } else if ("toggle_ambient".equals(key)) {
            prefs.setPreviewAmbient(value);
            // Ambient mode is the inverse of the interactive flag, so enabling ambient clears
            // INTERACTIVE. The visibility update then redraws with the new flag.
            EditorModules.getKContext(getEditorActivity()).getRenderState().setFlag(KContext.RenderFlag.INTERACTIVE, !value);
            if (previewView != null) {
                previewView.update(UpdateFlags.VISIBILITY_FLAGS);
            }
        } else if ("toggle_hide".equals(key)) {
            prefs.setPreviewHideUnselected(value);
            if (previewView != null) {
                previewView.setHideUnselected(value);
            }
        } else if ("toggle_rotate".equals(key)) {
            // Animation disabling is set on the shared KContext as well as on the preview view, so
            // rendering outside this view also sees it.
            EditorModules.getKContext(getEditorActivity()).setDisableAnimations(value);
            prefs.setPreviewRotate(value);
            if (previewView != null) {
                previewView.setDisableAnimations(value);
            }
        } else if ("toggle_gyro".equals(key)) {
            // The preference is saved even when the view cannot use sensors, so an animated view
            // picks it up in initPreviewView on the next resume.
            prefs.setPreviewGyro(value);
            if (previewView instanceof AnimatedPreviewView) {
                ((AnimatedPreviewView) previewView).setSensorsEnabled(value);
            }
        } else if ("toggle_visualizer".equals(key)) {
            prefs.setPreviewVisualizer(value);
            if (previewView instanceof AnimatedPreviewView) {
                ((AnimatedPreviewView) previewView).setVisualizerEnabled(value);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The order matters here. The preview view must exist before the bars, and
        // callbacksEnabled is raised only after all three init methods have run.
        callbacksEnabled = false;
        initPreviewView();
        initOptionsBar();
        initNavigationBar();
        callbacksEnabled = true;
        if (previewView != null) {
            previewView.setDetached(false);
            previewView.setPreviewViewCallbacks(this);
        }
        // Prefers the module still held in memory. After onDestroyView that reference is null, so
        // the saved id is used to look the module up again.
        selectModule(selectedModule != null ? selectedModule : getKContext().findModule(selectedModuleId));
        // Pushes an update carrying this fixed flag value through onUpdateFlags, which reaches the
        // freshly attached preview view.
        onUpdateFlags(new UpdateFlags().add(8388608L));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedModule != null) {
            outState.putString(ARG_MODULE_ID, selectedModule.getId());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // If the saved id no longer matches a module, selectModule receives null and falls back to
        // findModule(null).
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_MODULE_ID)) {
            selectedModuleId = savedInstanceState.getString(ARG_MODULE_ID);
            selectModule(getKContext().findModule(selectedModuleId));
        }
    }

    @Override
    public boolean showTouchActionSnackbar(@NonNull TouchEvent event) {
        TouchAction action = event.getAction();
        boolean hidePreviewAction = action == TouchAction.SWITCH_GLOBAL
                || action == TouchAction.TRIGGER_FLOW
                || action == TouchAction.DISABLED
                || action == TouchAction.NONE;
        if (getView() == null) {
            return hidePreviewAction;
        }
        View snack = getView().findViewById(R.id.snackbar);
        if (snack == null) {
            return hidePreviewAction;
        }

        String touchAction = event.getAction().label(requireContext());
        String touchDescription = null;
        if (action.isIntent()) {
            // A malformed intent URI leaves touchDescription null, which means no snackbar is
            // shown.
            try {
                touchDescription = event.parseIntent().getStringExtra("org.lansaza.intent.label");
            } catch (URISyntaxException ignored) {
            }
        } else if (action == TouchAction.MUSIC) {
            touchDescription = event.getMusicAction().label(requireContext());
        } else if (action == TouchAction.KUSTOM_ACTION) {
            touchDescription = event.getKustomAction().label(requireContext());
        } else if (action == TouchAction.OPEN_LINK) {
            touchDescription = event.getUrl();
        } else if (action == TouchAction.CHANGE_VOLUME) {
            touchDescription = event.getVolumeStream().label(requireContext()) + " " + event.getVolumeAction().label(requireContext());
        } else if (action == TouchAction.TRIGGER_FLOW) {
            String flowId = event.getFlowId();
            // A flow title is used only when the root module is a FlowsContext holding that flow.
            // Otherwise the raw flow id is shown instead.
            if (getKContext().findModule(null) instanceof FlowsContext) {
                RenderFlow flow = ((FlowsContext) getKContext().findModule(null)).getFlow(flowId);
                if (flow != null) {
                    touchDescription = flow.getTitle();
                }
            }
            if (touchDescription == null) {
                touchDescription = event.getFlowId();
            }
        }
        // The text reads "label: description", for example an action label followed by a URL for
        // OPEN_LINK. Only intent actions get an Edit button, which opens the picker through
        // launchTouchAction.
        if (touchDescription != null) {
            String description = String.format("%s: %s", touchAction, touchDescription);
            Snackbar snackbar = Snackbar.make(snack, description, Snackbar.LENGTH_LONG)
                    .setActionTextColor(getResources().getColor(R.color.kustom_snackbar_action));
            if (action.isIntent()) {
                snackbar.setAction(R.string.action_edit, (v) -> onSnackbarEditClicked(event, v));
            }
            snackbar.show();
        }
        return hidePreviewAction;
    }

    @Override
    public void onPreviewRefresh() {
        // The editor is invalidated before the preview redraws, so the refresh reflects the
        // current editor state.
        getEditorActivity().invalidateEditor();
        if (previewView != null) {
            previewView.refresh();
        }
    }

    @Override
    @CallSuper
    protected void onPresetStateChanged(@NonNull EditorPresetState state) {
        super.onPresetStateChanged(state);
        // The current selection is kept by id if the module still exists after the preset change.
        // Otherwise the selection falls back to findModule(null), and the screen info is
        // refreshed.
        if (getKContext().findModule(selectedModuleId) != null) {
            selectModule(getKContext().findModule(selectedModuleId));
        } else {
            selectModule(getKContext().findModule(null));
            updateOptionsBarValues();
        }
    }

    @Override
    @CallSuper
    protected void onUpdateFlags(@NonNull UpdateFlags flags) {
        super.onUpdateFlags(flags);
        if (previewView != null) {
            previewView.update(flags);
        }
    }

    @Override
    public void onPreviewPanned(int startX, int startY) {
        if (previewView != null) {
            // Subtracts one from each coordinate before showing the screen, so a pan to (1, 1)
            // shows screen (0, 0).
            previewView.showScreen(startX - 1, startY - 1);
        }
    }

    @Override
    public void onDestroyView() {
        // The views and the selected module are released here, but selectedModuleId is kept so the
        // next onResume can restore the selection.
        super.onDestroyView();
        previewView = null;
        navigationBar = null;
        optionsBar = null;
        selectedModule = null;
    }
}
