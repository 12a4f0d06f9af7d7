/*
 * Lets the user look up a place by name, pick a time zone and return the chosen location as JSON,
 * or choose automatic location instead. LocationSearchBuilder inflates the layout and fills the
 * time zone spinner, and build() then wires the search field and the MaterialDialog. The positive
 * button has two modes, held in its R.id.search tag. With no tag, a press starts a
 * LocationSearchTask. Once the task stores a result in the tag, the same button saves that result.
 * Editing the query clears the tag again, so the next press searches afresh.
 */
package org.lansaza.lib.editor.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.lansaza.lib.R;
import org.lansaza.lib.appsettings.utils.PlaceFinder;
import org.lansaza.lib.options.LocationOption;

/**
 * Registered as the query field's TextWatcher so that afterTextChanged can reset the search state
 * on every edit.
 */
public class LocationSearchDialog implements MaterialDialog.SingleButtonCallback, TextWatcher {
    private final View rootView;
    private final MaterialDialog dialog;
    private final Context context;
    /**
     * Sorted time zone IDs that also back the spinner adapter, so an index in this list is a
     * spinner position; applyResult relies on this.
     */
    private final ArrayList<String> timezones;
    private final LocationSearchCallback listener;

    private LocationSearchDialog(LocationSearchBuilder builder) {
        this.listener = builder.getListener();
        this.context = builder.getContext();
        this.rootView = builder.getRootView();
        this.timezones = builder.getTimezones();

        // Watching the query here is what returns the positive button to search mode whenever the
        // text changes.
        EditText queryText = ((EditText) builder.getRootView().findViewById(R.id.search));
        queryText.addTextChangedListener(this);

        // autoDismiss(false) keeps the dialog open when the positive press only starts a search;
        // each onClick branch that should close it calls dismiss() itself.
        MaterialDialog.Builder mdBuilder = new MaterialDialog.Builder(builder.getContext())
                .title(R.string.intro_location_manual)
                .customView(builder.getRootView(), false)
                .negativeText(android.R.string.cancel)
                .positiveText(R.string.action_search)
                .onAny(this)
                .autoDismiss(false);

        // The neutral button is offered only when the builder enabled automatic location; its
        // click reaches onAutomaticSelected.
        if (builder.isAutomaticLocation()) {
            mdBuilder.neutralText(R.string.settings_location_automatic);
        }

        this.dialog = mdBuilder.build();
    }

    @Override
    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction action) {
        if (DialogAction.POSITIVE.equals(action)) {
            // A non-null tag means the last search found a place and the button now reads save;
            // the tag holds that place as JSON.
            String query = (String) materialDialog.getActionButton(DialogAction.POSITIVE).getTag(R.id.search);
            if (query != null) {
                LocationOption location = LocationOption.parse(query);
                // The spinner choice replaces the time zone that came with the result, so the user
                // can override the zone that applyResult preselected.
                String tz = ((Spinner) rootView.findViewById(R.id.timezone)).getSelectedItem().toString();
                location.set(location.getName(), location.getLatitude(), location.getLongitude(), tz);
                Gson gson = new GsonBuilder().create();
                if (listener != null) {
                    listener.onLocationSelected(gson.toJson(location));
                }
                materialDialog.dismiss();
            } else {
                // With no stored result the press starts a new background search; the task reads
                // the query itself in onPreExecute.
                new LocationSearchTask(context, materialDialog, timezones).execute(new Void[0]);
            }
        } else if (DialogAction.NEUTRAL.equals(action)) {
            if (listener != null) {
                listener.onAutomaticSelected();
            }
            materialDialog.dismiss();
        } else {
            // Cancel closes the dialog without notifying the listener.
            materialDialog.dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        dialog.setActionButton(DialogAction.POSITIVE, R.string.action_search);
        dialog.getActionButton(DialogAction.POSITIVE).setTag(R.id.search, null);
        dialog.findViewById(R.id.result).setVisibility(View.GONE);
        // Search needs at least three characters: "Rom" enables the button, "Ro" disables it.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(editable.length() > 2);
    }

    public void show() {
        dialog.show();
    }

    public interface LocationSearchCallback {
        void onLocationSelected(String data);
        void onAutomaticSelected();
    }

    /**
     * Runs one place lookup off the UI thread. onPreExecute locks the field and button and
     * captures the query. doInBackground returns the first match as JSON or null. applyResult
     * unlocks the controls and shows either the match or an error.
     */
    private static class LocationSearchTask extends AsyncTask<Void, Void, String> {

        private MaterialDialog dialog;
        private final ArrayList<String> timezones;
        private ViewGroup parentView;
        private Context context;
        private String query;

        private LocationSearchTask(Context context, MaterialDialog dialog, ArrayList<String> timezones) {
            this.dialog = dialog;
            this.parentView = (ViewGroup) dialog.getCustomView();
            this.context = context;
            this.timezones = timezones;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The list must be sorted for the binarySearch in applyResult.
            Collections.sort(timezones);
            try {
                List<LocationOption> found = PlaceFinder.INSTANCE.findPlaces(context, query);
                // Only the first match is kept; an empty list or any exception yields null, which
                // applyResult shows as not found.
                return found.isEmpty() ? null : new Gson().toJson(found.get(0));
            } catch (Exception e) {
                return null;
            }
        }

        private void applyResult(String result) {
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
            // Storing the result as the tag switches onClick into save mode; a null result leaves
            // it in search mode.
            dialog.getActionButton(DialogAction.POSITIVE).setTag(R.id.search, result);
            parentView.findViewById(R.id.search).setEnabled(true);
            parentView.findViewById(R.id.progress).setVisibility(View.GONE);
            LocationOption location = LocationOption.parse(result);
            // The failure path resets the label to search, hides the result panel and marks the
            // query field with an error.
            if (result == null || location == null || location.isEmpty()) {
                dialog.setActionButton(DialogAction.POSITIVE, R.string.action_search);
                parentView.findViewById(R.id.result).setVisibility(View.GONE);
                ((EditText)parentView.findViewById(R.id.search)).setError("Not found");
            } else {
                dialog.setActionButton(DialogAction.POSITIVE, R.string.action_save);
                // The result text shows the name, then latitude and longitude, on separate lines,
                // e.g. "Paris\nLat: 48.85\nLon: 2.35".
                parentView.findViewById(R.id.result).setVisibility(View.VISIBLE);
                ((TextView)parentView.findViewById(R.id.result_text)).setText(String.format("%s\nLat: %s\nLon: %s", location.getName(), location.getLatitude(), location.getLongitude()));
                if (location.getTimezone() != null) {
                    // binarySearch returns a negative index when the zone is not in the list; the
                    // spinner then keeps its current selection.
                    int pos = Collections.binarySearch(timezones, location.getTimezone());
                    if (pos >= 0) {
                        ((Spinner)parentView.findViewById(R.id.timezone)).setSelection(pos);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            applyResult(result);
        }

        @Override
        protected void onCancelled() {
            // A cancelled search is treated like a failed one, so the field and button are
            // unlocked again.
            applyResult(null);
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
            dialog.getActionButton(DialogAction.POSITIVE).setTag(R.id.search, null);
            parentView.findViewById(R.id.search).setEnabled(false);
            parentView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            // The query is read here, on the UI thread, because doInBackground does not touch
            // views.
            query = ((EditText)parentView.findViewById(R.id.search)).getEditableText().toString();
        }
    }

    /**
     * Collects options before the dialog exists. The layout is inflated in the constructor, so
     * setters such as setTimezoneResultVisible can change its views before build().
     */
    public static class LocationSearchBuilder {
        private final Context context;
        private LocationSearchCallback listener = null;
        private boolean automaticLocation = false;
        private final View rootView;

        private final ArrayList<String> timezones;

        @SuppressLint("InflateParams")
        public LocationSearchBuilder(@NonNull Context context) {
            this.context = context;
            // Inflated without a parent because MaterialDialog attaches it as the custom view.
            this.rootView = LayoutInflater.from(context).inflate(R.layout.kw_dialog_select_location, null);
            // The Joda IDs are sorted once here, which gives both the spinner order and the order
            // binarySearch needs.
            this.timezones = new ArrayList<>(DateTimeZone.getAvailableIDs());
            Collections.sort(timezones);
            ((Spinner)rootView.findViewById(R.id.timezone)).setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_item, timezones));
        }

        private Context getContext() {
            return this.context;
        }

        public LocationSearchDialog build() {
            return new LocationSearchDialog(this);
        }

        public LocationSearchBuilder setListener(LocationSearchCallback listener) {
            this.listener = listener;
            return this;
        }

        private LocationSearchCallback getListener() {
            return listener;
        }

        public LocationSearchBuilder setAutomaticLocation(boolean automaticLocation) {
            this.automaticLocation = automaticLocation;
            return this;
        }

        private boolean isAutomaticLocation() {
            return automaticLocation;
        }

        private View getRootView() {
            return rootView;
        }

        private ArrayList getTimezones() {
            return timezones;
        }

        /**
         * Shows or hides the R.id.result_tz view inside the result panel.
         */
        public LocationSearchBuilder setTimezoneResultVisible(boolean visible) {
            rootView.findViewById(R.id.result_tz).setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }
    }
}
