/*
 * Shows the samples for the URI given to newInstance, loading them with LoadSamplesTask each time
 * the view is created and switching from a progress view to the list or to an empty hint. Each
 * preview is rendered through the parent's renderFormula, which records that render's update flags
 * in variableCollector. onUpdateFlags redraws the list only when a change matches those flags.
 * Toggling a favourite inserts the sample's code into the parent editor, and a changed sample set
 * is written back by SaveSampleTask.
 */
package org.lansaza.lib.editor.expression.samples;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.dialogs.ContextAsyncTask;
import org.lansaza.lib.editor.EditorFragment;
import org.lansaza.lib.editor.expression.TextEditorFragment;

/**
 * Lists the samples for one URI, loaded in the background. Previews are rendered through the
 * TextEditorFragment returned by getParentFragment().
 */
public class SamplesFragment extends EditorFragment implements FormulaAdapter.FormulaAdapterListener {

    private static final String LOG_TAG = KLog.tagFor(SamplesFragment.class);
    private TextView emptyView;
    private FormulaAdapter adapter;
    private RecyclerView recyclerView;
    private View progressView;
    /**
     * Union of the update flags from every preview rendered since the last load started;
     * LoadSamplesTask clears it in onPreExecute, so flags from an earlier set do not trigger
     * redraws.
     */
    private final UpdateFlags variableCollector = new UpdateFlags();

    public SamplesFragment() {
    }

    public static SamplesFragment newInstance(Uri uri) {
        SamplesFragment fragment = new SamplesFragment();
        Bundle args = new Bundle();
        // The URI is stored as a string and parsed back by getSampleUri.
        args.putString("uri", uri.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onFaveChanged(FormulaSample sample, boolean enabled) {
        // Code can be inserted only when getParentFragment() is a TextEditorFragment; otherwise a warning is
        // logged and nothing happens.
        if (getParentFragment() instanceof TextEditorFragment) {
            TextEditorFragment parent = (TextEditorFragment) getParentFragment();
            parent.insertCode(sample.getExpression(), enabled);
        } else {
            KLog.warn(LOG_TAG, "Parent fragment is not an EditorFragment");
        }
    }

    @Override
    public void onSamplesChanged(Uri uri, FormulaSample[] samples) {
        // The samples array becomes the single varargs element, so doInBackground finds it at
        // params[0].
        new SaveSampleTask(getEditorActivity(), R.string.editor_dialog_saving, uri).execute(samples);
    }

    /**
     * Returns an empty string when the parent is not a TextEditorFragment, so previews stay blank
     * instead of failing.
     */
    @Override
    public CharSequence getParsedFormat(String formula) {
        if (getParentFragment() instanceof TextEditorFragment) {
            TextEditorFragment parent = (TextEditorFragment) getParentFragment();
            return parent.renderFormula(formula, variableCollector);
        } else {
            return "";
        }
    }

    @Override
    protected void onUpdateFlags(@NonNull UpdateFlags flags) {
        super.onUpdateFlags(flags);
        // The adapter check covers calls that arrive before onCreateView; a match rebinds every
        // row.
        if (adapter != null &&
                variableCollector.matchesAny(flags)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   @Nullable ViewGroup container,
                   Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.kw_fragment_recycler_list, container, false);

        // Set the list
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        LinearLayoutManager layoutMan = new LinearLayoutManager(getEditorActivity());
        layoutMan.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutMan);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        lp.setMargins(0, 0, 0, 0);

        // Set the empty view
        emptyView = (TextView) view.findViewById(R.id.text);
        // Set loading view
        progressView = view.findViewById(R.id.progress);
        // The list starts INVISIBLE rather than GONE; onPreExecute then hides it fully until
        // samples arrive.
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        recyclerView.setHasFixedSize(true);
        // The adapter is kept when the same fragment's view is recreated, and each new
        // RecyclerView gets it attached once.
        if (adapter == null) {
            adapter = new FormulaAdapter(getEditorActivity(), getSampleUri());
            adapter.setListener(this);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // A load starts on every view creation, so returning to this fragment reloads the samples
        // from the URI.
        new LoadSamplesTask().execute();

        return view;
    }

    public Uri getSampleUri() {
        String uri = requireArguments().getString("uri");
        // Null only when the argument is missing; newInstance always sets it.
        return uri != null ? Uri.parse(uri) : null;
    }


    @SuppressLint("StaticFieldLeak")
    private class LoadSamplesTask extends AsyncTask<Void, Void, FormulaSample[]> {

        @Override
        protected FormulaSample[] doInBackground(Void... voids) {
            return FormulaSample.loadSamples(getEditorActivity(), getSampleUri());
        }

        @Override
        protected void onPostExecute(FormulaSample[] samples) {
            progressView.setVisibility(View.GONE);
            // Expects loadSamples to return an array, not null; an empty array shows the
            // URI-specific hint, and the list stays hidden.
            if (samples.length > 0) {
                adapter.setSamples(samples);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(FormulaSample.getEmptyHint(getEditorActivity(), getSampleUri()));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            variableCollector.clear();
            progressView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; the URI is captured at construction, and
     * an IOException from saveFaves is returned and shown as a toast.
     */
    private static class SaveSampleTask extends ContextAsyncTask<FormulaSample[], Void, Throwable> {

        private final Uri uri;

        public SaveSampleTask(Context context, int messageId, Uri uri) {
            super(context, messageId);
            this.uri = uri;
        }

        @Override
        protected Throwable doInBackground(FormulaSample[]... params) {
            try {
                FormulaSample.saveFaves(getContext(), uri, params[0]);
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
