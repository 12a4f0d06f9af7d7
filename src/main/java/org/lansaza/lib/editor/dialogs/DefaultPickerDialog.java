/*
 * Lists activities as labelled intents and stores the tapped one. onCreateView fills the intents
 * field from loadIntents and shows their labels, so list positions index that field.
 * onIntentPicked turns the intent into a URI and hands it to setValue, which runs the overridden
 * saveFormula and then closes. Subclasses change which intents are offered or what a tap does.
 */
package org.lansaza.lib.editor.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.render.RenderModule;

/**
 * Picks the app a touch action launches. The picked intent is stored as an intent: URI carrying
 * its label in the org.lansaza.intent.label extra, in the touch event given by EVENT_INDEX or else
 * in the module setting PREF_KEY.
 */
public class DefaultPickerDialog extends BaseListDialog {

    public static final String EXTRA_LABEL = "org.lansaza.intent.label";
    private static final String ARG_EVENT_INDEX = "org.lansaza.args.editor.EVENT_INDEX";

    private final List<Intent> intents = new ArrayList<>();

    /**
     * The intents offered, each with its label extra: the launcher entry of each installed app.
     */
    protected List<Intent> loadIntents(PackageManager pm) {
        return queryIntents(pm, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * One intent, with its label extra, for each activity that answers the query.
     */
    protected static List<Intent> queryIntents(PackageManager pm, Intent query) {
        List<Intent> result = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(query, 0)) {
            // Each copy keeps the query's action and categories and is made explicit with the
            // resolved package and class.
            result.add(new Intent(query)
                    .setClassName(info.activityInfo.packageName, info.activityInfo.name)
                    .putExtra(EXTRA_LABEL, String.valueOf(info.loadLabel(pm))));
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clearing first keeps positions matching labels when the view is created again.
        intents.clear();
        intents.addAll(loadIntents(inflater.getContext().getPackageManager()));
        List<String> labels = new ArrayList<>();
        for (Intent intent : intents) {
            labels.add(intent.getStringExtra(EXTRA_LABEL));
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> onIntentPicked(intents.get(position)));
        return list;
    }

    protected void onIntentPicked(Intent intent) {
        setValue(intent.toUri(Intent.URI_INTENT_SCHEME));
    }

    @Override
    protected void saveFormula(String value) {
        RenderModule module = getRenderModule();
        // With an event index argument the value goes into that touch event under the setting key;
        // flags are then posted whatever setTouchEventValue returns, and the modified flag is left
        // as it was.
        if (module != null && getArguments() != null && getArguments().containsKey(ARG_EVENT_INDEX)) {
            module.setTouchEventValue(getArguments().getInt(ARG_EVENT_INDEX), getPrefKey(), value);
            ContentUpdater.getInstance().postFlags(module.getUpdateFlags());
        } else {
            // Without a module or an event index, the base class stores the setting.
            super.saveFormula(value);
        }
    }
}
