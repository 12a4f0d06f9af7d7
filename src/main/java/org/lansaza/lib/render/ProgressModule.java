/*
 * Shows a configurable progress indicator by forwarding each changed setting to a ProgressView
 * created in onCreateView. onDataChanged routes keys by their prefix ("style_", "progress_",
 * "color_") to the matching view setter. Length values are read through getSize, so
 * onScalingChanged reapplies the three size-based settings. A lazily created Expression evaluates
 * the multi-color setting; onUpdate, onGlobalChanged and onFillUsedFlags use it to decide when
 * that color has to be recomputed. The view must exist before onDataChanged, onScalingChanged or
 * onUpdate run, because they call it without checks.
 */
package org.lansaza.lib.render;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import resources.R;

import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.Progress;
import org.lansaza.lib.options.ProgressAlign;
import org.lansaza.lib.options.ProgressColorMode;
import org.lansaza.lib.options.ProgressMode;
import org.lansaza.lib.options.ProgressShape;
import org.lansaza.lib.options.ProgressStyle;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.ProgressView;
import org.lansaza.lib.utils.UnitHelper;

/**
 * A {@link ProgressModule} renders progress info using a configurable style, shape and colors.
 */
public class ProgressModule extends RenderModule {
    @SuppressWarnings("unused")
    private final static String TAG = KLog.tagFor(ProgressModule.class);

    /**
     * Created once in onCreateView and returned as this module's view; the update methods cast
     * getView() back to it.
     */
    private ProgressView progressView;
    /**
     * Stays null until "color_mcolor" is first applied; the other methods treat null as "no color
     * expression in use".
     */
    private Expression colorHelper;

    public ProgressModule(KContext ktx, RenderModule parent, JsonObject obj) {
        super(ktx, parent, obj);
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_progress_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_progress_description);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_progress;
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_chart_arc;
    }

    @Override
    public String getSummary() {
        Progress progress = getEnum(Progress.class, "progress_progress");
        ProgressStyle style = getEnum(ProgressStyle.class, "style_style");
        ProgressMode mode = getEnum(ProgressMode.class, "progress_mode");
        // Produces, for example, "progress (style, mode)" from the three enum labels in the
        // current context's language.
        return String.format("%s (%s, %s)", progress.label(getContext()), style.label(getContext()), mode.label(getContext()));
    }

    @Override
    protected void onCreateView() {
        this.progressView = new ProgressView(getKContext(), onRoot());
    }

    /**
     * Nothing is applied until both keys exist. The count is stored as a float and truncated, so
     * 4.9 becomes 4 before getSplitCount turns it into the item count.
     */
    private void applyProgress() {
        if (hasPreference("progress_progress") && hasPreference("progress_count")) {
            Progress progress = getEnum(Progress.class, "progress_progress");
            progressView.setProgress(progress);
            int count = (int) getFloat("progress_count");
            progressView.setItemCount(progress.getSplitCount(count));
        }
    }

    @Override
    protected boolean onDataChanged(String key) {

        // Every "style_" key returns true. Among "progress_" keys only the mode and the three
        // rotation keys do, and all "color_" keys return false.
        if (key.startsWith("style_")) {
            if (key.equals("style_style")) {
                progressView.setProgressStyle(getEnum(ProgressStyle.class, key));
            } else if (key.equals("style_shape")) {
                progressView.setProgressShape(getEnum(ProgressShape.class, key));
            } else if (key.equals("style_size")) {
                progressView.setSize(getSize(key));
            } else if (key.equals("style_width")) {
                progressView.setShapeWidth(getFloat(key));
            } else if (key.equals("style_height")) {
                progressView.setShapeHeight(getSize(key));
            } else if (key.equals("style_grow")) {
                // The stored value is scaled down tenfold, so a setting of 5 gives a grow amount
                // of 0.5.
                progressView.setGrowAmount(getFloat(key) / 10);
            } else if (key.equals("style_align")) {
                progressView.setAlign(getEnum(ProgressAlign.class, key));
            } else if (key.equals("style_rotate")) {
                progressView.setItemRotation(getFloat(key));
            } else if (key.equals("progress_count")) {
                    progressView.setItemCount((int) getFloat(key));
            }
            return true;

        } else if (key.startsWith("progress_")) {
            if (key.equals("progress_mode")) {
                progressView.setProgressMode(getEnum(ProgressMode.class, key));
                return true;
            } else if (key.equals("progress_progress") || key.equals("progress_count")) {
                // Either key recomputes both progress type and split count, so the count always
                // matches the current progress type.
                applyProgress();
            } else if (key.equals("progress_min")) {
                progressView.setMin(getFloat(key));
            } else if (key.equals("progress_max")) {
                progressView.setMax(getFloat(key));
            } else if (key.equals("progress_level")) {
                progressView.setLevel(getFloat(key));
            } else if (key.equals("progress_rotate_mode")) {
                progressView.setRotateMode(getEnum(Rotate.class, key));
                return true;
            } else if (key.equals("progress_rotate_offset")) {
                progressView.setRotateOffset(getFloat(key));
                return true;
            } else if (key.equals("progress_rotate_radius")) {
                progressView.setRotateRadius(getSize(key));
                return true;
            }
        } else if (key.startsWith("color_")) {
            if (key.equals("color_fgcolor")) {
                // The second argument is the fallback color handed to getColor for this key.
                progressView.setFgColor(getColor(getString(key), Color.WHITE));

            } else if (key.equals("color_bgcolor")) {
                progressView.setBgColor(getColor(getString(key), Color.GRAY));

            } else if (key.equals("color_tcolor")) {
                progressView.setGradientColor(getColor(getString(key), Color.DKGRAY));

            } else if (key.equals("color_color")) {
                progressView.setProgressColorMode(getEnum(ProgressColorMode.class, key));
            } else if (key.equals("color_mode")) {
                PaintMode colorFilter = getEnum(PaintMode.class, key);
                progressView.setProgressColorFilter(colorFilter);
                // Feature 2 is requested with true whenever the paint mode differs from NORMAL and
                // with false otherwise.
                requestFeature(2, colorFilter != PaintMode.NORMAL);
            } else if (key.equals("color_mcolor")) {
                if (colorHelper == null) {
                    colorHelper = new Expression(getKContext());
                }
                colorHelper.setExpression(getString(key));
                // The expression may return several colors separated by commas. For example,
                // "#ff0000,#0000ff" yields a two-color gradient, and any entry that fails to parse
                // becomes dark gray. An empty result leaves the previous gradient unchanged.
                String mcolor = colorHelper.evaluate(this);
                if (!TextUtils.isEmpty(mcolor)) {
                    String[] list = mcolor.split(",");
                    int[] colors = new int[list.length];
                    for (int i = 0; i < list.length; i++) {
                        colors[i] = UnitHelper.parseColor(list[i], Color.DKGRAY);
                    }
                    progressView.setGradientColors(colors);
                }
            }
        }
        return false;
    }

    @Override
    protected View onGetView() {
        return progressView;
    }

    @Override
    protected void onScalingChanged() {
        // Only these three settings are read through getSize, so they are the ones that depend on
        // scaling.
        progressView.setSize(getSize("style_size"));
        progressView.setShapeHeight(getSize("style_height"));
        progressView.setRotateRadius(getSize("progress_rotate_radius"));
    }

    @Override
    protected boolean onUpdate(UpdateFlags updateFlags) {
        boolean updated = false;
        // A progress source that reacts to these flags re-invalidates "progress_progress", so the
        // progress is applied again.
        if (((ProgressView) getView()).getProgress().needsUpdate(updateFlags)) {
            invalidate("progress_progress");
            updated = true;
        }

        // Returns at once, so when the color expression matches, the rotation check below is
        // skipped.
        if (colorHelper != null && updateFlags.matchesAny(colorHelper.getUpdateFlags())) {
            invalidate("color_mcolor");
            return true;
        }

        // Rotation only needs a redraw, so it sets the result without invalidating any key.
        if (((ProgressView) getView()).getRotationHelper().needsUpdate(updateFlags)) {
            updated = true;
        }

        return updated;
    }

    @Override
    protected void onFillUsedFlags(UpdateFlags updateFlags, FeatureFlags featureFlags, Set<String> prefUsed) {
        // Reports the expression's flags and the preferences it reads together with those of the
        // progress source and rotation mode, so the module is told about changes to any of them.
        if (colorHelper != null) {
            updateFlags.merge(colorHelper.getUpdateFlags());
            prefUsed.addAll(colorHelper.getUsedPrefs());
        }
        ((ProgressView) getView()).getProgress().getUsedFlags(updateFlags);
        ((ProgressView) getView()).getRotationMode().getFlags(updateFlags, featureFlags);
    }


    @CallSuper
    @Override
    protected void onGlobalChanged(@NonNull String key) {
        // The parent handling runs first; the color expression is then re-evaluated only when it
        // reads the changed global.
        super.onGlobalChanged(key);
        /* If we have a expression helper, we may need to update the color
           expression variable containing global value */
        if (colorHelper != null) {
            if (colorHelper.usesGlobal(key)) {
                invalidate("color_mcolor");
            }
        }
    }
}
