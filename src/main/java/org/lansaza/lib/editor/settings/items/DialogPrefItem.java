/*
 * A row that shows a DialogLinkPreference. The dialog class and the value formatter are set
 * through chained setters and passed to the view on every bind.
 */
package org.lansaza.lib.editor.settings.items;

import androidx.annotation.NonNull;

import java.util.List;

import org.lansaza.lib.editor.dialogs.BaseListDialog;
import org.lansaza.lib.editor.preference.DialogLinkPreference;
import org.lansaza.lib.editor.settings.BaseRListPrefFragment;
import org.lansaza.lib.utils.IdGenerator;

public class DialogPrefItem extends AbstractSettingItem<DialogPrefItem, DialogLinkPreference> {

    private static final int TYPE_ID = IdGenerator.nextId();
    /**
     * Both fields stay null until their setters run, and bindPreference passes them on as they
     * are.
     */
    private Class<? extends BaseListDialog> dialogClass;
    private DialogLinkPreference.ValueFormatter option;

    public DialogPrefItem(@NonNull BaseRListPrefFragment fragment, @NonNull String preferenceKey) {
        super(fragment, preferenceKey);
    }

    @NonNull
    @Override
    public DialogLinkPreference createPreference() {
        return createPreferenceBuilder().dialogLinkPreference(getKey());
    }

    public DialogPrefItem setDialogClass(Class<? extends BaseListDialog> dialogClass) {
        this.dialogClass = dialogClass;
        return this;
    }

    public DialogPrefItem setOption(DialogLinkPreference.ValueFormatter option) {
        this.option = option;
        return this;
    }

    @Override
    protected void bindPreference(SettingViewHolder holder, List<Object> payloads) {
        holder.<DialogLinkPreference>getPreferenceView()
                .setDialogClass(dialogClass)
                .setFormatter(option);
    }

    @Override
    public int getType() {
        return TYPE_ID;
    }
}
