/*
 * Lists the animations stored as a JSON array on the edited module, one row per entry, with the
 * row's index as its position. Adding appends an animation whose JSON holds only its type, and
 * removing deletes entries by position. Both then post the module's update flags to
 * ContentUpdater. Rows are never dragged, so their order stays the module's order.
 */
package org.lansaza.lib.editor.settings;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.AnimationActionPrefItem;
import org.lansaza.lib.options.AnimationType;
import org.lansaza.lib.render.AnimationModule;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.MenuItemBuilder;

/**
 * The animations of a module, one row each ({@link AnimationActionPrefItem}); a row opens the
 * picker of its action. Adding one asks what drives it.
 */
public class AnimationRListPrefFragment extends BaseRListPrefFragment {

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        // Null when the module has no animations; the loop condition then yields an empty list.
        JsonArray animations = getModule().getAnimations();
        for (int i = 0; animations != null && i < animations.size(); i++) {
            // Each row wraps its JSON entry in an AnimationModule and keeps its index, which
            // removeItems later reads back as a position.
            items.add(new AnimationActionPrefItem(this, new AnimationModule(getKContext(), animations.get(i).getAsJsonObject()), i));
        }
        return items;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The add item is shown or hidden by the base class according to canAddItems().
        new MenuItemBuilder(requireActivity(), menu)
                .addIconItem(R.id.action_add, R.string.action_add, CommunityMaterial.Icon.cmd_plus);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // DISABLED drives nothing, so it is not offered
            List<String> labels = Arrays.asList(EnumOptionUtils.getLabels(requireContext(), AnimationType.class.getName()));
            new MaterialDialog.Builder(requireContext())
                    .title(R.string.action_add)
                    .items(labels.subList(1, labels.size()))
                    .itemsCallback((dialog, view, which, text) -> addAnimation(AnimationType.values()[which + 1]))
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addAnimation(AnimationType type) {
        JsonObject json = new JsonObject();
        // Stores the enum name, so renaming an enum constant changes what is written.
        json.addProperty("type", type.name());
        getModule().addAnimation(new AnimationModule(getKContext(), json));
        // Posting the module's update flags tells the preview to redraw with the new animation.
        ContentUpdater.getInstance().postFlags(getModule().getUpdateFlags());
    }

    @Override
    protected void removeItems(String[] keys) {
        // Removal goes from the highest position down. Example: keys "0" and "2" remove index 2
        // and then index 0, so index 0 still names the right entry.
        for (int position : positionsFromLast(keys)) {
            getModule().removeAnimation(position);
        }
        ContentUpdater.getInstance().postFlags(getModule().getUpdateFlags());
    }

    @Override
    protected boolean isSortable() {
        // Row positions double as animation indices, so rows are never reordered.
        return false;
    }
}
