/*
 * A preference row for a bitmap value that always shows a fixed pick prompt and, depending on the
 * BitmapMode, offers edit and crop actions next to import. The constructor wires both action
 * buttons to this view as click listener. setMode hides the buttons for every mode but BITMAP, and
 * invalidate enables them only when ModuleResource.isResource accepts the stored string.
 * onActionClicked sends the clicked id to the import, edit or crop editor. Formulas and globals
 * are both allowed, and the global picker lists bitmap globals only.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.dialogs.BitmapCropDialog;
import org.lansaza.lib.editor.dialogs.BitmapEditDialog;
import org.lansaza.lib.editor.dialogs.BitmapImportDialog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.BitmapMode;
import org.lansaza.lib.options.GlobalType;

@SuppressLint("ViewConstructor")
public final class BitmapPreference extends BasePreferenceView<BitmapPreference>  {
    private static final String TAG = KLog.tagFor(BitmapPreference.class);
    private TextView valueView;
    private ImageView editButton;
    private ImageView cropButton;
    /**
     * Defaults to BITMAP, so edit and crop stay visible until setMode picks another mode.
     */
    private BitmapMode mode = BitmapMode.BITMAP;

    public BitmapPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
        editButton = findViewById(R.id.action_edit);
        cropButton = findViewById(R.id.action_crop);

        editButton.setOnClickListener(this);
        cropButton.setOnClickListener(this);

        setActionIcon(R.id.action_edit, CommunityMaterial.Icon.cmd_auto_fix);
        setActionIcon(R.id.action_crop, CommunityMaterial.Icon.cmd_crop_rotate);

    }

    @Override
    protected boolean allowsFormula() {
        return true;
    }

    @Override
    protected boolean allowsGlobal() {
        return true;
    }

    /**
     * Returns this so calls can chain. In VECTOR or MOVIE mode both buttons become GONE, which
     * also removes the space they took in the layout, not just their image.
     */
    public BitmapPreference setMode(BitmapMode mode) {
        this.mode = mode;
        this.editButton.setVisibility(this.mode == BitmapMode.BITMAP ? View.VISIBLE : View.GONE);
        this.cropButton.setVisibility(this.mode == BitmapMode.BITMAP ? View.VISIBLE : View.GONE);
        return this;
    }

    @Override
    protected View createValueView(Context context) {
        return inflate(context, R.layout.kw_preference_bitmap_picker, null);
    }

    @Override
    protected CharSequence getDisplayValue() {
        return getStringValue();
    }

    @Override
    protected String getFormulaTip() {
        return getResources().getString(R.string.editor_text_formula_return_bitmap);
    }

    @Override
    public void invalidate() {
        Resources res = getResources();

        // The label is always the pick prompt and never the stored value, so the row does not name
        // the current image.
        valueView.setText(res.getString(R.string.editor_settings_wallpaper_bitmap_pick_desc));

        String bmpResId = getStringValue();
        // Edit and crop need an existing resource to work on, so any stored value that isResource
        // rejects leaves both actions disabled.
        boolean hasBitmap = ModuleResource.isResource(bmpResId);

        setActionEnabled(R.id.action_edit, hasBitmap);
        setActionEnabled(R.id.action_crop, hasBitmap);
        // Runs after the action states are set, so the base redraw sees the updated enabled flags.
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        // VECTOR and MOVIE modes ignore the action id and always open the import dialog. This
        // matches setMode hiding edit and crop in those modes.
        if (mode == BitmapMode.VECTOR) {
            createEditorArgs(BitmapImportDialog.class)
                    .build()
                    .start();
        } else if (mode == BitmapMode.MOVIE) {
            createEditorArgs(BitmapImportDialog.class)
                    .build()
                    .start();
        } else {

            if (aActionId == R.id.action_edit) {
                createEditorArgs(BitmapEditDialog.class)
                        .build()
                        .start();
            } else if (aActionId == R.id.action_crop) {
                createEditorArgs(BitmapCropDialog.class)
                        .build()
                        .start();
            } else if (aActionId == R.id.value) {
                createEditorArgs(BitmapImportDialog.class)
                        .build()
                        .start();
            }
        }
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.BITMAP);
    }
}
