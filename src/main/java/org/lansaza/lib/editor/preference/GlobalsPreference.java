/*
 * A preference row that stores the key of a global variable chosen from a dialog.
 * showGlobalsDialog reads the globals from this view's KContext, or from the root module's context
 * when setUseRootContext(true) was called and the context is a RenderModule with a root. It keeps
 * the globals whose type is in selectedTypes and shows their titles. The title list and the key
 * list are filled in step, so a tapped index maps to its key. When nothing matches, the dialog
 * shows a message instead.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.EnumSet;

import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.render.GlobalVar;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;

@SuppressLint("ViewConstructor")
public final class GlobalsPreference extends BasePreferenceView<GlobalsPreference> {

    private TextView valueView;

    /**
     * Starts empty, so until setSelectedTypes is called every global is filtered out and the
     * dialog shows the none message.
     */
    private EnumSet<GlobalType> selectedTypes = EnumSet.noneOf(GlobalType.class);

    /**
     * When true, and the context is a RenderModule with a root, globals come from the root module
     * rather than this one.
     */
    private boolean useRootContext = false;

    public GlobalsPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
    }

    public GlobalsPreference setUseRootContext(boolean value) {
        useRootContext = value;
        return this;
    }

    public GlobalsPreference setSelectedTypes(EnumSet<GlobalType> selectedTypes) {
        this.selectedTypes = selectedTypes;
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        return getStringValue();
    }

    @Override
    public void invalidate() {
        valueView.setText(getDisplayValue());
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        showGlobalsDialog();
    }

    private void showGlobalsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        KContext kcontext = getKContext();
        // Keeps the current context if it is not a RenderModule or if getRoot returns null.
        if( useRootContext && kcontext instanceof RenderModule) {
            RenderModule rootModule = ((RenderModule) kcontext).getRoot();
            if (rootModule != null) {
                kcontext = rootModule.getKContext();
            }
        }
        GlobalsContext globals = kcontext.getGlobals();
        GlobalVar[] globalsList;
        // A context without globals is treated as having an empty list.
        if (globals != null) {
            globalsList = globals.getVars();
        } else {
            globalsList = new GlobalVar[0];
        }
        ArrayList<CharSequence> list = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (GlobalVar globalVar : globalsList) {
            // Both lists grow together, so index i in list and index i in values always refer to
            // the same global.
            if(!selectedTypes.contains(globalVar.getType())) {
                continue;
            }
            list.add(globalVar.getTitle());
            values.add(globalVar.getKey());
        }
        if(list.size()>0) {
            builder.setTitle(getTitle())
                    .setItems(list.toArray(new CharSequence[list.size()]), (dialog, item) -> onGlobalChosen(values, dialog, item))
                    .show();
        } else {
            builder.setTitle(getTitle())
                    .setMessage(R.string.dialog_globals_none)
                    .setPositiveButton(android.R.string.ok,null)
                    .show();
        }
    }

    /**
     * item is the index the dialog reports. For example, item 1 stores the key of the second
     * global that passed the type filter.
     */
    private void onGlobalChosen(ArrayList values, DialogInterface dialog, int item) {
        setValue(values.get(item));
    }

}
