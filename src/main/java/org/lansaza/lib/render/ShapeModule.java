/*
 * Feeds the "shape_" settings to a ShapeView, on top of the paint handled by PaintModule. A path
 * shape keeps its formula in pathParser: setting "shape_path" parses it and evaluates it against
 * this module at once. The parser's flags, features and keys join the used flags, so onUpdate and
 * onGlobalChanged invalidate "shape_path" when its inputs change. Rotation is run by the view's
 * rotation helper on every update.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.PathScaleMode;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.options.Shape;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.ShapeView;

/**
 * Draws a shape ("shape_" settings) with the paint of a {@link PaintModule}. A path shape takes
 * its SVG path from the formula in "shape_path".
 */
public class ShapeModule extends PaintModule {

    /**
     * Both made in onCreateView.
     */
    private ShapeView shapeView;
    private Expression pathParser;

    public ShapeModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    @Override
    protected void onCreateView() {
        shapeView = new ShapeView(getKContext(), onRoot());
        pathParser = new Expression(getKContext());
    }

    @Override
    protected View onGetView() {
        return shapeView;
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (!key.startsWith("shape_")) {
            return super.onDataChanged(key);
        }
        switch (key) {
            case "shape_type":
                shapeView.setShape(getEnum(Shape.class, key));
                break;
            case "shape_width":
                shapeView.setShapeWidth(getSize(key));
                // Width and height also rebuild the paint's content request; no other shape key
                // does.
                invalidateContentRequest();
                break;
            case "shape_height":
                shapeView.setShapeHeight(getSize(key));
                invalidateContentRequest();
                break;
            case "shape_corners":
                shapeView.setCorners(getSize(key));
                break;
            case "shape_angle":
                shapeView.setAngle(getFloat(key));
                break;
            case "shape_path":
                pathParser.setExpression(getString(key));
                // Evaluated right away, and the flags are marked dirty because the parser's flags
                // follow the new formula.
                shapeView.setPath(pathParser.evaluate(this));
                markUsedFlagsAsDirty();
                break;
            case "shape_path_scale":
                shapeView.setPathScale(getEnum(PathScaleMode.class, key));
                break;
            case "shape_rotate_mode":
                shapeView.setRotateMode(getEnum(Rotate.class, key));
                // Among the rotation keys, only the mode marks the flags dirty.
                markUsedFlagsAsDirty();
                break;
            case "shape_rotate_offset":
                shapeView.setRotateOffset(getFloat(key));
                break;
            case "shape_rotate_radius":
                shapeView.setRotateRadius(getSize(key));
                break;
            default:
                // Other "shape_" keys return false and do not reach the parent.
                return false;
        }
        return true;
    }

    @Override
    protected void onScalingChanged() {
        super.onScalingChanged();
        // Re-reads every size setting so the view follows the new scaling.
        shapeView.setShapeWidth(getSize("shape_width"));
        shapeView.setShapeHeight(getSize("shape_height"));
        shapeView.setCorners(getSize("shape_corners"));
        shapeView.setRotateRadius(getSize("shape_rotate_radius"));
    }

    @Override
    protected void onFillUsedFlags(@NonNull UpdateFlags added, @NonNull FeatureFlags features, @NonNull Set<String> keys) {
        super.onFillUsedFlags(added, features, keys);
        added.merge(pathParser.getUpdateFlags());
        features.merge(pathParser.getFeatureFlags());
        keys.addAll(pathParser.getUsedKeys());
    }

    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        boolean redraw = super.onUpdate(flags);
        // Any update the path formula uses invalidates "shape_path" and forces a redraw.
        if (flags.matchesAny(pathParser.getUpdateFlags())) {
            invalidate("shape_path");
            redraw = true;
        }
        // The helper is called first, so rotation updates even when redraw is already true.
        return shapeView.getRotationHelper().onUpdate(flags) || redraw;
    }

    @Override
    protected void onGlobalChanged(@NonNull String key) {
        super.onGlobalChanged(key);
        // Only globals the path formula reads invalidate the path.
        if (pathParser.usesGlobal(key)) {
            invalidate("shape_path");
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_shape_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_shape_description);
    }

    @Override
    public String getSummary() {
        return getEnum(Shape.class, "shape_type").label(getContext());
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_shape_plus;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_shape;
    }
}
