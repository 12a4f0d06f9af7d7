/*
 * Shows the available icon fonts as a grid and, when one is tapped, sets the dialog value to the
 * module resource URI of that font. onCreateView builds the grid and starts LoadIconSetsTask,
 * which fills iconSets and fontSetMap in the background. Its onPostExecute passes the same list to
 * the IconSetAdapter and swaps the progress view for the grid. Taps come back through
 * onIconSetClick, which finds the resource by the font's name.
 */
package org.lansaza.lib.editor.dialogs;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedList;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.EditorState;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.utils.ScreenUtils;

public class FontIconListDialog extends BaseListDialog implements IconSetAdapter.OnIconSetClickListener {

    private static final String TAG = KLog.tagFor(FontIconListDialog.class);
    /**
     * Maps each loaded font's name to the resource it came from; when two fonts share a name, the
     * one added last wins.
     */
    private final HashMap<String, ModuleResource> fontSetMap = new HashMap<>();
    /**
     * Handed to the adapter by reference, so it is only rebuilt in doInBackground and shown after
     * onPostExecute.
     */
    private final LinkedList<IconFont> iconSets = new LinkedList<>();
    private RecyclerView recyclerView;
    private View progressView;
    private IconSetAdapter adapter;

    private void applyContentVisibility(boolean isVisible) {
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        progressView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    @Nullable
    @Override
    protected String getHelpUrl() {
        return "https://docs.example/help/fonticons";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kw_fragment_recycler_list, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // At least two columns, otherwise one per 240dp of width: 600dp gives 2 columns, 1080dp
        // gives 4.
        LinearLayoutManager layoutManager = new GridLayoutManager(getEditorActivity(), Math.max(2, ScreenUtils.getScreenWidthDp(requireActivity()) / 240));
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);
        recyclerView.setHasFixedSize(true);

        // The adapter outlives the view, so a recreated view reuses it, while the task reloads the
        // sets every time.
        if (adapter == null) {
            adapter = new IconSetAdapter();
            adapter.setListener(this);
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        new LoadIconSetsTask().execute();
        return view;
    }

    @Override
    public void onIconSetClick(IconFont iconSet) {
        // A tap on a font with no mapped resource still dismisses, but leaves the value unchanged.
        ModuleResource resource = fontSetMap.get(iconSet.getName());
        if (resource != null) {
            setValue(resource.toUriString());
        }
        this.dismiss();
    }

    @SuppressLint("StaticFieldLeak")
    private class LoadIconSetsTask extends AsyncTask<Void, Void, Void> {

        private ModuleResource.NameFilter fontFileFilter = FontIconListDialog.LoadIconSetsTask::isFontFile;

        /**
         * A resource that fails to load as an IconFont is logged and skipped, so one bad file
         * doesn't stop the rest.
         */
        private void addIconSets(EditorState state, ModuleResource[] resources) {
            for (ModuleResource resource : resources) {
                try {
                    IconFont iconFont = state.getIconFont(resource);
                    iconSets.add(iconFont);
                    fontSetMap.put(iconFont.getName(), resource);
                } catch (Exception e) {
                    KLog.error(TAG, "Unable to create iconset", e);
                }
            }
        }

        /**
         * Case-insensitive check for a .ttf or .otf ending; null gives false.
         */
        private static boolean isFontFile(String filename) {
            return filename != null &&
                    (filename.toLowerCase().endsWith(".ttf") || filename.toLowerCase().endsWith(".otf"));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared first so that reloading after the view is recreated doesn't duplicate
            // entries.
            fontSetMap.clear();
            iconSets.clear();

            addIconSets(getEditorContext().getConfig(), IconPackScanner.loadIconPacks(getEditorContext()).toArray(new ModuleResource[0]));

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            adapter.setIconSets(iconSets);
            applyContentVisibility(true);
        }


    }

}
