/*
 * Turns a SeriesMode into a list of texts and a current item for a SeriesView. refreshValues asks
 * the mode for the count, each value and the current one, using formulaParser for the values and
 * currentParser for the current; the texts pass through the chosen text filters. Setting changes
 * under "series_" recompute the list, while those under "style_" go straight to the view. The
 * flags, features and globals of the mode and both parsers are gathered in onFillUsedFlags, and
 * onUpdate and onGlobalChanged recompute the list when one of them changes.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.GrowMode;
import org.lansaza.lib.options.ProgressStyle;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.options.SeriesMode;
import org.lansaza.lib.options.SeriesSpacingMode;
import org.lansaza.lib.options.TextAlign;
import org.lansaza.lib.options.TextFilter;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.SeriesView;
import org.lansaza.lib.render.view.TextModuleView;

/**
 * Draws a series of values (hours, minutes, days, battery steps, or a custom formula of "index"),
 * the current one grown ("series_" and "style_" settings).
 */
public class SeriesModule extends PaintModule {

    /**
     * The view and both parsers are made together in onCreateView.
     */
    private SeriesView seriesView;
    private Expression formulaParser;
    private Expression currentParser;

    public SeriesModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    @Override
    protected void onCreateView() {
        seriesView = new SeriesView(getKContext(), onRoot());
        formulaParser = new Expression(getKContext());
        currentParser = new Expression(getKContext());
    }

    @Override
    protected View onGetView() {
        return seriesView;
    }

    private SeriesMode getMode() {
        return getEnum(SeriesMode.class, "series_series");
    }

    /**
     * Evaluates every value of the series and the current one
     */
    private void refreshValues() {
        // Returns early until the module is created; onFirstUpdate runs it again.
        if (!isModuleCreated()) {
            return;
        }
        SeriesMode mode = getMode();
        KContext context = getKContext();
        // Without a "series_count" setting 10 is passed, and the mode decides the final count from
        // it; a fractional setting is cut, e.g. 7.9 becomes 7.
        int count = mode.getCount(context, hasPreference("series_count") ? (int) getFloat("series_count") : 10);
        EnumSet<TextFilter> filter = getEnumSet(TextFilter.class, "series_filter");
        List<String> values = new ArrayList<>();
        // Each index from 0 to count minus one goes through the formula parser; the filters apply
        // to the values, not to the current one.
        for (int i = 0; i < count; i++) {
            values.add(TextModuleView.applyFilters(mode.getValue(i, context, formulaParser), filter));
        }
        seriesView.setValues(values, mode.getCurrent(context, currentParser));
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (key.startsWith("series_")) {
            switch (key) {
                case "series_formula":
                    // A new formula changes the parser's flags and keys, so they are gathered
                    // again; the list is then rebuilt below.
                    formulaParser.setExpression(getString(key));
                    markUsedFlagsAsDirty();
                    break;
                case "series_current":
                    currentParser.setExpression(getString(key));
                    markUsedFlagsAsDirty();
                    break;
                case "series_series":
                    markUsedFlagsAsDirty();
                    break;
                // Rotation keys return before the rebuild since they change no value; of them,
                // only the mode marks the flags dirty.
                case "series_rotate_mode":
                    seriesView.setRotateMode(getEnum(Rotate.class, key));
                    markUsedFlagsAsDirty();
                    return true;
                case "series_rotate_offset":
                    seriesView.setRotateOffset(getFloat(key));
                    return true;
                case "series_rotate_radius":
                    seriesView.setRotateRadius(getSize(key));
                    return true;
            }
            // Reached by the three cases above and by any other series key, such as the count or
            // the filter.
            refreshValues();
            return true;
        } else if (key.startsWith("style_")) {
            // Style keys only set the view; an unknown one returns false and never reaches the
            // parent.
            switch (key) {
                case "style_style":
                    seriesView.setSeriesStyle(getEnum(ProgressStyle.class, key));
                    break;
                case "style_mode":
                    seriesView.setSpacingMode(getEnum(SeriesSpacingMode.class, key));
                    break;
                case "style_size":
                    seriesView.setItemSize(getSize(key));
                    break;
                case "style_spacing":
                    seriesView.setSpacing(getSize(key));
                    break;
                case "style_tsize":
                    seriesView.setTextSize(getSize(key));
                    break;
                case "style_tfamily":
                    seriesView.setTypeface(new ModuleResource.Builder(getString(key)).build());
                    break;
                case "style_align":
                    seriesView.setTextAlign(getEnum(TextAlign.class, key));
                    break;
                case "style_gmode":
                    seriesView.setGrowMode(getEnum(GrowMode.class, key));
                    break;
                case "style_grow":
                    seriesView.setGrowAmount(getFloat(key));
                    break;
                case "style_rotate":
                    seriesView.setItemRotation(getFloat(key));
                    break;
                default:
                    return false;
            }
            return true;
        }
        return super.onDataChanged(key);
    }

    @Override
    protected void onFirstUpdate() {
        super.onFirstUpdate();
        refreshValues();
    }

    @Override
    protected void onScalingChanged() {
        super.onScalingChanged();
        // Every size setting is read again so the view gets its sizes at the new scaling.
        seriesView.setItemSize(getSize("style_size"));
        seriesView.setSpacing(getSize("style_spacing"));
        seriesView.setTextSize(getSize("style_tsize"));
        seriesView.setRotateRadius(getSize("series_rotate_radius"));
    }

    @Override
    protected void onFillUsedFlags(@NonNull UpdateFlags added, @NonNull FeatureFlags features, @NonNull Set<String> keys) {
        super.onFillUsedFlags(added, features, keys);
        // The mode adds its own flags, then both parsers add the flags, features and global keys
        // their formulas use.
        getMode().getUsedFlags(added);
        for (Expression parser : new Expression[]{formulaParser, currentParser}) {
            added.merge(parser.getUpdateFlags());
            features.merge(parser.getFeatureFlags());
            keys.addAll(parser.getUsedKeys());
        }
    }

    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        boolean redraw = super.onUpdate(flags);
        // Recomputes when the mode needs it or when the flags touch either formula.
        if (getMode().needsUpdate(flags) || flags.matchesAny(formulaParser.getUpdateFlags())
                || flags.matchesAny(currentParser.getUpdateFlags())) {
            refreshValues();
            redraw = true;
        }
        // The rotation helper is called first, so it runs on every update even when redraw is
        // already true.
        return seriesView.getRotationHelper().onUpdate(flags) || redraw;
    }

    @Override
    protected void onGlobalChanged(@NonNull String key) {
        super.onGlobalChanged(key);
        // Only globals read by one of the formulas rebuild the list.
        if (formulaParser.usesGlobal(key) || currentParser.usesGlobal(key)) {
            refreshValues();
        }
    }

    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        // An unset family is passed on as null.
        String font = hasPreference("style_tfamily") ? getString("style_tfamily") : null;
        // Only a font given as a resource uri is listed among the module's resources.
        if (ModuleResource.isResourceUri(font)) {
            resources.add(new ModuleResource.Builder(font).build());
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_series_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_series_description);
    }

    @Override
    public String getSummary() {
        return getMode().label(getContext());
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_format_list_numbers;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_series;
    }
}
