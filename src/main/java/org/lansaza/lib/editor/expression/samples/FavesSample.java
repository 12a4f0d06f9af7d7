/*
 * Sample-list entry for the saved favourites: its label and description come from string
 * resources, getUri returns FormulaSample.favesUri(), and -3 is passed as Sample's third argument.
 * The star icon is built anew on each getIcon call.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.R;
import org.lansaza.lib.utils.ThemeAttrs;

class FavesSample extends Sample {

    FavesSample(@NonNull Context context) {
        super(
                context.getString(R.string.editor_text_function_faves),
                context.getString(R.string.editor_text_function_faves_desc),
                -3
        );
    }

    @Override
    public Drawable getIcon(Context context) {
        return ThemeAttrs.INSTANCE.createIconDrawable(CommunityMaterial.Icon.cmd_star, context);
    }

    @Override
    public Uri getUri() {
        return FormulaSample.favesUri();
    }
}
