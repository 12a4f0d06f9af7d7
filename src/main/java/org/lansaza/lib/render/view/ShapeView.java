/*
 * Draws a single shape into a box at 0,0 whose width is shapeWidth and whose height is shapeWidth
 * again for symmetric shapes, otherwise shapeHeight. onDrawObject picks the drawing per shape.
 * Ovals, rounded rectangles and arcs go straight to the canvas, and triangles and the hexagon are
 * built as a closed Path. PATH parses pathData once into a cached Path, which getScaledPath copies
 * and fits into the box on each draw. Setters that change the box call invalidateObject; the
 * others only redraw, since no size depends on them.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.graphics.PathParser;

import org.lansaza.lib.KContext;
import org.lansaza.lib.options.PathScaleMode;
import org.lansaza.lib.options.Shape;

/**
 * Draws one {@link Shape} of width x height (width only for the symmetric ones), or an SVG path
 * scaled into that box.
 */
public class ShapeView extends PaintView {

    private Shape shape = Shape.CIRCLE;
    private float shapeWidth = 20;
    private float shapeHeight = 20;
    private float corners = 0;
    private float angle = 0;
    private String pathData = "";
    private PathScaleMode pathScale = PathScaleMode.FIT;
    /**
     * The parsed form of pathData, built lazily by getScaledPath; setPath clears it so the next
     * draw parses again.
     */
    private Path path;

    public ShapeView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    public void setShape(Shape shape) {
        this.shape = shape;
        invalidateObject();
    }

    public void setShapeWidth(float width) {
        this.shapeWidth = width;
        invalidateObject();
    }

    public void setShapeHeight(float height) {
        this.shapeHeight = height;
        invalidateObject();
    }

    /**
     * @param corners the corner radius of rectangles
     */
    public void setCorners(float corners) {
        this.corners = corners;
        invalidate();
    }

    /**
     * @param angle the sweep of slices and arcs, in degrees
     */
    public void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    /**
     * @param data an SVG path, "M0,0 L10,10 ..."
     */
    public void setPath(String data) {
        this.pathData = data != null ? data : "";
        this.path = null;
        invalidate();
    }

    public void setPathScale(PathScaleMode scale) {
        this.pathScale = scale;
        invalidate();
    }

    @Override
    public float getObjectWidth() {
        return shapeWidth;
    }

    @Override
    public float getObjectHeight() {
        return shape.isSymmetric() ? shapeWidth : shapeHeight;
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        Paint paint = getPaint();
        float w = getObjectWidth();
        float h = getObjectHeight();
        RectF box = new RectF(0, 0, w, h);
        Path outline = new Path();
        switch (shape) {
            case CIRCLE:
            case OVAL:
                canvas.drawOval(box, paint);
                return;
            case RECT:
            case SQUARE:
                // The radius is capped at half the shorter side: a 40 by 20 box with corners 15
                // draws radius 10.
                float radius = Math.min(corners, Math.min(w, h) / 2f);
                canvas.drawRoundRect(box, radius, radius, paint);
                return;
            case SLICE:
            case ARC:
                // Starts at 12 o'clock, and a positive angle sweeps clockwise; SLICE joins the
                // ends to the center for a pie wedge, while ARC draws without the center.
                canvas.drawArc(box, -90, angle, shape == Shape.SLICE, paint);
                return;
            case TRIANGLE:
                // Apex at top center, with the base along the bottom edge.
                outline.moveTo(w / 2f, 0);
                outline.lineTo(w, h);
                outline.lineTo(0, h);
                break;
            case RTRIANGLE:
                // The right angle sits at the bottom-left corner.
                outline.moveTo(0, 0);
                outline.lineTo(w, h);
                outline.lineTo(0, h);
                break;
            case EXAGON:
                for (int i = 0; i < 6; i++) {
                    // Six points every 60 degrees on the ellipse inside the box, starting at the
                    // middle of the right edge. Left and right end in points, and the top and
                    // bottom are flat edges that do not reach the top and bottom of the box.
                    double a = Math.toRadians(60 * i);
                    float x = (float) (w / 2f + w / 2f * Math.cos(a));
                    float y = (float) (h / 2f + h / 2f * Math.sin(a));
                    if (i == 0) {
                        outline.moveTo(x, y);
                    } else {
                        outline.lineTo(x, y);
                    }
                }
                break;
            case PATH:
                canvas.drawPath(getScaledPath(w, h), paint);
                return;
        }
        // Only the break cases reach this point; closing adds the last edge back to the first
        // point.
        outline.close();
        canvas.drawPath(outline, paint);
    }

    private Path getScaledPath(float w, float h) {
        if (path == null) {
            // Starts empty, so an empty or unparsable pathData leaves an empty path that stays
            // cached until setPath.
            path = new Path();
            if (!TextUtils.isEmpty(pathData)) {
                try {
                    path = PathParser.createPathFromPathData(pathData);
                } catch (RuntimeException e) {
                    // An invalid path draws nothing
                }
            }
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Works on a copy so the cached path keeps its own coordinates for the next frame.
        Path scaled = new Path(path);
        // A path with no width or height, such as a straight horizontal line, cannot be scaled and
        // is drawn in its own coordinates.
        if (pathScale == PathScaleMode.NONE || bounds.width() <= 0 || bounds.height() <= 0) {
            return scaled;
        }
        // Example: bounds of 10 by 5 in a 40 by 40 box give sx 4 and sy 8. FIT uses 4 for both (40
        // by 20), FIT_WIDTH uses 4, FIT_HEIGHT uses 8 (80 by 40, wider than the box), and any
        // other mode keeps both and stretches.
        float sx = w / bounds.width();
        float sy = h / bounds.height();
        if (pathScale == PathScaleMode.FIT) {
            sx = sy = Math.min(sx, sy);
        } else if (pathScale == PathScaleMode.FIT_WIDTH) {
            sy = sx;
        } else if (pathScale == PathScaleMode.FIT_HEIGHT) {
            sx = sy;
        }
        Matrix matrix = new Matrix();
        // Moves the bounds' top-left corner to 0,0 before scaling, so the result starts at the
        // box's top-left corner rather than being centered.
        matrix.setTranslate(-bounds.left, -bounds.top);
        matrix.postScale(sx, sy);
        scaled.transform(matrix);
        return scaled;
    }
}
