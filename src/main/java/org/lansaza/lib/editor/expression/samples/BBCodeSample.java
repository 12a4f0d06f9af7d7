/*
 * Sample-list entry that leads to the BBCode sample set: its label and description come from
 * string resources, its icon is a bold-format glyph, its URI comes from FormulaSample.bbCodeUri(),
 * and -2 is passed as Sample's third argument.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.R;
import org.lansaza.lib.utils.ThemeAttrs;

class BBCodeSample extends Sample {


    BBCodeSample(Context context) {
        super(
                context.getString(R.string.editor_text_function_bbcode),
                context.getString(R.string.editor_text_function_bbcode_desc),
                -2
        );
    }

    @Override
    public Drawable getIcon(Context context) {
        return ThemeAttrs.INSTANCE.createIconDrawable(CommunityMaterial.Icon.cmd_format_bold, context);
    }

    @Override
    public Uri getUri() {
        return FormulaSample.bbCodeUri();
    }
}
