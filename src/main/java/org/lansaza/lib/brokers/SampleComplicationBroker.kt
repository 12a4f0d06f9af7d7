/*
 * Supplies fixed sample complication data for ids 0 to 3, with a fallback for any other id, plus
 * two randomly drawn square bitmaps. Each getter switches on the id on its own, so ids 0 and 1
 * share the same texts and range, and every other id falls to the else branch. The bitmaps are
 * drawn lazily on first use, shared by all ids, and recycled in onDestroy.
 */
package org.lansaza.lib.brokers

import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Icon
import kotlin.math.sqrt
import kotlin.random.Random
import resources.R

/**
 * A [ComplicationBroker] which returns fixed sample complication data and randomly generated bitmaps.
 */
class SampleComplicationBroker(kBrokerManager: BrokerManager) : ComplicationBroker(kBrokerManager) {

    /**
     * Drawn once on first access and then returned for every id; 100 and 200 are the pixel width
     * and height.
     */
    private val smallBitmap by lazy { drawRandomBitmap(100) }
    private val largeBitmap by lazy { drawRandomBitmap(200) }

    /**
     * Draws a random background color with random, non overlapping, colored circles on top.
     */
    private fun drawRandomBitmap(size: Int): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val bitmapCanvas = Canvas(bmp)
        val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Five random opaque colors: index 0 fills the background, and each of the other four is
        // placed as one circle if a free spot is found.
        val palette = List(5) { Color.rgb(Random.nextInt(256), Random.nextInt(256), Random.nextInt(256)) }
        val background = palette[0]
        val darkPalette = palette.subList(1, palette.size)
        bitmapPaint.color = background
        bitmapCanvas.drawRect(0f, 0f, size.toFloat(), size.toFloat(), bitmapPaint)

        // Radii are picked from minHalfSize/2 up to but excluding minHalfSize; for size 100 that
        // is 12 to 24 pixels.
        val minHalfSize = size / 4
        val avoidAreas = mutableListOf<RectF>()
        darkPalette.forEach { color ->
            for (attempt in 0 until 1000) {
                val halfSize = Random.nextInt(minHalfSize / 2, minHalfSize)
                // Keeps the whole circle inside the bitmap, because the center lies between
                // halfSize and size minus halfSize.
                val centerX = Random.nextFloat() * (size - 2 * halfSize) + halfSize
                val centerY = Random.nextFloat() * (size - 2 * halfSize) + halfSize
                val boundingBox = RectF(
                    centerX - halfSize,
                    centerY - halfSize,
                    centerX + halfSize,
                    centerY + halfSize,
                )

                val avoidArea = avoidAreas.firstOrNull {
                    val dx = it.centerX() - boundingBox.centerX()
                    val dy = it.centerY() - boundingBox.centerY()
                    // Two circles overlap when the distance between their centers is below the sum
                    // of their radii; for example, radii 20 and 15 with centers 30 apart collide,
                    // and 36 apart do not.
                    sqrt((dx * dx + dy * dy).toDouble()) < it.width() / 2 + boundingBox.width() / 2
                }
                if (avoidArea == null) {
                    bitmapPaint.color = color
                    bitmapCanvas.drawOval(boundingBox, bitmapPaint)
                    avoidAreas.add(boundingBox)
                    break
                }
            }
        }

        return bmp
    }

    override fun onDestroy() {
        smallBitmap.recycle()
        largeBitmap.recycle()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
    }

    override fun getMaxComplications(): Int = 4

    override fun getLargeBitmapFor(complicationId: Int): Bitmap? {
        // Ids below 4, including negative ones, get the shared large bitmap; the rest get null.
        return if (complicationId < getMaxComplications()) largeBitmap else null
    }


    override fun getLabel(complicationId: Int): String {
        return when (complicationId) {
            0 -> "Monday"
            1 -> "Monday"
            2 -> "Mostly cloudy"
            3 -> "Almost full"
            else -> "Noon"
        }
    }

    override fun getRange(complicationId: Int): Range {
        return when (complicationId) {
            0 -> Range(1f, 7f, 1f)
            1 -> Range(1f, 7f, 1f)
            2 -> Range(-40f, 50f, 40f)
            // The third argument matches the number shown by getValueText for the same id, for
            // example 83 for "83%".
            3 -> Range(0f, 100f, 83f)
            else -> Range(0f, 24f, 12f)
        }
    }

    override fun getValueText(complicationId: Int): String {
        return when (complicationId) {
            0 -> "Mon"
            1 -> "Mon"
            2 -> "40°"
            3 -> "83%"
            else -> "12"
        }
    }

    override fun getIcon(complicationId: Int): Icon? {
        return when (complicationId) {
            0 -> Icon.createWithResource(context, R.drawable.ic_function_ci)
            1 -> Icon.createWithResource(context, R.drawable.ic_function_wi)
            2 -> Icon.createWithResource(context, R.drawable.ic_function_bi)
            // Ids outside 0 to 3 have no icon, unlike the text getters, which fall back to a
            // default.
            3 -> Icon.createWithResource(context, R.drawable.ic_function_tu)
            else -> null
        }
    }

    override fun getSmallBitmapFor(complicationId: Int): Bitmap? {
        return if (complicationId < getMaxComplications()) smallBitmap else null
    }

    override fun getPendingIntent(complicationId: Int): PendingIntent? {
        return null
    }

    override fun getName(complicationId: Int): String {
        return when (complicationId) {
            0 -> "Calendar"
            1 -> "Calendar"
            2 -> "Weather"
            3 -> "Battery"
            else -> "Time"
        }
    }
}
