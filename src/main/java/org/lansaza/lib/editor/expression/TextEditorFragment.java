/*
 * Hosts the formula editor dialog: an EditorView for the text, a live preview, and a child
 * container that shows either the sample list or one sample set. Each edit arrives in
 * onFormulaChanged and goes through setFormula and renderFormula, which feed the shared Expression
 * parser and, when enabled, the BBCode parser. The rendered result goes to the preview and any
 * parse error goes to the editor. Child SamplesFragment instances render their previews through
 * the same renderFormula. The options menu offers the external editors queried in onCreate, the
 * display settings dialog, saving, and saving as a favourite, and an external editor's result
 * returns through onActivityResult.
 */
package org.lansaza.lib.editor.expression;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.AppIntents;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.EditorPrefs;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.dialogs.ContextAsyncTask;
import org.lansaza.lib.editor.FormulaChangeListener;
import org.lansaza.lib.editor.dialogs.BaseListDialog;
import org.lansaza.lib.editor.expression.samples.FormulaSample;
import org.lansaza.lib.editor.expression.samples.SampleListFragment;
import org.lansaza.lib.editor.expression.samples.SamplesFragment;
import org.lansaza.lib.parser.BBCodeParser;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.parser.ExpressionContext;
import org.lansaza.lib.utils.AnalyticsTracker;
import org.lansaza.lib.utils.MenuItemBuilder;

public class TextEditorFragment extends BaseListDialog implements FormulaChangeListener, EditorView.Callbacks {

    /**
     * Used both when starting an external editor and to recognize its result in onActivityResult.
     */
    private static final int ACTIVITY_REQUEST_CODE = 768;


    public static final String ARG_BBCODE = "bbcode";
    public static final String ARG_CONSTANTS = "constants";

    private EditorView mEditorView;
    private Expression mParser;
    private TextView mPreviewView;
    /**
     * Last formula given to setFormula; starts as an empty string rather than null.
     */
    private String mFormula = "";

    /**
     * Editors found by AppIntents.queryKodeEditors in onCreate; each editor's array index is its
     * menu item id.
     */
    private ResolveInfo[] mExternalEditors;

    public TextEditorFragment() {
    }

    private boolean isBBCodeEnabled() {
        // True only when arguments exist and hold a non-empty string under ARG_BBCODE; the value
        // itself is not read further.
        return getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_BBCODE));
    }

    /**
     * Turns the dialog's selected indices into flags, stores them in EditorPrefs and applies them
     * at once to the open views.
     */
    private boolean onSettingsChosen(EditorPrefs prefs, MaterialDialog dialog, Integer[] which, CharSequence[] labels) {
        EditorOptions editorOptions = new EditorOptions(which);
        prefs.setFormulaEditorOptions(editorOptions.getFlags());
        applyOptions(editorOptions);
        return true;
    }

    /**
     * The task receives the current formula and the entered name as its two parameters; the
     * modified state is cleared as soon as the task starts, before it reports success or an error.
     */
    private void saveFavorite(MaterialDialog dialog, CharSequence input) {
        new SaveFormulaTask(getActivity(), R.string.editor_dialog_saving).execute(mFormula, input.toString());
        setModified(false);
    }

    /**
     * Either view can still be null here; onViewStateRestored calls this again with the stored options.
     */
    private void applyOptions(@NonNull EditorOptions editorOptions) {
        if (mEditorView != null) {
            mEditorView.setOptions(editorOptions);
        }
        if (mPreviewView != null) {
            mPreviewView.setTextAppearance(getEditorActivity(), editorOptions.getPreviewStyle());
        }
    }

    @Override
    public void onFormulaChanged(String formula) {
        setFormula(formula);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // External editors use ids 0 to n-1 (see onCreateOptionsMenu). The else branch below also runs for settings
        // and save, so only the range check keeps those ids from starting an editor.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            EditorPrefs prefs = EditorPrefs.getInstance(getEditorActivity());
            Integer[] indexes = prefs.getFormulaEditorOptions().getSelectedIndices();
            // The checked boxes start from the stored options; the positive button passes the
            // final selection to onSettingsChosen, which persists and applies it.
            new MaterialDialog.Builder(getEditorActivity())
                    .title(R.string.editor_settings_layer_settings)
                    .itemsCallbackMultiChoice(indexes, (dialog, which, labels) -> onSettingsChosen(prefs, dialog, which, labels))
                    .items(EditorOptions.getOptionLabels(getEditorActivity()))
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .show();
        }
        // Saves and closes the editor, then posts the render module's update flags and refreshes
        // the current preset.
        if (id == R.id.action_save) {
            saveFormula(mFormula);
            finishEditing();
            if (getActiveRenderModule() != null) {
                ContentUpdater.getInstance().postFlags(getActiveRenderModule().getUpdateFlags());
            }
            getEditorActivity().getPresetManager().refresh(getEditorActivity(), getEditorActivity().getPreset());
        }
        if (id == R.id.action_star) {
            // Input type 1 is InputType.TYPE_CLASS_TEXT; the name must be 2 to 80 characters and
            // may not be empty, and it is passed to saveFavorite.
            new MaterialDialog.Builder(getEditorActivity())
                    .title(R.string.action_fave)
                    .inputType(1)
                    .inputRange(2, 80)
                    .positiveText(R.string.action_save)
                    .input(R.string.editor_text_function_fave_name, R.string.empty, false, this::saveFavorite)
                    .show();
        } else {
            ResolveInfo[] externalEditors = mExternalEditors;
            if (externalEditors != null && id >= 0 && id < externalEditors.length) {
                Intent editor = AppIntents.createEditorIntent(externalEditors[id]);
                // The formula goes out under the "extra.KODE" key, but m1 reads the result from
                // "org.lansaza.KODE".
                editor.putExtra("org.lansaza.extra.KODE", mFormula);
                startActivityForResult(editor, ACTIVITY_REQUEST_CODE);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until onActivityCreated has found the EditorView; the append flag is passed
     * through unchanged.
     */
    public void insertCode(String code, boolean append) {
        if (mEditorView != null) {
            mEditorView.insert(code, append);
        }
    }

    /**
     * Renders through the shared parser, so each call replaces the parser's formula, update flags
     * and exception, and a caller that needs the exception must read it right after this call.
     * Update flags are merged into collector only when one is given, and BBCode markup is turned
     * into styled text only when ARG_BBCODE is set.
     */
    public CharSequence renderFormula(String formula, @Nullable UpdateFlags collector) {
        mParser.setFormula(formula);
        String expr = mParser.parse(getActiveRenderModule());
        if (collector != null) {
            collector.merge(mParser.getUpdateFlags());
        }
        if (isBBCodeEnabled()) {
            return BBCodeParser.parse(getRenderModule(), expr);
        }
        return expr;
    }

    /**
     * Needs onActivityCreated to have run, because the parser, preview and editor are used without
     * checks. The exception is read right after renderFormula, so it belongs to this formula and
     * not to a sample rendered earlier.
     */
    public void setFormula(String formula) {
        mFormula = formula;
        // Switches the preview to a software layer when the formula contains "[/bl]" and back to
        // no layer otherwise.
        mPreviewView.setLayerType(StringUtils.contains(formula, "[/bl]") ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_NONE, null);
        mPreviewView.setText(renderFormula(formula, null));
        mEditorView.setException(mParser.getException());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onActivityCreated, which sets the views and may load mFormula; the stored
        // options are applied and that formula is then inserted into the editor.
        EditorPrefs prefs = EditorPrefs.getInstance(getEditorActivity());
        applyOptions(prefs.getFormulaEditorOptions());
        if (mEditorView != null) {
            mEditorView.insert(mFormula, true);
        }
    }

    /**
     * The replacement is added to the child back stack, so onBackPressed returns to the sample
     * list; the selection is also logged with the sample's id.
     */
    public void showSample(Uri kodeUri) {
        SamplesFragment samplesFragment = SamplesFragment.newInstance(kodeUri);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.container, samplesFragment).commit();
        AnalyticsTracker.getInstance(getEditorActivity()).logFunctionSelect(FormulaSample.getSampleId(kodeUri));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The parser must exist before setFormula or any child preview renders, so it is created
        // first and switched to editor mode.
        mParser = new Expression(getRenderModule());
        mParser.setOption(ExpressionContext.EDITOR_MODE, "true");

        mPreviewView = (TextView) requireView().findViewById(R.id.preview);

        mEditorView = (EditorView) requireView().findViewById(R.id.formula_editor);
        mEditorView.setRenderModule(getActiveRenderModule());
        mEditorView.setCallbacks(this);
        mEditorView.setShowBBCode(isBBCodeEnabled());
        if (getArguments() != null) {
            mEditorView.setFormulaHint(getArguments().getString("org.lansaza.args.editor.PREF_CLASS"));
        }

        // Clear the child back stack and show the sample list
        getChildFragmentManager().popBackStack(null, 1);
        // The sample list replaces the container without a back stack entry, so it is the base
        // where onBackPressed stops.
        SampleListFragment sampleListFragment = SampleListFragment.newInstance(isBBCodeEnabled());
        getChildFragmentManager().beginTransaction().replace(R.id.container, sampleListFragment).commit();

        // Setup constants
        if (requireArguments().containsKey(ARG_CONSTANTS)) {
            // Constants are added before the first setFormula below so that the initial preview
            // can use them; each value is passed as it is stored in the bundle.
            Bundle constants = requireArguments().getBundle(ARG_CONSTANTS);
            for (String constName : constants.keySet()) {
                mParser.addConstant(constName, constants.get(constName));
            }
        }

        // A null from loadFormula leaves the preview empty and mFormula at its previous value.
        String formula = loadFormula();
        if (formula != null) {
            setFormula(formula);
        }
        mEditorView.requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Accepts only this fragment's request with RESULT_OK and a code extra; the APPEND extra,
        // false by default, is negated before it becomes insert's second argument.
        if (requestCode == ACTIVITY_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK &&
                data.hasExtra("org.lansaza.KODE")) {
            boolean appendExisting = data.getBooleanExtra("org.lansaza.extra.APPEND", false);
            mEditorView.insert(
                    data.getStringExtra("org.lansaza.KODE"),
                    !appendExisting);
        }
    }

    @Override
    protected void onUpdateFlags(@NonNull UpdateFlags flags) {
        super.onUpdateFlags(flags);
        // Re-renders only when the changed flags match those the parser collected on its most
        // recent parse; before onActivityCreated there is no parser and nothing happens.
        if (mParser != null && mParser.getUpdateFlags().matchesAny(flags)) {
            setFormula(mFormula);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Queried here so onCreateOptionsMenu can list the editors as menu items.
        mExternalEditors = AppIntents.queryKodeEditors(getEditorActivity().getPackageManager());
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onBackPressed() {
        // An open sample set is a back stack entry, so popping it returns to the sample list and
        // consumes the back press; false lets the caller handle it.
        if (getChildFragmentManager().getBackStackEntryCount() != 0) {
            getChildFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItemBuilder builder = new MenuItemBuilder(getEditorActivity(), menu);
        // Editors are added first, each id being its array index, and the settings, favourite and
        // save items follow.
        if (mExternalEditors != null && mExternalEditors.length > 0) {
            PackageManager packageManager = getEditorActivity().getPackageManager();
            for (int i = 0; i < mExternalEditors.length; i++) {
                ResolveInfo editor = mExternalEditors[i];
                Drawable icon = editor.loadIcon(packageManager);
                builder.addDrawableItem(i, editor.loadLabel(packageManager), icon);
            }
        }
        builder.addIconItem(R.id.action_settings, R.string.editor_settings_layer_settings, CommunityMaterial.Icon.cmd_settings);
        builder.addIconItem(R.id.action_star, R.string.action_star, CommunityMaterial.Icon.cmd_star);
        builder.addIconItem(R.id.action_save, R.string.action_save, CommunityMaterial.Icon.cmd_check);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without a container nothing is inflated and null is returned.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.kw_dialog_text_editor, container, false);
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveFormulaTask extends ContextAsyncTask<String, Void, Throwable> {

        SaveFormulaTask(Context context, int message) {
            super(context, message);
        }

        @Override
        protected Throwable doInBackground(String... strings) {
            try {
                FormulaSample.addFave(getContext(), strings[0], strings[1]);
            } catch (IOException e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Throwable throwable) {
            super.onPostExecute(throwable);
            if (throwable != null) {
                KAppUtils.showErrorToast(getContext(), throwable);
            }
        }
    }

}
