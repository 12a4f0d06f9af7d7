/*
 * Maps an animation-center preset to a screen index along one axis, read from the render state of
 * a KContext, and builds its display label. getScreen picks the row or the column path, and both
 * follow the same rules. FIRST is 0, LAST is the max value and CENTER is the half value. CENTER_Mn
 * and CENTER_Pn step n away from the half value and are clamped to 0 or the max. SCREENn yields n
 * - 1 with no clamp.
 */
package org.lansaza.lib.options;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.IllegalFormatException;

import resources.R;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Specifies the animation center
 */
public enum AnimationCenter implements OptionLabel {
    CENTER,
    FIRST,
    LAST,
    SCREEN1,
    SCREEN2,
    SCREEN3,
    SCREEN4,
    SCREEN5,
    SCREEN6,
    SCREEN7,
    SCREEN8,
    SCREEN9,
    CENTER_M1,
    CENTER_M2,
    CENTER_M3,
    CENTER_P1,
    CENTER_P2,
    CENTER_P3,;

    private static final String TAG = KLog.tagFor(AnimationCenter.class);

    /**
     * Lazy cache for toInteger, where -1 means not yet computed; enum constants are singletons, so
     * each constant computes it once for all callers.
     */
    private int mAsInteger = -1;

    /**
     * Column index for this preset. With getHalfColumns() 2 and getMaxColumnsValue() 4: CENTER_M3
     * gives max(0, -1) = 0, CENTER_P3 gives min(4, 5) = 4, and SCREEN3 gives 2.
     */
    private int getXScreen(KContext ctx) {
        final KContext.RenderState rc = ctx.getRenderState();
        switch (this) {
            case FIRST:
                return 0;
            case LAST:
                return rc.getMaxColumnsValue();
            case CENTER_M1:
                return Math.max(0, rc.getHalfColumns() - 1);
            case CENTER_M2:
                return Math.max(0, rc.getHalfColumns() - 2);
            case CENTER_M3:
                return Math.max(0, rc.getHalfColumns() - 3);
            case CENTER_P1:
                return Math.min(rc.getMaxColumnsValue(), rc.getHalfColumns() + 1);
            case CENTER_P2:
                return Math.min(rc.getMaxColumnsValue(), rc.getHalfColumns() + 2);
            case CENTER_P3:
                return Math.min(rc.getMaxColumnsValue(), rc.getHalfColumns() + 3);
            case CENTER:
                return rc.getHalfColumns();
            default:
                // Reached only by SCREEN1 to SCREEN9, since every other constant has its own case;
                // toInteger is 1-based, so SCREEN1 maps to index 0.
                return toInteger() - 1;
        }
    }


    /**
     * Row counterpart of getXScreen with the same cases, using getHalfRows and getMaxRowsValue.
     */
    private int getYScreen(KContext ctx) {
        final KContext.RenderState rc = ctx.getRenderState();
        switch (this) {
            case FIRST:
                return 0;
            case LAST:
                return rc.getMaxRowsValue();
            case CENTER_M1:
                return Math.max(0, rc.getHalfRows() - 1);
            case CENTER_M2:
                return Math.max(0, rc.getHalfRows() - 2);
            case CENTER_M3:
                return Math.max(0, rc.getHalfRows() - 3);
            case CENTER_P1:
                return Math.min(rc.getMaxRowsValue(), rc.getHalfRows() + 1);
            case CENTER_P2:
                return Math.min(rc.getMaxRowsValue(), rc.getHalfRows() + 2);
            case CENTER_P3:
                return Math.min(rc.getMaxRowsValue(), rc.getHalfRows() + 3);
            case CENTER:
                return rc.getHalfRows();
            default:
                return toInteger() - 1;
        }
    }

    /**
     * Parses only the last character of the name, e.g. SCREEN7 gives 7, which is enough because
     * the highest is SCREEN9; non-SCREEN constants cache 1.
     */
    private int toInteger() {
        if (mAsInteger < 0) {
            String name = toString();
            if (name.startsWith("SCREEN")) {
                mAsInteger = Integer.parseInt(name.substring(name.length() - 1));
            } else {
                mAsInteger = 1;
            }
        }
        return mAsInteger;
    }

    /**
     * Returns the animation center for this requested preset
     *
     * @param ctx context
     * @param vertical if vertical or not
     * @return the corresponding screen
     */
    public int getScreen(@NonNull KContext ctx, boolean vertical) {
        int coord;
        if (vertical) {
            coord = getYScreen(ctx);
        } else {
            coord = getXScreen(ctx);
        }
        return coord;
    }

    /**
     * @inheritDoc
     */
    @Override
    public String label(@NonNull Context context) {
        String name = toString();
        try {

            // SCREEN constants format their number into the string; CENTER_P and CENTER_M strip
            // the prefix and pass the remaining digit, so CENTER_M2 passes 2, while CENTER, FIRST
            // and LAST fall through to EnumOptionUtils.
            if (name.startsWith("SCREEN")) {
                return context.getString(R.string.option_animationcenter_screen, toInteger());
            } else if (name.startsWith("CENTER_P")) {
                return context.getString(R.string.option_animationcenter_center_plus,
                        Integer.parseInt(name.replace("CENTER_P", "")));
            } else if (name.startsWith("CENTER_M")) {
                return context.getString(R.string.option_animationcenter_center_minus,
                        Integer.parseInt(name.replace("CENTER_M", "")));
            }
            return EnumOptionUtils.getLabel(context, this);
        } catch (IllegalFormatException e) {
            KLog.warn(TAG, "Unable to traslate string: " + e.getMessage());
        }
        // Reached only when a format string rejects its argument, so the raw constant name is
        // shown instead.
        return name;
    }
}
