/*
 * Lists and edits the global variables of the module being edited when it is a GlobalsLayerModule.
 * Slash-separated keys are treated as folders, and only the direct children of currentFolder are
 * shown, with navigateToFolder moving between folders. Reads and writes of values, flags and
 * selection state go straight to the module. Between onAttach and onDetach the fragment listens
 * for module changes and refreshes its items on each one. New globals arrive from GlobalVarDialog
 * through onGlobalVarSaved, which also creates missing parent folders, or from clipboard JSON
 * produced by onCopy and read back by the paste action. A locked KomponentModule turns off adding,
 * pasting, editing and single selection, and hides globals with toggle 1.
 */
package org.lansaza.lib.editor.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.AppIntents;
import org.lansaza.lib.KLog;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.dialogs.GlobalVarDialog;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.GlobalVarItem;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.render.ClipManager;
import org.lansaza.lib.render.GlobalVar;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.GlobalsLayerModule;
import org.lansaza.lib.render.KomponentModule;
import org.lansaza.lib.utils.MenuItemBuilder;

public class GlobalRListPrefFragment extends BaseRListPrefFragment implements GlobalVarDialog.GlobalVarDialogCallback, GlobalsContext.GlobalChangeListener {

    private static final String TAG = KLog.tagFor(GlobalRListPrefFragment.class);
    /**
     * Folder being browsed: null is the top level, otherwise a slash-separated path. createItems
     * lists only the direct children of this path, and onGlobalVarSaved prefixes new keys with it.
     */
    private @Nullable String currentFolder = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for the add and
        // paste actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDetach() {
        // Undoes the listener registration made in onAttach, using the same instanceof check.
        if (getModule() instanceof GlobalsLayerModule) {
            ((GlobalsLayerModule)getModule()).removeGlobalChangeListener(this);
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem anItem) {
        int menuId = anItem.getItemId();

        if (menuId == R.id.action_add) {
            // A null global opens an empty dialog; the new global comes back through
            // onGlobalVarSaved.
            openGlobalEditor(null);
            return true;

        } else if (menuId == R.id.action_paste) {
            try {
                // The clip is a JSON object whose values are global objects, each carrying the
                // "key" property that onCopy adds.
                JsonObject json = ClipManager.getInstance(requireActivity())
                        .getContent(ClipManager.ClipType.KUSTOM_GLOBAL);

                if (getModule() instanceof GlobalsLayerModule) {
                    GlobalsLayerModule module = (GlobalsLayerModule) getModule();
                    if (module != null) {
                        for (Map.Entry<String, JsonElement> var: json.entrySet()) {
                            JsonObject globalJson = var.getValue().getAsJsonObject();
                            String key = globalJson.get("key").getAsString();
                            // Append a suffix until the key no longer clashes with an existing global
                            while (module.containsGlobal(key)) {
                                // For example, pasting "color" when "color" and "color2" already
                                // exist yields "color22". The title is only overwritten when a
                                // clash occurred.
                                key += "2";
                                globalJson.addProperty("title", key);
                            }
                            // Entries for which fromJson returns null are skipped. Accepted ones
                            // get their expressions initialized against the current context before
                            // being added both to the module and as a list item.
                            GlobalVar global = GlobalVar.fromJson(key, globalJson);
                            if (global != null) {
                                global.initExpressions(getKContext());
                                module.addGlobalVar(global);
                                addItem(new GlobalVarItem(this, global));
                            }
                        }
                    }
                }
                // Rebuilds the menu so that onPrepareOptionsMenu recomputes paste visibility.
                requireActivity().invalidateOptionsMenu();
            } catch (ClipManager.ClipException e) {
                KLog.error(TAG, "Unable to paste ClipBoard", e);
                AppIntents.showError(requireActivity(), e);
            }
        }
        // Only the add action returns early; paste and all other ids also go on to the superclass
        // handler.
        return super.onOptionsItemSelected(anItem);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ClipManager.ClipType type = ClipManager.getInstance(requireActivity())
                .getClipType();

        // The paste item exists only when onCreateOptionsMenu added it, which it skips for a
        // locked komponent, hence the null check.
        if (menu.findItem(R.id.action_paste) != null) {
            menu.findItem(R.id.action_paste).setVisible(type == ClipManager.ClipType.KUSTOM_GLOBAL);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isKomponentModule()) {
            MenuItemBuilder builder = new MenuItemBuilder(requireActivity(), menu);
            builder.addIconItem(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus);
            builder.addIconItem(R.id.action_paste, R.string.action_paste, CommunityMaterial.Icon.cmd_content_paste);
        }
    }

    protected boolean isSingleSelectionAllowed(@NonNull String[] ids, int selectionState) {
        // Single selection covers exactly one id and is never allowed for a locked komponent.
        return !isKomponentModule() && ids.length == 1;
    }

    @Override
    protected boolean isSingleItemSelection(@NonNull String[] ids) {
        if (ids.length != 1) {
            return false;
        }
        String id = ids[0];
        // True only for exactly one id that names an existing global, in a module that is not a
        // locked komponent. The cast assumes the module is a GlobalsLayerModule.
        GlobalVar global = ((GlobalsLayerModule)getModule()).findGlobalVar(id);
        return !(isKomponentModule() || global == null);
    }

    @Override
    protected void addMenuActions(MenuItemBuilder builder) {
        super.addMenuActions(builder);

        // Both items are expected to exist after the superclass call. They are then shown in the
        // action bar when space allows.
        builder.findItem(R.id.action_formula)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        builder.findItem(R.id.action_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    protected boolean allowsMultiSelect() {
        return true;
    }

    protected boolean supportsFolders() {
        return true;
    }

    @Override
    protected boolean isEditable() {
        return !isKomponentModule();
    }

    protected boolean hasParentModule() {
        return getModule() != null && getModule().getParent() != null;
    }

    private Object getGlobal(String id) {
        // Value lookups for this fragment go to the module's globals. A null module logs an error
        // and yields null.
        GlobalsContext gctx = (GlobalsLayerModule) getModule();
        if (gctx != null) {
            return gctx.getGlobalValue(id);
        }
        KLog.error(TAG, "Requested invalid global: " + id);
        return null;
    }

    @Override
    public String getString(String id) {
        // Non-string values, such as numbers, give null instead of being converted.
        Object value = getGlobal(id);
        if (value != null && value instanceof String) {
            return (String)value;
        }
        return null;
    }

    @Override
    public float getFloat(String id) {
        Object value = getGlobal(id);
        if (value != null) {
            try {
                // Parsing the text form accepts both numeric objects and numeric strings; for
                // example, "2.5" gives 2.5f. Null or unparseable values log a warning and give 0f.
                return Float.parseFloat(value.toString());
            } catch (NumberFormatException e) {
                // Not a number, falls through to the warning below
            }
        }
        KLog.warn(TAG, "Invalid float set for global " + id + ": " + value);
        return 0f;
    }

    /**
     * Unlike getString, this returns the global's string form, or an empty string for an unknown
     * id.
     */
    public String getGlobalValue(String id) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        GlobalVar global = module.findGlobalVar(id);
        if (global != null) {
            return global.getStringValue();
        }
        return "";
    }

    @Override
    public GlobalVar[] getGlobalsOfType(GlobalType type) {
        // Globals are taken from the parent's context, not from this module, so without a parent
        // the result is empty. Only valid globals of exactly the requested type are returned.
        if (getModule() == null || getModule().getParent() == null) {
            return new GlobalVar[0];
        }
        List<GlobalVar> list = new ArrayList<>();
        GlobalsContext context = getModule().getParent().getKContext().getGlobalsContext();
        if (context != null) {
            for (GlobalVar var : context.getGlobalVars()) {
                if (var.isValid() && var.getType().equals(type)) {
                    list.add(var);
                }
            }
        }
        return list.toArray(new GlobalVar[list.size()]);
    }

    @Override
    public <T extends Enum<T>> T getEnum(Class<T> klass, String id) {
        Object val = getGlobal(id);
        if (val != null) {
            try {
                // A value already of the enum type is returned as is. Otherwise its text is
                // trimmed and upper-cased before lookup, so " none " matches NONE.
                if (val.getClass().equals(klass)) {
                    return klass.cast(val);
                }
                String str = String.valueOf(val.toString().trim().toUpperCase());
                return Enum.valueOf(klass, str);
            } catch (IllegalArgumentException e) {
                // Will fallback to default
            }
        }
        // Null values, and names with no matching constant, fall back to the first declared
        // constant after a warning.
        KLog.warn(TAG, "Invalid " + klass.getSimpleName() + " global " + id + ": " + val);
        return klass.getEnumConstants()[0];
    }

    @Override
    public boolean isToggleEnabled(String id, int flag) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        // Returns false when there is no module.
        return module != null && module.hasGlobalFlag(id, flag);
    }

    public void setGlobalString(String id, String value) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        module.setGlobalString(id, value);
    }

    @Override
    public boolean setValue(String id, Object value) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        // Writes to the module's globals and always returns true.
        module.setGlobalValue(id, value);
        return true;
    }

    protected void setSelectionState(@NonNull String[] ids, int state) {
        // Applies the same state to every selected id.
        for (String id: ids) {
            GlobalsLayerModule module = (GlobalsLayerModule) getModule();
            module.updateGlobalState(id, state);
        }
    }

    @Override
    protected void toggleGlobal(String id, int flag) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        // Flips one flag: reads its current state and writes the opposite.
        boolean isEnabled = module.hasGlobalFlag(id, flag);
        module.setGlobalFlag(id, flag, !isEnabled);
    }

    private boolean isKomponentModule() {
        // Only a locked KomponentModule counts here; an unlocked one is edited like any other
        // globals module.
        return getModule() instanceof KomponentModule && ((KomponentModule)getModule()).isLocked();
    }

    @Override
    protected void removeItems(String[] ids) {
        for (String id: ids) {
            GlobalsLayerModule module = (GlobalsLayerModule) getModule();
            // Removes each selected global from the module in turn.
            module.removeGlobal(id);
        }
    }

    @Override
    protected void onCopy(String[] ids, boolean isCut) {
        // Builds a JSON object keyed by item id, holding each global's toJson(0) output plus its
        // key so that the paste action can restore it. Ids whose item is not a GlobalVarItem are
        // skipped.
        try {
            JsonObject json = new JsonObject();
            for (String id: ids) {
                AbstractSettingItem item = findItem(id);
                if (item instanceof GlobalVarItem) {
                    GlobalVar global = ((GlobalVarItem)item).getGlobalVar();
                    JsonObject globalJson = global.toJson(0);
                    globalJson.addProperty("key", global.getKey());
                    json.add(id, globalJson);
                }
            }
            ClipManager.getInstance(requireActivity())
                    .setContent(ClipManager.ClipType.KUSTOM_GLOBAL, json);
        } catch (ClipManager.ClipException e) {
            KLog.error(TAG, "Unable to create ClipBoard", e);
            AppIntents.showError(requireActivity(), e);
        } finally {
            AppIntents.showSnackbarRes(requireActivity(), R.string.action_copied);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // Registers for change notifications so that onGlobalChanged can refresh the list;
        // onDetach removes the registration.
        super.onAttach(context);
        if (getModule() instanceof GlobalsLayerModule) {
            ((GlobalsLayerModule)getModule()).addGlobalChangeListener(this);
        }
    }

    @Override
    public void onGlobalChanged(GlobalsContext context, String id) {
        // The changed id is not used: every change refreshes the whole list.
        updateItems();
    }

    @Override
    protected void editGlobal(String id) {
        GlobalsLayerModule module = (GlobalsLayerModule) getModule();
        // An id with no matching global gives null, and so opens an empty dialog, as for add.
        openGlobalEditor(module.findGlobalVar(id));
    }

    private void openGlobalEditor(@Nullable GlobalVar global) {
        GlobalVarDialog globalDialog = new GlobalVarDialog(requireActivity(), this);
        if (global != null) {
            globalDialog.populate(global);
        }
        globalDialog.show();
    }

    @Override
    public void onGlobalVarSaved(@NonNull GlobalVar global) {
        if (getModule() != null) {
            GlobalsLayerModule module = (GlobalsLayerModule) getModule();
            // For nested keys, each parent path that is missing is created as a FOLDER global
            // copied from the saved one. Example: in folder "a" with key "b/c/x", folders "a/b"
            // and "a/b/c" are created, then the global is stored as "a/b/c/x" with the title "x".
            if (global.getKey().contains("/")) {
                // Create any missing folder before adding the global itself
                String[] items = StringUtils.split(global.getKey(), "/");
                // split ignores empty segments, so "b//x" becomes "b/x" and "/x" becomes "x". The
                // loop stops before the last segment, which is the global's own name.
                for (int i = 0; i < items.length-1; i++) {
                    String path = (currentFolder != null ? currentFolder + "/" : "") + StringUtils.join(items, "/", 0, i + 1);
                    if (module.findGlobalVar(path) == null) {
                        GlobalVar.Builder builder = new GlobalVar.Builder(global);
                        builder.setType(GlobalType.FOLDER);
                        builder.setKey(path);
                        builder.setTitle(path);
                        module.addGlobalVar(builder.build());
                    }
                }
                GlobalVar.Builder builder = new GlobalVar.Builder(global);
                builder.setKey((currentFolder != null ? currentFolder + "/" : "") + StringUtils.join(items, "/"));
                builder.setTitle(items[items.length-1]);
                module.addGlobalVar(builder.build());
            } else {
                // Plain keys are stored unchanged at the top level, or prefixed with the current
                // folder, keeping their own title.
                if (currentFolder == null) {
                    ((GlobalsLayerModule) getModule()).addGlobalVar(global);
                } else {
                    GlobalVar.Builder builder = new GlobalVar.Builder(global);
                    builder.setKey(currentFolder + "/" + global.getKey());
                    module.addGlobalVar(builder.build());
                }
            }
        }
        // Reloads even when there was no module.
        reloadItems();
    }

    @Override
    public List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        if (getModule() instanceof GlobalsLayerModule) {
            GlobalsLayerModule module = (GlobalsLayerModule) getModule();
            if (module != null) {
                for (GlobalVar global : module.getGlobalVars()) {
                    // Skips invalid globals and, in a locked komponent, globals with toggle 1.
                    if (!global.isValid() || (isKomponentModule() && global.hasToggle(1))) {
                        continue;
                    }
                    String glbId = global.getKey();
                    // At the top level only keys without a slash are listed; keys with a slash
                    // belong to folders.
                    if (currentFolder == null && !glbId.contains("/")) {
                        items.add(new GlobalVarItem(this, global));
                    } else if (currentFolder != null) {
                        String folderName = currentFolder + "/";
                        // Inside a folder, the first list entry is one built from the folder path.
                        // It is added on the first global that passes the filter above, whether or
                        // not that global lies in this folder, so an empty module gives an empty
                        // list.
                        if (items.isEmpty()) {
                            items.add(new GlobalVarItem(this, GlobalVar.fromPath(folderName)));
                        }
                        if (glbId.startsWith(folderName)) {
                            // Only direct children are listed: with currentFolder "a", "a/b" is
                            // listed but "a/b/c" and "ab" are not.
                            if (!glbId.replaceFirst(folderName, "").contains("/")) {
                                items.add(new GlobalVarItem(this, global));
                            }
                        }
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected int getEmptyHintResId() {
        return R.string.list_empty_hint_globals;
    }

    @Override
    protected void onFolderChanged(@NonNull String newFolder) {
        // Refreshes the item views after the superclass handles the change. currentFolder itself
        // is only set by navigateToFolder.
        super.onFolderChanged(newFolder);
        updateItems();
    }

    public void navigateToFolder(String folder) {
        // ".." moves up one level, so "a/b" becomes "a" and "a" becomes null. At the top level,
        // StringUtils.contains treats null as not containing '/', so currentFolder stays null. Any
        // other value replaces currentFolder as a full path, not one relative to it.
        if ("..".equals(folder)) {
            if (StringUtils.contains(currentFolder, '/')) {
                currentFolder = StringUtils.substringBeforeLast(currentFolder, "/");
            } else {
                currentFolder = null;
            }
        } else {
            currentFolder = folder;
        }
        reloadItems();
    }
}
