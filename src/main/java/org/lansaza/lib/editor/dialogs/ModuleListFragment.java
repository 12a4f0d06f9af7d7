/*
 * Shows the render modules that can be inserted into the current layer as a grid of cards, and
 * inserts the one the user taps. ModuleAdapter builds the candidate list once, filtering by
 * root-only rules and environment support, and a tap on a ModuleViewHolder calls openModule.
 * Ordinary modules are added at once at the index given by MODULE_INDEX_ARG. A Komponent first
 * opens the preset loader and is attached in onActivityResult. Both paths post BIT_24_FLAGS to
 * ContentUpdater and close the dialog.
 */
package org.lansaza.lib.editor.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.LinkedList;

import org.lansaza.config.BuildEnv;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.AppIntents;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lockscreen.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.render.KomponentModule;
import org.lansaza.lib.render.LayerModule;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.PresetException;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RenderModuleInflater;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.utils.DialogHelper;
import org.lansaza.lib.utils.IdGenerator;
import org.lansaza.lib.utils.ScreenUtils;
import org.lansaza.lib.utils.ThemeAttrs;
import org.lansaza.lib.utils.UnitHelper;

public class ModuleListFragment extends BaseListDialog implements AdapterView.OnItemClickListener {
    private static final String TAG = KLog.tagFor(ModuleListFragment.class);

    public static final String MODULE_INDEX_ARG = "org.lansaza.args.editor.MODULE_INDEX";
    /**
     * Static, so this code is fixed for the process and matches the picker result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE = IdGenerator.nextId();

    private RecyclerView recyclerView;
    private View progressView;
    private ModuleAdapter adapter;
    /**
     * Insertion index supplied by the caller, or -1 when the argument is absent; requireArguments
     * throws if the fragment has no arguments at all.
     */
    private int getModuleIndex() {
        return requireArguments().getInt(MODULE_INDEX_ARG, -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode==Activity.RESULT_OK) {
            // The extra holds the picked preset's URI; when it is not a valid module resource, an
            // empty Komponent is added instead.
            String module = data.getStringExtra("kustom.extra.PRESET_URI");
            try {
                LayerModule lm = (LayerModule) getRenderModule();
                if (ModuleResource.isValid(module)) {
                    ModuleResource res = new ModuleResource.Builder(module).build();
                    Preset.attachKomponent(requireActivity(), res, lm, getModuleIndex());
                } else {
                    // No preset selected, add an empty Komponent
                    KomponentModule km = new KomponentModule(lm, lm, new JsonObject());
                    lm.addModule(km, getModuleIndex());
                }

                // A one-time intro dialog keyed "komponent_first"; when show() returns null, a
                // snackbar confirms the load instead.
                if (DialogHelper.create(requireActivity())
                        .setDismissMode(DialogHelper.DismissMode.SHOW_ONCE, "komponent_first")
                        .setTitle(R.string.dialog_komponent_first_title)
                        .setMessage(R.string.dialog_komponent_first_desc)
                        .show() == null) {
                    AppIntents.showSnackbarRes(getActivity(), R.string.load_komponent_loaded);
                }
                ContentUpdater.getInstance().postFlags(UpdateFlags.BIT_24_FLAGS);
            } catch (PresetException e) {
                AppIntents.showError(requireActivity(), e);
            }
        }
        // Runs for every request code and result, so a cancelled picker also closes this dialog.
        close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container the fragment returns no view.
        if (container == null) {
            return null;
        }
        View view = inflater.inflate(R.layout.kw_fragment_recycler_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        //noinspection ConstantConditions
        int columns = Math.max(2, ScreenUtils.getScreenWidthDp(getActivity()) / 160);
        // One column per 160dp of screen width, with a minimum of two: 360dp gives 2 and 800dp
        // gives 5, while 300dp would give 1 and is raised to 2.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);

        progressView = view.findViewById(R.id.progress);
        progressView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setHasFixedSize(true);

        // The adapter is kept across view recreation, so the module list is not rebuilt each time
        // onCreateView runs.
        if (adapter == null) {
            adapter = new ModuleAdapter();
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    /**
     * ModuleAdapter
     */
    private class ModuleAdapter extends RecyclerView.Adapter<ModuleViewHolder> {

        private final Context context;
        /**
         * Module instances built with the current render module as parent; a list index is a grid
         * position.
         */
        private LinkedList<RenderModule> modules = new LinkedList<>();

        public ModuleAdapter() {
            this.context = getActivity();

            // Module list
            LinkedList<String> moduleClasses = new LinkedList<>();

            // KomponentModule is always the first cell, ahead of the resource-listed modules.
            moduleClasses.addFirst("KomponentModule");
            moduleClasses.addAll(Arrays.asList(context.getResources().getStringArray(R.array.active_modules)));
            // Experimental modules are appended only in experimental builds.
            if (BuildEnv.isExperimental()) {
                moduleClasses.addAll(Arrays.asList(context.getResources().getStringArray(R.array.experimental_modules)));
            }

            for (String className : moduleClasses) {
                // Each name is built with a new inflater and with the current render module as
                // parent; a null result means the class could not be built.
                RenderModuleInflater inflater = new RenderModuleInflater(getRenderContext());
                RenderModule module = inflater.withClassName(className).withParent(getRenderModule()).buildModule();
                if (module == null) {
                    KLog.warn(TAG, "Empty class for module: " + className);
                } else if (!module.rootOnly() || getRenderModule() instanceof RootLayerModule) {
                    if (module.envSupported(KAppUtils.getEnvType())) {
                        modules.addLast(module);
                    }
                }
            }
        }

        @Override
        public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
            return new ModuleViewHolder(v, this);
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, so getLayoutId ignores its argument.
            return 0;
        }

        public int getLayoutId(int viewType) {
            return R.layout.kw_grid_list_item_horizontal;
        }

        @Override
        public void onBindViewHolder(ModuleViewHolder holder, int position) {
            holder.titleView.setText(modules.get(position).getTitle());
            holder.descView.setText(modules.get(position).getDescription());
            holder.iconView.setImageDrawable(ThemeAttrs.instance.createIconDrawable(modules.get(position).getIcon(), context));
        }

        @Override
        public int getItemCount() {
            return modules.size();
        }

        private void openModule(int position) {
            RenderModule module = modules.get(position);
            LayerModule parent = (LayerModule) getRenderModule();
            // A Komponent needs a preset chosen first, so it goes through the loader and
            // onActivityResult rather than being added here.
            if (module instanceof KomponentModule) {
                // Attach an existing Komponent
                AppIntents.startPresetLoaderForFragment(ModuleListFragment.this, PresetVariant.komponent(), REQUEST_CODE);
            } else {
                // The instance built in the constructor is added as it is, so the object shown in
                // the grid becomes the layer's child.
                parent.addModule(module, getModuleIndex());
                close();
                ContentUpdater.getInstance().postFlags(UpdateFlags.BIT_24_FLAGS);
            }
        }
    }

    /**
     * ModuleViewHolder
     */
    private static class ModuleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView titleView;
        public final TextView descView;
        public final ImageView iconView;
        private final ModuleAdapter adapter;

        public ModuleViewHolder(View v, ModuleAdapter adapter) {
            super(v);
            // Add margins around each grid item
            if (itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                // Adds 8dp on every side, but only when the item's layout params support margins.
                int margin = UnitHelper.dpToPx(8.0F, itemView.getContext());
                ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).setMargins(margin, margin, margin, margin);
            }

            titleView = (TextView) v.findViewById(R.id.title);
            descView = (TextView) v.findViewById(R.id.desc);
            iconView = (ImageView) v.findViewById(R.id.icon);
            this.adapter = adapter;

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the item's position at the moment of the click.
            this.adapter.openModule(getAdapterPosition());
        }
    }

}
