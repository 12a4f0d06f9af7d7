/*
 * Shows the child modules of the current layer module as a multi-select, reorderable list and maps
 * list actions onto that layer. createItems builds one ModuleItem per child. resolveModules turns
 * selected item ids back into RenderModule objects through those items, and most selection actions
 * depend on it. Move, remove and toolbar paste change the LayerModule and then post BIT_24_FLAGS
 * to ContentUpdater. The ClipManager clip type decides which paste is offered: module clips show
 * the toolbar paste, property clips show the paste action on a selection.
 */
package org.lansaza.lib.editor.settings;

import android.content.Intent;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.lansaza.lib.AppIntents;
import org.lansaza.lib.R;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.editor.dialogs.ModuleListFragment;
import org.lansaza.lib.editor.dialogs.TextReplaceDialog;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.ModuleItem;
import org.lansaza.lib.permission.AppPermission;
import org.lansaza.lib.render.ClipManager;
import org.lansaza.lib.render.LayerModule;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.utils.DialogHelper;
import org.lansaza.lib.utils.MenuItemBuilder;
import org.lansaza.lib.utils.PermissionUtils;

public class ModuleRListPrefFragment extends BaseRListPrefFragment {

    private final static String LOG_TAG = KLog.tagFor(ModuleRListPrefFragment.class);

    @Override
    protected boolean isSingleItemSelection(@NonNull String[] itemsIds) {
        // A selection counts as single only when exactly one id is given.
        return itemsIds.length == 1;
    }

    @Override
    protected boolean allowsMultiSelect() {
        return true;
    }

    @Override
    protected boolean allowsCopy() {
        return true;
    }

    @Override
    protected boolean allowsPaste() {
        return true;
    }

    @Override
    protected boolean supportsPreview() {
        return false;
    }

    @Override
    protected boolean isStatic() {
        return false;
    }

    @Override
    protected boolean supportsRename() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_add) {
            // The toolbar passes -1 as the insertion index, unlike the selection action, which
            // passes the position after the chosen module.
            addModuleAt(-1);
            return true;
        } else if (itemId == R.id.action_paste) {
            ClipManager clipManager = ClipManager.getInstance(getEditorActivity());
            try {
                // The cast relies on onCreateOptionsMenu, which adds the toolbar paste item only
                // for a LayerModule.
                clipManager.pasteModules((LayerModule) getModule());
                // Invalidating the menu makes onPrepareOptionsMenu check the clip type again.
                getEditorActivity().invalidateOptionsMenu();
                ContentUpdater.getInstance().postFlags(UpdateFlags.BIT_24_FLAGS);
                reloadItems();
                notifyContentChanged();
            } catch (ClipManager.ClipException e) {
                KLog.error(LOG_TAG, "Unable to paste ClipBoard", e);
                AppIntents.showError(requireActivity(), e);
            }
        }
        // After a paste, control still falls through to the base class; add returns early instead.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        ClipManager.ClipType cbType = ClipManager.getInstance(getEditorActivity()).getClipType();
        int pasteId = R.id.action_paste;
        if (menu.findItem(pasteId) != null) {
            // The toolbar paste shows only when the clip holds whole modules.
            menu.findItem(pasteId).setVisible(cbType == ClipManager.ClipType.KUSTOM_MODULES);
        }
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        ArrayList<AbstractSettingItem> items = new ArrayList<>();
        // A module that is not a layer yields an empty list.
        if (getModule() instanceof LayerModule) {
            LayerModule layerModule = (LayerModule) getModule();
            for (RenderModule module : layerModule.getModules()) {
                items.add(new ModuleItem(this, module));
            }
        }
        return items;
    }

    @Override
    protected boolean onMenuAction(int menuId, String[] itemIds) {

        if (menuId == R.id.action_mass_move) {
            // Opens MassEditFragment with the selected ids as its argument.
            findItem(MassEditFragment.class)
                    .putStringArray(MassEditFragment.MODULE_IDS_ARG, itemIds)
                    .show();
        } else if (menuId == R.id.action_share && isPermissionMissing()) {
            // Share is checked for permission first, so without storage permission the tap only
            // requests it.
            PermissionUtils.requestPermissionWithCallback(getEditorActivity(), AppPermission.STORAGE);
        } else if (menuId == R.id.action_share) {
            Intent shareIntent = ClipManager.getInstance(getEditorActivity()).getShareIntent(resolveModules(itemIds));
            // When ClipManager gives no intent, nothing is shown.
            if (shareIntent != null) {
                Intent intent = Intent.createChooser(shareIntent, getResources().getText(R.string.action_share));
                startActivity(intent);
            }
        } else if (menuId == R.id.action_add) {
            RenderModule[] modules = resolveModules(itemIds);
            // The new module is inserted right after the first selected module. For example, a
            // selection at index 2 gives index 3.
            addModuleAt(((LayerModule) getModule()).indexOf(modules[0])+ 1);
        } else if (menuId == R.id.action_replace) {
            RenderModule[] modules = resolveModules(itemIds);
            // The resolved modules are captured by the callback, so the replacement runs when the
            // dialog reports a search and replacement.
            new TextReplaceDialog.TextReplaceBuilder(getEditorActivity())
                    .setHint(R.string.dialog_replace_recursive)
                    .setCallback((search, replace, options) -> replaceInModules(modules, search, replace, options))
                    .build()
                    .show();
        } else if (menuId == R.id.action_paste) {
            ClipManager clipManager = ClipManager.getInstance(getEditorActivity());
            try {
                clipManager.pasteProperties(resolveModules(itemIds));
            } catch (ClipManager.ClipException e) {
                KLog.error(LOG_TAG, "Unable to paste ClipBoard", e);
                AppIntents.showError(requireActivity(), e);
            } finally {
                // The snackbar sits in finally, so it runs after both the success path and the
                // error path.
                AppIntents.showSnackbarRes(requireActivity(), R.string.action_pasted);
            }
        }
        // Every menu id is reported as handled.
        return true;
    }

    @Override
    protected void onCopy(String[] itemIds, boolean isCut) {
        RenderModule[] modules = resolveModules(itemIds);
        ClipManager clipManager = ClipManager.getInstance(getEditorActivity());
        try {
            // setCut marks the clip as a cut or a copy before the modules are copied.
            clipManager.setCut(isCut).copy(modules);
        } catch (ClipManager.ClipException e) {
            KLog.error(LOG_TAG, "Unable to create ClipBoard", e);
            AppIntents.showError(requireActivity(), e);
        } finally {
            AppIntents.showSnackbarRes(requireActivity(), R.string.action_copied);
        }
        // The menu is refreshed so that paste visibility follows the new clip type.
        getEditorActivity().invalidateOptionsMenu();
    }

    private boolean isPermissionMissing() {
        // Returns true when the storage permission group is not fully granted.
        return !AppPermission.STORAGE.isAllGranted(requireContext());
    }

    private RenderModule[] resolveModules(String[] ids) {
        ArrayList<RenderModule> modules = new ArrayList<>();
        for(String id : ids) {
            // Ids without a matching item are skipped. The cast assumes every row is a ModuleItem,
            // which createItems ensures.
            ModuleItem item = (ModuleItem) findItem(id);
            if (item != null) {
                modules.add(item.getModule());
            }
        }
        return modules.toArray(new RenderModule[0]);
    }

    @Override
    protected void addMenuActions(MenuItemBuilder v) {
        // The order of the builder calls sets the menu order. The last three use
        // addIconItemWithAction with 1 as an extra argument.
        v.addIconItem(R.id.action_mass_move, R.string.editor_common_mass_edit, CommunityMaterial.Icon.cmd_cursor_move);
        v.addIconItem(R.id.action_paste, R.string.action_paste, CommunityMaterial.Icon.cmd_content_paste);
        v.addIconItemWithAction(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus, 1);
        v.addIconItemWithAction(R.id.action_share, R.string.action_share, CommunityMaterial.Icon.cmd_share_variant, 1);
        v.addIconItemWithAction(R.id.action_replace, R.string.action_replace, CommunityMaterial.Icon.cmd_find_replace, 1);
        super.addMenuActions(v);
    }

    @Override
    protected void onItemMoved(int from, int to) {
        // The base class moves the row first, then the layer moves the same positions, so the list
        // order and the module order stay aligned.
        super.onItemMoved(from, to);
        ((LayerModule) getModule()).moveModule(from, to);
        ContentUpdater.getInstance().postFlags(UpdateFlags.BIT_24_FLAGS);
    }

    @Override
    protected void removeItems(String[] itemIds) {
        // Modules are resolved from the rows before the loop, then removed from the layer one by
        // one.
        for (RenderModule module : resolveModules(itemIds)) {
            ((LayerModule) getModule()).removeModule(module);
        }
        ContentUpdater.getInstance().postFlags(UpdateFlags.BIT_24_FLAGS);
    }

    @Override
    protected void onRename(String itemId) {
        final AbstractSettingItem item = findItem(itemId);
        if (item != null) {
            final RenderModule module = ((ModuleItem)item).getModule();
            // The current title is both the hint and the prefill. The input must be 1 to 60
            // characters, and an empty input is not allowed.
            new MaterialDialog.Builder(getEditorActivity())
                    .title(R.string.action_rename)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    .inputRange(1, 60)
                    .negativeText(android.R.string.cancel)
                    .positiveText(android.R.string.ok)
                    .input(module.getTitle(), module.getTitle(), false, (dialog, text) -> renameModule(module, item, dialog, text))
                    .show();
        }
    }

    @Override
    protected void onModulesAdded(String[] modulesId) {
        // Ids are resolved after the base call, so only ids that have list rows at that point
        // reach addModule.
        super.onModulesAdded(modulesId);
        for(RenderModule module : resolveModules(modulesId)) {
            ((LayerModule)getModule()).addModule(module);
        }
    }

    @Override
    protected void onPrepareActions(Menu menu, String[] selectedIds) {
        super.onPrepareActions(menu, selectedIds);
        // Mass move is offered only on a root layer with two or more modules selected.
        menu.findItem(R.id.action_mass_move).setVisible(getModule() instanceof RootLayerModule && selectedIds.length > 1);
        ClipManager.ClipType propsCBType = ClipManager.getInstance(getEditorActivity()).getClipType();
        // Pasting properties onto a selection is offered only when the clip holds properties.
        menu.findItem(R.id.action_paste).setVisible(propsCBType == ClipManager.ClipType.KUSTOM_PROPERTIES);
    }

    @Override
    protected void onSelectionChanged(@NonNull String[] itemIds) {
        super.onSelectionChanged(itemIds);
        // With nothing selected, the layer itself becomes the selected module.
        if (itemIds.length > 0) {
            getEditorActivity().setSelectedModules(resolveModules(itemIds));
        } else {
            getEditorActivity().setSelectedModules(new RenderModule[] { getModule() });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The toolbar add and paste items exist only for layer modules; other actions assume this.
        if (getModule() instanceof LayerModule) {
            MenuItemBuilder addMenuItem = new MenuItemBuilder(getEditorActivity(), menu);
            addMenuItem.addIconItem(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus);
            addMenuItem.addIconItem(R.id.action_paste, R.string.action_paste, CommunityMaterial.Icon.cmd_content_paste);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void replaceInModules(RenderModule[] modules, String search, String replace, EnumSet options) {
        // The counts returned by each module are summed and shown in the snackbar, for example
        // "[3]" after the replaced label.
        int found = 0;
        for (RenderModule module : modules) {
            found += module.searchAndReplace(search, replace, options);
        }
        AppIntents.showSnackbar(getEditorActivity(), String.format(Locale.US, "%s [%d]", getString(R.string.action_replaced), found));
    }

    private void addModuleAt(int index) {
        // The root is full when the count exceeds the maximum minus one. With a maximum of 10, a
        // count of 10 shows the warning and 9 opens the picker.
        if (getModule() instanceof RootLayerModule && ((RootLayerModule)getModule()).getModuleCount() > KAppUtils.getEnvType().maxRootModules() - 1) {
            DialogHelper.newBuilder(requireContext())
                    .setTitle("Warning")
                    .setMessage(R.string.error_root_layer_full)
                    .show();
        } else {
            // The module picker opens modally with the insertion index under the MODULE_INDEX key.
            getEditorActivity().fragmentBuilder(ModuleListFragment.class, getModule())
                    .putInt("org.lansaza.args.editor.MODULE_INDEX", index)
                    .setModal()
                    .show();
        }
    }

    private void renameModule(RenderModule module, AbstractSettingItem item, MaterialDialog dialogInterface, CharSequence s) {
        // Surrounding spaces are trimmed before storing the title, then only the affected row is
        // refreshed.
        String newTitle = s.toString().trim();
        module.setTitle(newTitle);
        refreshItem(item);
    }
}
