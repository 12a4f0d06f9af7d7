/*
 * Draws text evaluated from an expression along a curve through CurvedTextView. onCreateView
 * creates the view and the parser together, so every other callback relies on it having run. The
 * parser's flags, features and used globals are reported in onFillUsedFlags. onUpdate and
 * onGlobalChanged invalidate the expression only when a change concerns it, and settings outside
 * text_ go to PaintModule.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.CurvedTextMode;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.CurvedTextView;

/**
 * Draws the evaluated "text_expression" along an arc ("text_" settings).
 */
public class CurvedTextModule extends PaintModule {

    private CurvedTextView curvedView;
    private Expression parser;

    public CurvedTextModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    @Override
    protected void onCreateView() {
        curvedView = new CurvedTextView(getKContext(), onRoot());
        parser = new Expression(getKContext());
    }

    @Override
    protected View onGetView() {
        return curvedView;
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (!key.startsWith("text_")) {
            // Settings without the text_ prefix belong to PaintModule, while unknown text_ keys
            // end in false without reaching it.
            return super.onDataChanged(key);
        }
        switch (key) {
            case "text_expression":
                // The expression is parsed and evaluated at once, and its flags are recollected,
                // since a new expression can depend on other update flags and globals.
                parser.setExpression(getString(key));
                curvedView.setText(parser.evaluate(this));
                markUsedFlagsAsDirty();
                break;
            case "text_family":
                curvedView.setTypeface(new ModuleResource.Builder(getString(key)).build());
                break;
            case "text_size":
                curvedView.setTextSize(getSize(key));
                break;
            case "text_mode":
                curvedView.setTextMode(getEnum(CurvedTextMode.class, key));
                break;
            case "text_angle":
                curvedView.setTextAngle(getFloat(key));
                break;
            case "text_width":
                curvedView.setTextWidth(getSize(key));
                break;
            case "text_spacing":
                curvedView.setTextSpacing(getSize(key));
                break;
            case "text_ratio":
                curvedView.setTextRatio(getFloat(key));
                break;
            case "text_skew":
                curvedView.setTextSkew(getFloat(key));
                break;
            case "text_rotate_mode":
                curvedView.setRotateMode(getEnum(Rotate.class, key));
                // The rotate mode is state of the view's rotation helper, so used flags are
                // recollected, as they are for the expression.
                markUsedFlagsAsDirty();
                break;
            case "text_rotate_offset":
                curvedView.setRotateOffset(getFloat(key));
                break;
            case "text_rotate_radius":
                curvedView.setRotateRadius(getSize(key));
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onScalingChanged() {
        // After the base class's sizes, every size setting is read again, because getSize results
        // depend on scaling.
        super.onScalingChanged();
        curvedView.setTextSize(getSize("text_size"));
        curvedView.setTextWidth(getSize("text_width"));
        curvedView.setTextSpacing(getSize("text_spacing"));
        curvedView.setRotateRadius(getSize("text_rotate_radius"));
    }

    @Override
    protected void onFillUsedFlags(@NonNull UpdateFlags added, @NonNull FeatureFlags features, @NonNull Set<String> keys) {
        super.onFillUsedFlags(added, features, keys);
        // Merges what the current expression needs, so that onUpdate and onGlobalChanged can react
        // to exactly those flags and globals.
        added.merge(parser.getUpdateFlags());
        features.merge(parser.getFeatureFlags());
        keys.addAll(parser.getUsedKeys());
    }

    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        boolean redraw = super.onUpdate(flags);
        // When an update touches any flag the expression depends on, text_expression is
        // invalidated; it is the key whose change re-evaluates the parser in onDataChanged.
        if (flags.matchesAny(parser.getUpdateFlags())) {
            invalidate("text_expression");
            redraw = true;
        }
        // The rotation helper is called first so that it runs even when redraw is already true;
        // with the operands swapped, || would skip it.
        return curvedView.getRotationHelper().onUpdate(flags) || redraw;
    }

    @Override
    protected void onGlobalChanged(@NonNull String key) {
        super.onGlobalChanged(key);
        // Only globals that the expression reads trigger a re-evaluation.
        if (parser.usesGlobal(key)) {
            invalidate("text_expression");
        }
    }

    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        // Only a font set on this module is considered.
        String font = hasPreference("text_family") ? getString("text_family") : null;
        if (ModuleResource.isResourceUri(font)) {
            resources.add(new ModuleResource.Builder(font).build());
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_curved_text_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_curved_text_description);
    }

    @Override
    public String getSummary() {
        // The parser is null until onCreateView runs, so the summary is empty before the view
        // exists.
        return parser != null ? parser.evaluate(this) : "";
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_vector_curve;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_curved_text;
    }
}
