/*
 * Shares one FFT capture on audio session 0 among all registered listeners. addListener creates or
 * enables the Visualizer, which needs RECORD_AUDIO, and registers this object for FFT callbacks.
 * onFftDataCapture pushes a Visualizer2 copy into a serialized BehaviorSubject. The subscriber set
 * up in init fans each sample out to the listeners. When the listener queue is empty at sample
 * time, it stops and releases the capture, so removal takes effect lazily on the next sample.
 */
package org.lansaza.lib.visualizer

import android.content.Context
import android.media.audiofx.Visualizer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.jvm.JvmStatic
import org.lansaza.config.VisualizerConfig
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.getLogTag
import org.lansaza.lib.permission.AppPermission

/**
 * Uses Android's own visualization capture
 */
object AndroidVisualizer : Visualizer.OnDataCaptureListener {

    /**
     * A concurrent queue lets listeners be added or removed from any thread while the dispatch
     * loop iterates.
     */
    private val listeners = ConcurrentLinkedQueue<VisualizerListener>()
    /**
     * toSerialized keeps onNext calls from the capture callback thread ordered and
     * non-overlapping.
     */
    private val samples: Subject<VisualizerSample> =
        BehaviorSubject.create<VisualizerSample>().toSerialized()
    private val subscription: Disposable

    private var visualizer: Visualizer? = null

    init {
        subscription = samples.subscribe(
            { sample ->
                // Release the capture once nobody is listening anymore
                if (listeners.size == 0) {
                    stopCapture()
                } else {
                    for (listener in listeners) {
                        // Only Visualizer2 samples reach listeners; any other sample type is
                        // skipped.
                        val viz = sample as? Visualizer2 ?: continue
                        listener.onData(viz)
                    }
                }
            },
            { throwable ->
                KLog.warn(getLogTag(), "Unable to parse sample", throwable)
            }
        )
    }

    /**
     * Lazily creates and caches the Visualizer. It returns null when permission is missing or
     * construction throws, and a failure is not cached, so the next call retries.
     */
    private fun createVisualizer(context: Context): Visualizer? {
        if (visualizer == null) {
            if (AppPermission.RECORD_AUDIO.isAllGranted(context)) {
                try {
                    val viz = Visualizer(0)
                    // Android only accepts a capture size change while the Visualizer is disabled,
                    // hence disabling before setting it. Index 1 of the range is the maximum size.
                    viz.enabled = false
                    viz.captureSize = Visualizer.getCaptureSizeRange()[1] // Max capture size
                    visualizer = viz
                } catch (e: Exception) {
                    KLog.warn(getLogTag(), "Unable to create visualizer", e)
                }

            } else {
                KLog.warn(getLogTag(), "Cant create visualizer with no RECORD_AUDIO permission")
            }
        }
        return visualizer
    }

    private fun startCapture(context: Context): Boolean {
        val viz = createVisualizer(context)
        if (viz != null) {
            val rate = VisualizerConfig.getInstance(context).scaleForRate(Visualizer.getMaxCaptureRate())
            // Waveform capture is off and FFT capture is on, so only onFftDataCapture receives
            // data. Repeated calls re-register with a freshly scaled rate.
            viz.setDataCaptureListener(this, rate, false, true)

            if (!viz.enabled) {
                viz.enabled = true
            }
            return true
        }
        return false
    }

    /**
     * Release frees the native capture, and clearing the field makes the next startCapture build a
     * new instance.
     */
    private fun stopCapture() {
        visualizer?.let {
            it.enabled = false
            it.setDataCaptureListener(null, 0, false, false)
            it.release()
            visualizer = null
        }
    }

    /**
     * Adds a listener to the visualizer.
     *
     * @param context the context to get prefs
     * @param callback a callback
     */
    @JvmStatic
    fun addListener(context: Context, callback: VisualizerListener) {
        // The callback is added only if capture started, so without permission it is dropped. The
        // contains check prevents duplicates.
        if (startCapture(context)) {
            if (!listeners.contains(callback)) {
                listeners.add(callback)
            }
        }
    }

    /**
     * Removes a listener from the visualizer
     *
     * @param callback a callback
     */
    @JvmStatic
    fun removeListener(callback: VisualizerListener) {
        // Removing the last listener does not stop capture here; the next sample finds the queue
        // empty and stops it.
        listeners.remove(callback)
    }

    override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
    }

    override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
        if (fft != null) {
            // Publish a copy of the captured buffer
            samples.onNext(Visualizer2(Arrays.copyOf(fft, fft.size), samplingRate))
        }
    }
}
