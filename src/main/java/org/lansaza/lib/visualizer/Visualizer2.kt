/*
 * Turns one FFT capture into bar levels by averaging bin magnitudes over equal bands.
 */
package org.lansaza.lib.visualizer

import kotlin.math.hypot
import kotlin.math.min

/**
 * One FFT capture of the audio output, as android.media.audiofx.Visualizer gives it: the real
 * parts of the first and last bins, then a real and an imaginary byte for each other bin.
 */
class Visualizer2(private val fft: ByteArray, val samplingRate: Int) : VisualizerSample {

    /**
     * @return the level, 0 to 1, of bar [index] when the spectrum is split in [bars] equal bands;
     * 0 bars (VisualizerBars.ALL) is the whole spectrum as one band
     */
    fun getBarLevel(index: Int, bars: Int): Double {
        if (bars == 0) return getBarLevel(index, 1)
        val bins = fft.size / 2
        // Bin 0 holds only the DC part, so the bands split bins 1 to bins-1: with 1024 bytes (512
        // bins) and 4 bars, bar 0 covers bins 1–127 and bar 3 covers bins 384–511.
        if (bars <= 0 || bins < 2 || index < 0 || index >= bars) return 0.0
        val first = 1 + index * (bins - 1) / bars
        val last = maxOf(first + 1, 1 + (index + 1) * (bins - 1) / bars)
        var sum = 0.0
        for (k in first until last) {
            sum += hypot(fft[2 * k].toDouble(), fft[2 * k + 1].toDouble())
        }
        // The mean is scaled by 128 and capped at 1, because two bytes can reach about 181.
        return min(1.0, sum / (last - first) / 128.0)
    }
}
