/*
 * Lists every AnimationAction by its label and, on a tap, writes the chosen action into the
 * animation slot that the ANIMATION_INDEX argument names on the edited module. After the write,
 * the module's update flags are posted so that views watching them can refresh. Then the editor
 * pops back to the previous screen.
 */
package org.lansaza.lib.editor;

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
import org.lansaza.lib.options.AnimationAction;
import org.lansaza.lib.render.RenderModule;

/**
 * Picks the action of the module's animation at ANIMATION_INDEX, stores it and closes.
 */
public class AnimationPickerDialog extends ModuleEditorFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        List<String> labels = new ArrayList<>();
        for (AnimationAction action : AnimationAction.values()) {
            labels.add(action.label(inflater.getContext()));
        }
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, labels));
        // The position maps back through values(), which keeps the same declaration order as the
        // labels built above.
        list.setOnItemClickListener((parent, view, position, id) -> onActionPicked(AnimationAction.values()[position]));
        return list;
    }

    private void onActionPicked(AnimationAction action) {
        RenderModule module = getModule();
        if (module != null) {
            module.setAnimationValue(requireArguments().getInt("org.lansaza.args.editor.ANIMATION_INDEX"), "action", action);
            ContentUpdater.getInstance().postFlags(module.getUpdateFlags());
        }
        // This runs even when no module is found, so the picker always closes after a tap.
        getEditorActivity().navigateBack(null);
    }
}
