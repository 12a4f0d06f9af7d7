/*
 * Defines the context that rendering code queries for its Android context, brokers, config,
 * globals, time, location, scaling and modules, plus RenderState, the mutable per-surface geometry
 * it hands out. RenderState turns scroll offsets and step sizes into a page grid: updateOffsets,
 * updateOffsetX/Y and setGridSize store offsets, derive maxColumns and maxRows from the step with
 * pageCount, then recompute the current column and row, and the update methods return true when
 * something moved so the caller can redraw. The crop fields double as orientation readings, and
 * the variant id or state id picks the EnvConfig. RenderStateBuilder creates a fresh state or
 * copies one field by field.
 */
package org.lansaza.lib;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.EnumSet;

import org.joda.time.DateTime;
import org.lansaza.config.BuildEnv;
import org.lansaza.config.EnvConfig;
import org.lansaza.config.variants.PresetVariant;
import org.lansaza.lib.brokers.Broker;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.location.LocationData;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.visualizer.Visualizer2;

public interface KContext {
    int REFERENCE_HEIGHT = 720;

    boolean isReady();

    Broker getBroker(BrokerType brokerType);

    Context getAndroidContext();

    EditorState getConfig();

    @Nullable
    GlobalsContext getGlobals();

    DateTime getDateTime();

    LocationData getLocation();

    double scale(double value);

    RenderState getRenderState();

    @Nullable
    RenderModule getModule(String moduleId);

    void refresh();

    // The names other callers use for the members above
    @Nullable
    default GlobalsContext getGlobalsContext() {
        return getGlobals();
    }

    default Context getAppContext() {
        return getAndroidContext();
    }

    @Nullable
    default RenderModule findModule(String moduleId) {
        return getModule(moduleId);
    }

    static Context wrapContext(Context base) {
        return KustomWindowContext.getWindowContext(base);
    }

    /**
     * Fields start at zero, with scale 1 and the default flags; columns and rows are page indices
     * derived from offsets and steps, so they only mean something once a step has been set through
     * updateOffsets, updateOffsetX/Y or setGridSize.
     */
    class RenderState {

        private static final String TAG = KLog.tagFor(RenderState.class);

        private int id = 0;

        private int variantId = 0;

        private int widgetId = 0;

        private int originX = 0;

        private int originY = 0;

        private int width = 0;

        private int height = 0;

        private float offsetX = 0f;

        private float stepX = 0f;

        private float offsetY = 0f;

        private float stepY = 0f;

        private float cropLeft = 0f;

        private float cropTop = 0f;

        private float cropRight = 0f;

        private float cropBottom = 0f;

        private float scale = 1f;

        private int maxColumns = 3;

        private int columns = 1;

        private int maxRows = 1;

        private int rows = 0;

        private Visualizer2 visualizer = null;

        /**
         * Copied so each state owns its own set; adding or removing flags here never alters the
         * shared static defaultFlagSet.
         */
        private final EnumSet<RenderFlag> renderFlags = EnumSet.copyOf(RenderFlag.defaultFlagSet);

        /**
         * Recomputes both page indices from the current offsets and steps and stores them,
         * returning true only when the column or row differs from the stored one.
         */
        private boolean updateGridIfChanged() {
            int newCols = computeColumns();
            int newRows = computeRows();
            if (newCols != columns || newRows != rows) {
                columns = newCols;
                rows = newRows;
                return true;
            }
            return false;
        }

        private int computeColumns() {
            // A zero step means no horizontal paging, so the column is 0. Otherwise the offset
            // divided by the step is rounded to a page index and passed through clampInt with 0
            // and maxColumns: offset 0.5 with step 0.25 gives round(2.0) = 2.
            if (stepX == 0f) return 0;
            return MathUtils.clampInt(0, maxColumns, Math.round(offsetX / stepX));
        }

        private int computeRows() {
            // Same as computeColumns on the vertical axis, bounded by maxRows.
            if (stepY == 0f) return 0;
            return MathUtils.clampInt(0, maxRows, Math.round(offsetY / stepY));
        }

        private static int pageCount(float step) {
            // Rounds the reciprocal of the step to a page count, then drops one if that many steps
            // would overshoot 1. For step 0.25: round(4.0) = 4 and 4 * 0.25 = 1, so 4. For step
            // 0.4: round(2.5) = 3 and 3 * 0.4 = 1.2 > 1, so 2. Every caller passes only a positive
            // step.
            int count = Math.round(1f / step);
            return (count * step > 1f) ? count - 1 : count;
        }

        /**
         * Return true if render flags have been changed
         */
        public boolean setRenderFlags(@Nullable EnumSet<RenderFlag> flags) {
            // equals with a null argument is false, so null always counts as a change and resets
            // the set to VISIBLE and INTERACTIVE, even when it already held just those.
            boolean changed = (!renderFlags.equals(flags));
            if (changed) {
                renderFlags.clear();
                if (flags != null) {
                    renderFlags.addAll(flags);
                } else {
                    renderFlags.addAll(RenderFlag.defaultFlagSet);
                }
            }
            return changed;
        }

        public boolean hasRenderFlag(RenderFlag flag) {
            return renderFlags.contains(flag);
        }

        public boolean hasFlag(RenderFlag flag) {
            return hasRenderFlag(flag);
        }

        public boolean setFlag(RenderFlag flag, boolean enabled) {
            return setRenderFlag(flag, enabled);
        }

        /**
         * Return true if the provided flag has been changed
         */
        public boolean setRenderFlag(RenderFlag flag, boolean enabled) {
            // True only when the requested state differs from the current membership; a call that
            // changes nothing logs nothing and returns false.
            if ((enabled && !renderFlags.contains(flag)) || (!enabled && renderFlags.contains(flag))) {
                KLog.info(TAG, "Switching " + flag.toString() + " to: " + enabled);
                if (enabled) {
                    renderFlags.add(flag);
                } else {
                    renderFlags.remove(flag);
                }
                return true;
            }
            return false;
        }

        public void setVisualizerState(Visualizer2 visualizer) {
            this.visualizer = visualizer;
        }

        public int getWidgetId() {
            return widgetId;
        }

        public void setWidgetId(int widgetId) {
            this.widgetId = widgetId;
        }

        /**
         * A notification's id is its variant id: the notification code sets it as variantIdValue.
         */
        public int getNotificationId() {
            return variantId;
        }

        public void setNotificationId(int notificationId) {
            this.variantId = notificationId;
        }

        /**
         * Shares the variantId field with the notification id setters; any nonzero value switches
         * getVariant to the notification preset.
         */
        public void setVariantIdValue(int variantId) {
            this.variantId = variantId;
        }

        public boolean updateOffsets(float offsetX, float offsetY, float stepX, float stepY) {
            // Offsets are stored as given, without bounds, whichever steps end up accepted below.
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            boolean dirty = false;

            // A step is taken only if it lies in (0, 1] and differs from the stored one, and a new
            // step resets maxColumns through pageCount; passing 0 keeps the previous step and page
            // count.
            if (stepX > 0f && stepX <= 1f && this.stepX != stepX) {
                this.stepX = stepX;
                this.maxColumns = pageCount(stepX);
                dirty = true;
            }
            if (stepY > 0f && stepY <= 1f && this.stepY != stepY) {
                this.stepY = stepY;
                this.maxRows = pageCount(stepY);
                dirty = true;
            }
            // updateGridIfChanged sits on the left so the indices are recomputed even when a step
            // already marked the state dirty; with the operands swapped, || would skip it.
            return updateGridIfChanged() || dirty;
        }

        public void setScaleValue(float scale) {
            // Logs the id and the new scale only when the value actually changes.
            if (this.scale != scale) {
                KLog.info(TAG, "Scaling for ID:%s set to %s", id, scale);
                this.scale = scale;
            }
        }

        public void setGridSize(int gridCols, int gridRows) {
            // A grid of N cells has N - 1 steps between them, so maxColumns and maxRows count
            // pages past the first.
            maxColumns = (gridCols > 0) ? gridCols - 1 : 0;
            maxRows = (gridRows > 0) ? gridRows - 1 : 0;

            // Example: setGridSize(5, 3) gives maxColumns 4 and maxRows 2, so steps 0.25 and 0.5.
            float stepX = (maxColumns > 0) ? 1f / maxColumns : 0f;
            float stepY = (maxRows > 0) ? 1f / maxRows : 0f;

            // Integer division picks the middle page, rounding down for an odd count: with
            // maxColumns 4 this is 2, so the offset passed on is 2 * 0.25 = 0.5, column 2; with
            // maxColumns 3 it is 1, offset 1/3, column 1.
            float offsetX = (maxColumns / 2);
            float offsetY = (maxRows / 2);

            // updateOffsets ignores a zero step, so without this reset the previous step would
            // survive a switch to a one-column grid and computeColumns would keep paging.
            if (gridCols == 1) {
                this.stepX = 0f;
            }
            if (gridRows == 1) {
                this.stepY = 0f;
            }

            // Recomputes maxColumns and maxRows from the steps with pageCount, which gives back 4
            // and 2 for the example above, then the page indices; the dirty result is dropped.
            updateOffsets(offsetX * stepX, offsetY * stepY, stepX, stepY);
        }

        /**
         * Returns true if height have changed
         */
        public boolean setHeightValue(int height) {
            boolean dirty = this.height != height;
            this.height = height;
            return dirty;
        }

        public void setOrigin(int x, int y) {
            this.originX = x;
            this.originY = y;
        }

        public boolean setSize(int width, int height) {
            // Reports true if either dimension changed; both are stored regardless.
            boolean dirty = this.width != width || this.height != height;
            this.width = width;
            this.height = height;
            return dirty;
        }

        /**
         * Returns true if width have changed
         */
        public boolean setWidthValue(int width) {
            boolean dirty = this.width != width;
            this.width = width;
            return dirty;
        }

        public void setIdValue(int id) {
            this.id = id;
        }

        public boolean updateOffsetX(float offsetX) {
            // With a horizontal step the offset is passed through clampFloat with 0 and 1; without
            // one it is pinned to 0.5 and maxColumns to 0, so computeColumns returns 0. Example:
            // step 0.25 and offset 0.8 give maxColumns 4 and column round(3.2) = 3.
            this.offsetX = (stepX > 0) ? MathUtils.clampFloat(0, 1f, offsetX) : 0.5f;
            this.maxColumns = (stepX > 0) ? pageCount(stepX) : 0;
            return updateGridIfChanged();
        }

        public boolean updateOffsetY(float offsetY) {
            // Vertical twin of updateOffsetX, using stepY and maxRows.
            this.offsetY = (stepY > 0) ? MathUtils.clampFloat(0, 1f, offsetY) : 0.5f;
            this.maxRows = (stepY > 0) ? pageCount(stepY) : 0;
            return updateGridIfChanged();
        }

        public int getHalfColumns() {
            // Rounds half of maxColumns up: 4 gives 2, 3 gives 2 (1.5 rounded up), 0 gives 0.
            return (int) Math.ceil((float) maxColumns / 2f);
        }

        public int getHalfRows() {
            return (int) Math.ceil((float) maxRows / 2f);
        }

        public int getColumnsValue() {
            return columns;
        }

        public int getRowsValue() {
            return rows;
        }

        public boolean setCrop(float left, float top, float right, float bottom) {
            // Stores all four values and returns true only if at least one differs; equal values
            // leave the state untouched.
            if (this.cropLeft != left || this.cropTop != top ||
                    this.cropRight != right || this.cropBottom != bottom) {
                this.cropLeft = left;
                this.cropTop = top;
                this.cropRight = right;
                this.cropBottom = bottom;
                return true;
            }
            return false;
        }

        public float getCropBottomValue() {
            return cropBottom;
        }

        @Nullable
        public Visualizer2 getVisualizerValue() {
            return visualizer;
        }

        public int getMaxColumnsValue() {
            return maxColumns;
        }

        public int getMaxRowsValue() {
            return maxRows;
        }

        public int getVariantIdValue() {
            return variantId;
        }

        @NonNull
        public EnvConfig getVariant() {
            // A nonzero variant id selects the notification with that id (the space its editor
            // intent names, EnvConfig.fromIntent). Otherwise the
            // build's default variant is indexed by the state id. A new EnvConfig is built on
            // every call, including the calls from getVariantName and getVariantIndex.
            if (variantId != 0) {
                return new EnvConfig(PresetVariant.notification, variantId);
            } else {
                return new EnvConfig(BuildEnv.getInstance().getDefaultVariant(), id);
            }
        }

        @NonNull
        public String getVariantName() {
            // Its config's name: one notification's space differs from another's
            return getVariant().configId();
        }

        public int getVariantIndex() {
            return getVariant().getIndex();
        }

        public float getCropTopValue() {
            return cropTop;
        }

        public float getCropLeftValue() {
            return cropLeft;
        }

        public float getScaleValue() {
            return scale;
        }

        public float getScale() {
            return scale;
        }

        public int getHeightValue() {
            return height;
        }

        public int getMaxSize() {
            return Math.max(width, height);
        }

        public int getMinSize() {
            return Math.min(width, height);
        }

        public float getAspectRatio() {
            // Float division, so a zero height yields Infinity or NaN rather than throwing.
            return (float) width / (float) height;
        }

        public int getWidthValue() {
            return width;
        }

        public int getOriginXValue() {
            return originX;
        }

        public int getOriginYValue() {
            return originY;
        }

        /**
         * Return the true height of the on-screen content
         *
         * @return height in pixels
         */
        public int getScaledHeight() {
            // A maxRows of 0 counts as 1, so a surface that does not page still reports its own
            // height. Example: height 1280 with maxRows 2 gives 2560.
            return height * Math.max(1, maxRows);
        }

        /**
         * Return the true width of the on-screen content
         *
         * @return width in pixels
         */
        public int getScaledWidth() {
            // Same rule horizontally: width 720 with maxColumns 4 gives 2880.
            return width * Math.max(1, maxColumns);
        }

        public int getScreenWidth() {
            return width;
        }

        public int getScreenHeight() {
            return height;
        }

        /** The size that one full scroll or turn moves across: the screen's width. */
        public int getScreenSize() {
            return width;
        }

        /** Home screen pages past the first, the range that getXOffset's 0..1 spans. */
        public int getXScreens() {
            return maxColumns;
        }

        public int getYScreens() {
            return maxRows;
        }

        public float getXOffset() {
            return offsetX;
        }

        public float getYOffset() {
            return offsetY;
        }

        /*
         * The orientation sensors hand their readings in through setCrop (degrees): left and top
         * tilt around the x and y axes, right turns around z, bottom is the compass heading.
         */
        public float getGyroX() {
            return cropLeft;
        }

        public float getGyroY() {
            return cropTop;
        }

        public float getGyroZ() {
            return cropRight;
        }

        public float getCompassRotation() {
            return cropBottom;
        }

        public int getIdValue() {
            return id;
        }

        public boolean isSingleTile() {
            // True when the current column and row equal the rounded-up halves of the page counts.
            // After setGridSize(5, 3), column 2 and row 1 match halves 2 and 1, so it holds;
            // scrolling to column 3 makes it false.
            return getColumnsValue() == getHalfColumns()
                    && getRowsValue() == getHalfRows();
        }

        public float getOffsetXValue() {
            return offsetX;
        }

        public float getStepXValue() {
            return stepX;
        }

        public float getOffsetYValue() {
            return offsetY;
        }

        public float getStepYValue() {
            return stepY;
        }

        public float getCropRightValue() {
            return cropRight;
        }

        public static class RenderStateBuilder {

            /**
             * The one instance every setter writes to; build() returns it without copying, so
             * later builder calls still change a state that was already built.
             */
            private RenderState state;

            public RenderStateBuilder() {
                state = new RenderState();
            }

            public RenderStateBuilder(RenderState source) {
                // Copies each field of source; the visualizer reference is shared, while the flag
                // set is cleared and refilled so the copy's EnumSet stays independent of the
                // source's.
                state = new RenderState();
                state.id = source.id;
                state.variantId = source.variantId;
                state.widgetId = source.widgetId;
                state.originX = source.originX;
                state.originY = source.originY;
                state.width = source.width;
                state.height = source.height;
                state.offsetX = source.offsetX;
                state.stepX = source.stepX;
                state.offsetY = source.offsetY;
                state.stepY = source.stepY;
                state.cropLeft = source.cropLeft;
                state.cropTop = source.cropTop;
                state.cropRight = source.cropRight;
                state.cropBottom = source.cropBottom;
                state.scale = source.scale;
                state.maxColumns = source.maxColumns;
                state.columns = source.columns;
                state.maxRows = source.maxRows;
                state.rows = source.rows;
                state.visualizer = source.visualizer;

                state.renderFlags.clear();
                state.renderFlags.addAll(source.renderFlags);
            }

            public RenderState build() {
                return state;
            }

            public RenderStateBuilder variantId(int variantId) {
                state.variantId = variantId;
                return this;
            }

            public RenderStateBuilder scale(float scale) {
                // Sets the field directly, skipping setScaleValue and its change log.
                state.scale = scale;
                return this;
            }

            public RenderStateBuilder gridSize(int gridCols, int gridRows) {
                // Goes through setGridSize, so steps, offsets and page indices are all derived
                // rather than just stored.
                state.setGridSize(gridCols, gridRows);
                return this;
            }

            public RenderStateBuilder origin(int originX, int originY) {
                state.setOrigin(originX, originY);
                return this;
            }

            public RenderStateBuilder size(int width, int height) {
                state.setSize(width, height);
                return this;
            }

            public RenderStateBuilder id(int layerId) {
                state.id = layerId;
                return this;
            }
        }
    }

    enum RenderFlag {
        VISIBLE,
        INTERACTIVE,
        LOW_BATTERY,
        ZOOMING;

        /**
         * Shared static set; RenderState copies it rather than holding it, and refills from it
         * when given null flags.
         */
        static final EnumSet<RenderFlag> defaultFlagSet = EnumSet.of(RenderFlag.VISIBLE, RenderFlag.INTERACTIVE);
    }
}
