/*
 * Shows sample sources in a staggered grid and routes a pick to the parent TextEditorFragment.
 * onCreateView builds the grid and starts SamplesLoadTask, which assembles the sources in the
 * background; onPostExecute gives them to the adapter and swaps the progress view for the list. A
 * pick goes through onSampleSelected: when the needed permission is granted the page opens at
 * once, otherwise a request is made and onRequestPermissionsResult later forwards the answer to
 * the editor activity's PermissionHelper and opens the function's page.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.fathzer.soft.javaluator.d_2;
import com.fathzer.soft.javaluator.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.KLog;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorFragment;
import org.lansaza.lib.editor.expression.TextEditorFragment;
import org.lansaza.lib.parser.functions.DocumentedFunction;
import org.lansaza.lib.permission.AppPermission;
import org.lansaza.lib.utils.AppUtils;
import org.lansaza.lib.utils.PermissionUtils;
import org.lansaza.lib.utils.RequiredPluginDialog;
import org.lansaza.lib.utils.ScreenUtils;

/**
 * Editor page listing sample sources in this order: faves, BBCode when requested, one entry per
 * documented function, then one per installed app offering samples. Picking one opens it in the
 * parent text editor.
 */
public class SampleListFragment extends EditorFragment implements SampleAdapter.SampleClickListener {

    /**
     * Content providers of other installed apps must answer this action to show up as sample
     * sources.
     */
    private static final String ACTION_SAMPLES = "org.lansaza.provider.SAMPLES";
    private static final String TAG = KLog.tagFor(SampleListFragment.class);

    /**
     * These views are replaced each time a view is created, and onPostExecute acts on the latest
     * ones.
     */
    private RecyclerView recyclerView;
    private View progressView;
    private SampleAdapter adapter;

    /**
     * Creates a new instance
     *
     * @param showBBCode True if BBCode samples are to be appended to the list
     * @return a new instance of SampleListFragment
     */
    public static SampleListFragment newInstance(boolean showBBCode) {
        // The flag travels in the arguments, so it survives fragment recreation.
        SampleListFragment f = new SampleListFragment();
        Bundle args = new Bundle();
        // SamplesLoadTask reads it back under the same bbcode key.
        args.putBoolean("bbcode", showBBCode);
        f.setArguments(args);
        return f;
    }

    /**
     * Exactly one of the list and the progress view is visible after this call.
     */
    private void updateVisibility(boolean showList) {
        recyclerView.setVisibility(showList ? View.VISIBLE : View.GONE);
        progressView.setVisibility(!showList ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only values that are DocumentedFunction are considered, and a function with no
        // permission is skipped.
        Map<String, Function> functions = d_2.h();
        // grantResults[i] is taken as the answer for permissions[i].
        for (int i = 0; i < grantResults.length && i <= permissions.length; i++) {
            for (Function formula : functions.values()) {
                if (formula instanceof DocumentedFunction) {
                    DocumentedFunction documentedFunction = (DocumentedFunction) formula;
                    AppPermission permission = documentedFunction.getPermission();
                    // Example: when two functions need the same permission, only the first in map
                    // order opens its page for that result.
                    if (permission != null && permission.matchesPermission(permissions[i])) {
                        // When the parent is some other fragment nothing is forwarded, yet the
                        // break below still ends the scan for this result.
                        if (getParentFragment() instanceof TextEditorFragment) {
                            // The helper posts refresh flags only for a granted result.
                            getEditorActivity().getPermissionHelper()
                                    .handlePermissionResult(requestCode, grantResults[i], permissions[i]);
                            // A FunctionSample is built only to get the uri of the function's
                            // page.
                            Uri uri = new FunctionSample(getEditorActivity(), documentedFunction).getUri();
                            ((TextEditorFragment) getParentFragment()).showSample(uri);
                        }
                        // Only the first function whose permission matches is handled for each
                        // result. Its page opens once the helper has the result, granted or not.
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onSampleSelected(Sample sample) {
        // Only function URIs carry a permission. Faves, BBCode and plugin samples give null here.
        AppPermission permission = FormulaSample.getPermission(getEditorActivity(), sample.getUri());
        // The unread mail count needs a separate plugin. After the dialog, the permission check
        // below still runs.
        if (AppPermission.UNREAD_MAIL.equals(permission)) {
            RequiredPluginDialog.showRequiredPluginDialog(getEditorActivity());
        }
        // With a permission missing, the page is not opened here. It opens from
        // onRequestPermissionsResult once the user answers.
        if (permission != null && !permission.isAllGranted(getEditorActivity())) {
            PermissionUtils.requestPermissionFromFragmentWithId(this, permission);
            return;
        }
        if (getParentFragment() instanceof TextEditorFragment) {
            ((TextEditorFragment) getParentFragment()).showSample(sample.getUri());
        } else {
            // Outside a TextEditorFragment the pick is only logged.
            KLog.warn(TAG, "Parent fragment is not an EditorFragment");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.kw_fragment_recycler_list, container, false);
        recyclerView = view.findViewById(R.id.list);

        int screenWidth = ScreenUtils.getScreenWidthDp(getEditorActivity());
        // One column per 160dp of screen width, by integer division. For example, 400dp gives 2
        // columns and 480dp gives 3.
        int itemsNum = screenWidth / 160;
        // Columns run vertically, so the list scrolls up and down and items of different heights
        // stack within each column.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(itemsNum, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        ((ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams()).setMargins(0, 0, 0, 0);
        progressView = view.findViewById(R.id.progress);
        // The progress view stays up until SamplesLoadTask delivers the list.
        progressView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the list measured and holding its space while loading.
        recyclerView.setVisibility(View.INVISIBLE);
        // Declares that item changes never change the list's own size, so the list does not lay
        // itself out again for them.
        recyclerView.setHasFixedSize(true);

        // The adapter outlives view recreation, so it and its listener are set up only once per
        // fragment instance.
        if (adapter == null) {
            // Built with the editor activity as context; setListener sends clicks to
            // onSampleSelected.
            EditorActivity context = getEditorActivity();
            adapter = new SampleAdapter(context);
            adapter.setListener(this);
        }

        // A freshly inflated list has no adapter, so the kept adapter is attached to each new
        // view.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        // Every view creation reloads the whole list in the background.
        new SamplesLoadTask().execute();

        return view;
    }

    /**
     * Builds the sample list off the main thread. Results reach the adapter on the main thread in
     * onPostExecute.
     */
    private class SamplesLoadTask extends AsyncTask<Void, Void, Sample[]> {

        @Override
        protected Sample[] doInBackground(Void... voids) {
            ArrayList<Sample> result = new ArrayList<>();
            // Faves always come first.
            result.add(new FavesSample(getEditorActivity()));
            // The "bbcode" argument comes from newInstance and defaults to false when absent.
            if (getArguments().getBoolean("bbcode", false)) {
                result.add(new BBCodeSample(getEditorActivity()));
            }
            // Function entries follow the iteration order of the d_2.h() map values.
            for (Function formula : d_2.h().values()) {
                if (formula instanceof DocumentedFunction) {
                    result.add(new FunctionSample(getEditorActivity(), (DocumentedFunction) formula));
                }
            }
            PackageManager pm = getEditorActivity().getPackageManager();
            Intent intent = new Intent(ACTION_SAMPLES);
            List<ResolveInfo> list;
            // An exception ends the plugin scan. Entries added before it are kept, and the rest of
            // the list is still returned.
            try {
                // Lists installed content providers that answer the samples action.
                list = pm.queryIntentContentProviders(intent, 0);
                if (list != null) {
                    for (ResolveInfo resolve : list) {
                        ProviderInfo providerInfo = resolve.providerInfo;
                        // The provider authority becomes the sample URI, so providers without one
                        // are skipped.
                        if (providerInfo == null || providerInfo.authority == null) {
                            continue;
                        }
                        String packageName = providerInfo.packageName;
                        // Title and description come from string resources named app_name and
                        // samples_desc inside the other package.
                        String appName = AppUtils.getStringResource(getEditorActivity(),
                                packageName, "app_name");
                        String appSamplesDesc = AppUtils.getStringResource(getEditorActivity(),
                                packageName, "samples_desc");
                        PackageSample packageSample = new PackageSample(getEditorActivity(), appName,
                                appSamplesDesc, packageName, resolve.providerInfo.authority);
                        // Each provider found adds one entry, so an app with two such providers
                        // appears twice.
                        result.add(packageSample);
                    }
                }
            } catch (Exception ignored) {
            }
            // Sized exactly to the list, so the array holds every collected source and nothing
            // else.
            return result.toArray(new Sample[result.size()]);
        }

        @Override
        protected void onPostExecute(Sample[] samples) {
            adapter.setSamples(samples);
            // Hides the progress view and shows the list, whether or not any plugin was found.
            updateVisibility(true);
        }
    }
}
