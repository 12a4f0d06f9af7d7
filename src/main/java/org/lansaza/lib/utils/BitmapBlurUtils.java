/*
 * Blurs bitmaps with RenderScript's intrinsic blur and works out bitmap sizes for decoding.
 * blurBitmap converts RGB_565 input to ARGB_8888. It then halves the bitmap size, doubling the
 * sample factor, until the radius fits the intrinsic's limit of 25, so the output can be smaller
 * than the input. calculateInSampleSize picks a power-of-two sample factor. readBitmapBounds reads
 * image dimensions without decoding pixels.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.lansaza.lib.KLog;

public class BitmapBlurUtils {

    private final static String TAG = "org.lansaza.lib.utils.l";
    public static final int MAX_SIZE = 200;

    /**
     * Copies every pixel into a new ARGB_8888 bitmap of the same size; the source bitmap is not
     * recycled here.
     */
    private static Bitmap convertToArgb(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    /**
     * Blur the bitmap using RenderScript
     *
     * @param context the context to use
     * @param input   the input bitmap
     * @param radius  the radius of the blur
     * @return the blurred bitmap
     */
    public static Bitmap blurBitmap(Context context, Bitmap input, float radius) {

        // Create a RenderScript context
        RenderScript rs = RenderScript.create(context);

        // RGB_565 bitmaps are converted to ARGB_8888 first
        boolean recycleInput = false;
        // getConfig can return null, hence the check. From here on, recycleInput marks that input
        // points at a bitmap created in this method, so the caller's original is never recycled.
        if(input.getConfig() != null && input.getConfig().equals(Bitmap.Config.RGB_565)) {
            input = convertToArgb(input);
            recycleInput = true;
        }

        // Radius above 25 is not supported, downscale the bitmap and halve the radius instead
        int sampler = 1;
        float bSize = radius;
        // Example: radius 60 goes 60 to 30 to 15, so sampler is 4 and a blur of radius 15 runs on
        // a quarter-width, quarter-height bitmap; the result keeps that reduced size.
        while (bSize > 25) {
            sampler *= 2;
            bSize /= 2;
        }
        if (sampler > 1) {
            // Math.max keeps each side at least one pixel when the input is smaller than sampler.
            input = Bitmap.createScaledBitmap(input,
                    Math.max(1, input.getWidth() / sampler),
                    Math.max(1, input.getHeight() / sampler), true);
            recycleInput = true;
        }

        // The output matches the possibly downscaled input, not the caller's original size.
        Bitmap outputBitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        // Allocate memory for Renderscript to work with
        Allocation tmpIn = Allocation.createFromBitmap(rs, input);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);

        // Load up an instance of the specific script that we want to use.
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, tmpIn.getElement());
        theIntrinsic.setRadius(bSize);
        theIntrinsic.setInput(tmpIn);
        // Run the script with the input and output
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);

        // Cleanup failures are only logged, and the blurred bitmap is returned either way.
        try {
            rs.destroy();
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            if(recycleInput) {
                input.recycle();
            }
        } catch (Exception e) {
            KLog.warn(TAG, "Cannot properly cleanup resources", e);
        }

        return outputBitmap;
    }


    /**
     * options must already hold decoded bounds. Scale doubles while both sides divided by
     * scale*1.8 exceed the request. For 4000x3000 against 500x500: scale 2 gives 1111x833, which
     * passes; scale 4 gives 555x416, whose height fails, so the result is 4.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int scale = 1;
        while (options.outHeight / (scale*1.8) > reqHeight
                && options.outWidth / (scale*1.8) > reqWidth) {
            scale *= 2;
        }
        return scale;
    }


    public static int floorToEvenSquare(int value) {
        double v = value;
        // Subtracting the root's remainder mod 2 drops it to an even value: 50 has root 7.07,
        // which becomes 6.0, so 36 is returned.
        double root = Math.sqrt(v) - Math.sqrt(v)%2;
        return (int)Math.pow(root, 2);
    }

    public static boolean readBitmapBounds(InputStream is, Rect bounds) {
        try {
            if (!(is instanceof BufferedInputStream)) {
                is = new BufferedInputStream(is);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is read, so no pixel memory is allocated and the decode returns no
            // bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            // Negative dimensions mean the header could not be decoded.
            if (options.outWidth < 0 || options.outHeight < 0) {
                KLog.warn(TAG, "Unable to read bitmap");
                return false;
            }

            bounds.set(0, 0, options.outWidth, options.outHeight);
            return true;

        } catch (Exception e) {
            KLog.warn(TAG, "Unable to read bitmap");
        } finally {
            // The stream is closed on every path, so callers cannot reuse it afterwards.
            try {
                is.close();
            } catch (Exception e) {
                // Do nothing also here
            }
        }
        return false;

    }

}
