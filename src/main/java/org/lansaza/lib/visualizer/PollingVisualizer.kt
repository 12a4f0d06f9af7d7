/*
 * Fans samples out to registered listeners like AndroidVisualizer, but the samples come from a
 * timer rather than from audio capture. addListener restarts a 250 ms interval that pushes a
 * VisualizerTick into a serialized BehaviorSubject on the main thread. The subscriber in init
 * forwards only Visualizer2 instances to listeners. When the queue is empty at sample time, it
 * disposes the timer, so polling stops within one tick after the last removal.
 */
package org.lansaza.lib.visualizer

import android.media.audiofx.Visualizer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.Arrays
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.getLogTag

object PollingVisualizer : Visualizer.OnDataCaptureListener {

    private val listeners = ConcurrentLinkedQueue<VisualizerListener>()
    private val samples: Subject<VisualizerSample>
    private val subscription: Disposable
    private var pollSubscription: Disposable? = null

    init {
        samples = BehaviorSubject.create<VisualizerSample>().toSerialized()
        subscription = samples.subscribe(
            { sample ->
                // Stop polling once nobody is listening anymore
                if (listeners.size == 0) {
                    stopPolling()
                } else {
                    for (listener in listeners) {
                        val viz = sample as? Visualizer2 ?: continue
                        // Samples that are not Visualizer2 instances are skipped rather than
                        // passed on.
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
     * Stopping first means repeated addListener calls restart the timer instead of stacking
     * several. timeInterval wraps each tick with its elapsed time, which the subscriber ignores.
     */
    private fun startPolling(): Boolean {
        stopPolling()
        // Emit a tick sample every 250ms on the main thread
        pollSubscription = Observable.interval(250, TimeUnit.MILLISECONDS)
            .timeInterval()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { samples.onNext(VisualizerTick()) }

        // Always returns true, so addListener always registers the callback.
        return true
    }

    private fun stopPolling() {
        // Disposes only a live subscription; a null or already-disposed one is left as is.
        if (pollSubscription?.isDisposed == false) {
            pollSubscription?.dispose()
        }
    }

    /**
     * Adds a listener to the visualizer.
     *
     * @param callback a callback
     */
    @JvmStatic
    fun addListener(callback: VisualizerListener) {
        if (startPolling()) {
            // The contains check keeps the same callback from being registered twice.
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
        // Polling is not stopped here; the next tick sees the empty queue and stops it.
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
