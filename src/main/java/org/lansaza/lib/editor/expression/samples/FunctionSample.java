/*
 * Presents one documented function as a Sample. Its title and description come from the function,
 * and its icon is the function's vector resource tinted with the theme's kustomIcons color. Its
 * URI leads FormulaSample.loadSamples to that function's examples.
 */
package org.lansaza.lib.editor.expression.samples;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import org.lansaza.lockscreen.R;
import org.lansaza.lib.parser.functions.DocumentedFunction;
import org.lansaza.lib.utils.ThemeAttrs;

public class FunctionSample extends Sample {

    private final DocumentedFunction function;

    FunctionSample(Context context, DocumentedFunction function) {
        super(function.getTitle(context), function.getDescription(context), -1);
        this.function = function;
    }

    @Override
    public Drawable getIcon(Context context) {
        VectorDrawableCompat vdGetter = VectorDrawableCompat.create(context.getResources(),
                function.getIcon(), null);
        // VectorDrawableCompat.create can return null, in which case no tint is applied and a null
        // icon is returned.
        if (vdGetter != null) {
            vdGetter.setTint(ThemeAttrs.instance
                    .getThemeColor(context, R.attr.kustomIcons));
        }
        return vdGetter;
    }

    @Override
    public Uri getUri() {
        return FormulaSample.functionUri(function.getName());
    }
}
