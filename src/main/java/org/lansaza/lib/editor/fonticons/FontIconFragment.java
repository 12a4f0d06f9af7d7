package org.lansaza.lib.editor.fonticons;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.commons.adapters.FastItemAdapter;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.editor.dialogs.SearchableListDialog;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.icons.IconInfo;
import org.lansaza.lib.utils.ScreenUtils;
import org.lansaza.lib.ModuleResource;

/**
 * A {@link org.lansaza.lib.editor.dialogs.SearchableListDialog} implementation that shows font
 * icons to pick from
 */
public class FontIconFragment extends SearchableListDialog<FontIconItem> {

    // Extra used to determine the preference key that contains the current font pack
    // to be opened
    public static final String FONTSET_PREF = "org.lansaza.editor.FONTSET_PREF";

    /**
     * Builds a item adapter for the given {@link IconFont}
     *
     * @param fontSet the icon set
     * @return new item adapter
     */
    @NonNull
    private FastItemAdapter<FontIconItem> createItems(@NonNull IconFont fontSet) {

        // A new adapter is built for each load. The filter predicate is attached before any items
        // are added.
        FastItemAdapter<FontIconItem> itemAdapter = new FastItemAdapter<>();
        // Each search constraint is checked per item through matchesFilter.
        itemAdapter.getItemFilter().withFilterPredicate((item, constraint) -> matchesFilter(item, constraint));
        for (IconInfo icon : fontSet.getIcons()) {
            itemAdapter.add(new FontIconItem(fontSet, icon));
        }
        return itemAdapter;
    }

    /**
     * Every item is kept when the constraint is empty. Otherwise the icon label, not
     * its name, is tested with StringUtils.containsIgnoreCase.
     */
    private static boolean matchesFilter(FontIconItem item, CharSequence constraint) {
        if (StringUtils.isEmpty(constraint)) {
            return true;
        }
        return StringUtils.containsIgnoreCase(item.getIcon().getLabel(), constraint);
    }


    /**
     * Returns the font set name associated to this fragment, obtained from the bundle extras
     *
     * @return the font set name or null if not present
     */
    @Nullable
    private String getFontSetName() {
        // The argument holds a preference key, not the font name. The name is read from the module
        // under that key. Null comes back when the arguments, the key or the module is missing.
        String fontSetPref = (getArguments() != null) ? getArguments().getString(FONTSET_PREF) : null;
        return (getModule() != null && fontSetPref != null) ? getModule().getString(fontSetPref) : null;
    }

    /**
     * Override to return a {@link GridLayoutManager}
     */
    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // We just create a grid layout
        int cols = ScreenUtils.getScreenWidthDp(requireContext()) / 60;
        // The grid gets one column per 60dp of screen width. For example, 360dp gives 6 columns.
        LinearLayoutManager layoutManager = new GridLayoutManager(requireActivity(), cols);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        return layoutManager;
    }

    @Override
    protected String getListKey() {
        return "font_icon";
    }

    /**
     * Override to enable search functionality
     *
     * @return true
     */
    @Override
    protected boolean isSearchEnabled() {
        return true;
    }

    @Override
    protected boolean hasSort() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Loading starts right after super.l1. The list has no adapter until onPostExecute sets
        // one.
        super.onActivityCreated(savedInstanceState);
        // Create a task to load the IconSet on a separated thread, so the UI is not locked
        new LoadIconSetTask().execute();
    }

    @Override
    public boolean onClick(@Nullable View view, @NonNull IAdapter<FontIconItem> adapter, @NonNull FontIconItem item, int position) {
        // The stored value is the icon's name, not the label shown in the grid.
        setSelectedValue(item.getIcon().getName());
        close();
        return true;
    }

    @Override
    public boolean onLongClick(@NonNull View view, @NonNull IAdapter<FontIconItem> adapter, @NonNull FontIconItem item, int position) {
        // Returning false leaves long clicks unhandled.
        return false;
    }

    /**
     * A simple {@link AsyncTask} that loads the {@link IconFont} in a separated thread
     */
    private class LoadIconSetTask extends AsyncTask<Void, Void, IconFont> {

        /**
         * Runs off the UI thread and never returns null. It falls back to IconFont.EMPTY when no
         * name is configured, the name is invalid, or the cache has nothing.
         */
        @Override
        protected IconFont doInBackground(Void... params) {
            IconFont iconSet = null;
            // Retrieve the current font pack from the extras
            // If nothing is found we will return an empty icon set
            String fontSet = getFontSetName();
            // The cache is asked only for a non-null name that ModuleResource accepts.
            if (ModuleResource.isValid(fontSet) && fontSet != null) {
                ModuleResource moduleSrc = new ModuleResource.Builder(fontSet).build();
                iconSet = getEditorContext().getConfig().getIconFont(moduleSrc);
            }
            return iconSet == null ? IconFont.EMPTY : iconSet;
        }

        /**
         * Runs on the UI thread, which is why the adapter is swapped in here.
         */
        @Override
        protected void onPostExecute(IconFont fontSet) {
            // This method will be executed when the IconSet is loaded
            // At that time, we will build the final list
            applyAdapter(createItems(fontSet));
        }
    }
}
