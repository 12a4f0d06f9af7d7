/*
 * Draws a Movie from a CpuBitmapRequest, scaled to the given width, at a frame chosen from the
 * time since playback started. Setting new content or a new mode restarts that clock. While the
 * movie plays, each draw schedules the next one and isTimeQueueActive reports true. The opacity
 * stays on the paint, and the color filter is rebuilt from the current settings at every draw.
 */
package org.lansaza.lib.render.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import org.lansaza.lib.KContext;
import org.lansaza.lib.content.request.CpuBitmapRequest;
import org.lansaza.lib.content.request.GifMetaRequest;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.MovieMode;

/**
 * Plays a movie (an animated gif) at the given width: in a loop, once, or held on its first
 * frame when the mode is manual.
 */
public class MovieView extends RenderView {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private CpuBitmapRequest drawRequest;
    private MovieMode movieMode = MovieMode.LOOP;
    private float bitmapWidth = 0;
    private BitmapColorFilter colorFilter = BitmapColorFilter.NONE;
    private float colorFilterAmount = 0;
    private int colorFilterColor = Color.WHITE;
    private float dim = 0;
    /**
     * Uptime in milliseconds at which the current playback began.
     */
    private long startTime = 0;

    public MovieView(KContext kContext, boolean onRoot) {
        super(kContext, onRoot);
    }

    /**
     * @param metaRequest the movie header, read for its size before the movie itself loads
     * @param request     the movie to draw
     */
    public void setContentRequests(@Nullable GifMetaRequest metaRequest, @Nullable CpuBitmapRequest request) {
        this.drawRequest = request;
        // New content starts playing from its first frame.
        this.startTime = SystemClock.uptimeMillis();
        invalidateObject();
    }

    @Nullable
    private Movie getMovie() {
        return drawRequest != null ? drawRequest.getOutput(getContext()) : null;
    }

    public void setMovieMode(MovieMode mode) {
        this.movieMode = mode;
        // Changing the mode also restarts playback, so ONCE plays again from the start.
        this.startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setBitmapWidth(float width) {
        this.bitmapWidth = width;
        invalidateObject();
    }

    /**
     * @param alpha opacity in percent
     */
    public void setGifAlpha(float alpha) {
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(100, alpha)) / 100f));
        invalidate();
    }

    public void setColorFilter(BitmapColorFilter filter) {
        this.colorFilter = filter;
        invalidate();
    }

    public void setColorFilterAmount(float amount) {
        this.colorFilterAmount = amount;
        invalidate();
    }

    public void setColorFilterColor(int color) {
        this.colorFilterColor = color;
        invalidate();
    }

    public void setDim(float dim) {
        this.dim = dim;
        invalidate();
    }

    private float getScale(Movie movie) {
        // A width of zero means the movie's own size; a 200-wide movie at bitmapWidth 100 scales
        // by 0.5.
        return bitmapWidth > 0 && movie.width() > 0 ? bitmapWidth / movie.width() : 1f;
    }

    @Override
    public float getObjectWidth() {
        Movie movie = getMovie();
        // Until the movie loads, both sides report bitmapWidth, giving a square.
        return movie != null ? movie.width() * getScale(movie) : bitmapWidth;
    }

    @Override
    public float getObjectHeight() {
        Movie movie = getMovie();
        return movie != null ? movie.height() * getScale(movie) : bitmapWidth;
    }

    private boolean isPlaying() {
        Movie movie = getMovie();
        // MANUAL never plays, and neither does a missing movie.
        if (movie == null || movieMode == MovieMode.MANUAL) {
            return false;
        }
        // LOOP plays forever; ONCE plays only until its duration has passed.
        return movieMode == MovieMode.LOOP || SystemClock.uptimeMillis() - startTime < movie.duration();
    }

    @Override
    public boolean isTimeQueueActive() {
        // Also reports active whenever the movie is playing.
        return super.isTimeQueueActive() || isPlaying();
    }

    @Override
    protected void onDrawObject(Canvas canvas) {
        Movie movie = getMovie();
        if (movie == null) {
            return;
        }
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // At least 1, so a movie reporting zero duration does not cause a division by zero below.
        int duration = Math.max(1, movie.duration());
        int time = 0;
        if (movieMode == MovieMode.LOOP) {
            // Wraps around: 2500 ms elapsed in a 1000 ms movie shows time 500.
            time = (int) (elapsed % duration);
        } else if (movieMode == MovieMode.ONCE) {
            // Holds the last frame: 5000 ms elapsed in a 1000 ms movie stays at 999. MANUAL keeps
            // time 0, the first frame.
            time = (int) Math.min(elapsed, duration - 1);
        }
        movie.setTime(time);
        paint.setColorFilter(ColorFilters.create(colorFilter, colorFilterAmount, colorFilterColor, dim));
        float scale = getScale(movie);
        // The movie draws at its own size, so scaling the canvas gives the set width.
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0, paint);
        if (isPlaying()) {
            // Schedules the next frame only while playing, so a finished or manual movie stops
            // redrawing.
            postInvalidateOnAnimation();
        }
    }
}
