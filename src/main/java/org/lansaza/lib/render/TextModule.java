/*
 * Shows text computed from an expression that is evaluated against this module, and passes each
 * "text_"-prefixed setting to a TextModuleView. onCreateView builds the view and the Expression
 * together, and every other callback except getSummary uses both without a null check. Setting
 * changes arrive through onDataChanged. Global changes, update flags that match the expression's
 * own flags, and rotation updates all re-run it by invalidating a key. onFillUsedFlags exports the
 * expression's update flags, feature flags and keys, and upgrade rewrites settings saved by older
 * versions.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.FontSize;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.options.TextAlign;
import org.lansaza.lib.options.TextFilter;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.RenderView;
import org.lansaza.lib.render.view.TextModuleView;
import org.lansaza.lib.utils.JsonUtils;

public class TextModule extends PaintModule {
    private TextModuleView textView;
    private Expression parser;

    public TextModule(KContext ctx, RenderModule moduleParent, JsonObject moduleConfig) {
        super(ctx, moduleParent, moduleConfig);
    }

    /**
     * Returns a resource for the "text_family" setting, or null when that setting is unset.
     * setTypeface and onGetResources both call this, so the view and the reported resource list
     * name the same font.
     */
    private ModuleResource createTypeface() {
        String fontName = getString("text_family");
        return fontName != null ? new ModuleResource.Builder(fontName).build() : null;
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_text_title);
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_format_font;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_text;
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_text_description);
    }

    @Override
    public String getSummary() {
        // Evaluates the expression again on each call and returns "" when onCreateView has not yet
        // created the parser.
        return (parser != null) ? parser.evaluate(this) : "";
    }

    @Override
    protected void onCreateView() {
        textView = new TextModuleView(getKContext(), onRoot());
        parser = new Expression(getKContext());
    }

    @Override
    protected View onGetView() {
        return textView;
    }

    @Override
    protected boolean onDataChanged(String key) {
        // Any key with the "text_" prefix is consumed here and returns true, even if no branch
        // below matches it. All other keys go to the superclass.
        if (key.startsWith("text_")) {
            if (key.equals("text_expression")) {
                String text = getString(key);
                // Only a non-null expression that differs from the current one marks the used
                // flags dirty, because new text may depend on other keys or flags. Storing the
                // same text keeps the collected flags.
                if (text != null && !text.contentEquals(parser.getExpression())) {
                    markUsedFlagsAsDirty();
                }
                parser.setExpression(text);
                textView.setText(parser.evaluate(this));
            } else if (key.equals("text_size_type")) {
                textView.setFontSizeType(getEnum(FontSize.class, key));
                // The size-type, size, width and height branches also request a content
                // invalidation because they can change the measured content. The rotation, line,
                // align, filter and family branches do not.
                invalidateContentRequest();
            } else if (key.equals("text_rotate_mode")) {
                textView.setRotateMode(getEnum(Rotate.class, key));
            } else if (key.equals("text_rotate_offset")) {
                textView.setRotateOffset(getFloat(key));
            } else if (key.equals("text_rotate_radius")) {
                textView.setRotateRadius(getSize(key));
            } else if (key.equals("text_size")) {
                textView.setFontSize(getSize(key));
                invalidateContentRequest();
            } else if (key.equals("text_width")) {
                // The scaled size is truncated to an int, so 12.7 becomes 12. The same happens for
                // text_height.
                textView.setTextWidth((int) getSize(key));
                invalidateContentRequest();
            } else if (key.equals("text_height")) {
                textView.setTextHeight((int) getSize(key));
                invalidateContentRequest();
            } else if (key.equals("text_lines")) {
                // The line count is stored as a float and truncated, so 3.9 gives 3 lines.
                textView.setMaxLines((int) getFloat(key));
            } else if (key.equals("text_align")) {
                textView.setTextAlign(getEnum(TextAlign.class, key));
            } else if (key.equals("text_filter")) {
                textView.setTextFilter(getEnumSet(TextFilter.class, key));
            } else if (key.equals("text_family")) {
                textView.setTypeface(createTypeface());
            }
            return true;
        } else {
            return super.onDataChanged(key);
        }
    }

    @androidx.annotation.CallSuper
    @Override
    protected void onGlobalChanged(@NonNull String key) {
        super.onGlobalChanged(key);
        // Only globals that the expression references cause a refresh. Invalidating
        // "text_expression" targets the key that onDataChanged handles by re-evaluating the text.
        if (parser.usesGlobal(key)) {
            invalidate("text_expression");
        }
    }

    @Override
    protected void onScalingChanged() {
        super.onScalingChanged();
        // A scaling change alters what getSize returns, so each of the four size-based settings is
        // re-applied. Float settings such as the rotate offset and line count are not affected.
        textView.setFontSize(getSize("text_size"));
        textView.setTextWidth((int) getSize("text_width"));
        textView.setTextHeight((int) getSize("text_height"));
        textView.setRotateRadius(getSize("text_rotate_radius"));
    }

    @Override
    public void onFillUsedFlags(UpdateFlags destFlags, FeatureFlags destValues, Set<String> destKeys) {
        super.onFillUsedFlags(destFlags, destValues, destKeys);
        destFlags.merge(parser.getUpdateFlags());
        destValues.add(parser.getFeatureFlags().getFlags());
        destKeys.addAll(parser.getUsedKeys());
    }

    @Override
    protected boolean onUpdate(UpdateFlags flags) {
        boolean needsUpdate = super.onUpdate(flags);
        // The expression check runs before the rotation check, and each match returns true at
        // once. When flags match both, only "text_expression" is invalidated in this call.
        if (flags.matchesAny(parser.getUpdateFlags())) {
            invalidate("text_expression");
            return true;
        }

        if (((RenderView) getView()).getRotationHelper().needsUpdate(flags)) {
            invalidate("text_rotate_mode");
            return true;
        }

        return needsUpdate;
    }

    @Override
    protected void onGetResources(List<ModuleResource> resourceList, boolean forWeb) {
        super.onGetResources(resourceList, forWeb);
        resourceList.add(createTypeface());
    }

    @Override
    public void upgrade(int fromVersion) {
        super.upgrade(fromVersion);
        // Versions before 2 stored a single integer under "text_rotate". A positive value such as
        // 45 becomes MANUAL mode with offset 45, while 0 or a negative value leaves the rotation
        // settings untouched.
        if (fromVersion < 2) {
            int rotation = JsonUtils.getInt(getSettings(), "text_rotate", 0);
            if (rotation > 0) {
                setValue("text_rotate_mode", Rotate.MANUAL);
                setValue("text_rotate_offset", rotation);
            }
        }
        // Applies only to widgets upgraded from before version 10 and not inside a komponent. A
        // text size of exactly 20 becomes 80, and any other size is kept.
        if (KAppUtils.getEnvType() == KEnvType.WIDGET && fromVersion < 10
                && !inKomponent()
                && getFloat("text_size") == 20) {
            setValue("text_size", 80);
        }
    }
}
