/*
 * Relays refreshes of the active preset through one shared instance. publish pushes flags to every
 * current subscriber of debounce, which passes a value on only after the given quiet period.
 * markDirty and notifyChanged work as a pair: any number of marks between two notifications
 * produce a single EMPTY publish.
 */
package org.lansaza.lib

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Carries the refreshes of the active preset to the screens that show it.
 */
class PresetCacheManager private constructor() {

    private val updates = PublishSubject.create<UpdateFlags>()

    @Volatile
    private var dirty = false

    fun publish(flags: UpdateFlags) {
        updates.onNext(flags)
    }

    fun debounce(millis: Long): Observable<UpdateFlags> = updates.debounce(millis, TimeUnit.MILLISECONDS)

    /**
     * The preset changed since it was last shown.
     */
    fun markDirty(context: Context) {
        dirty = true
    }

    /**
     * Tells the screens once about a change marked dirty.
     */
    fun notifyChanged(context: Context) {
        if (dirty) {
            // The flag is cleared before publishing, so a mark made while subscribers handle this
            // publish triggers another one on the next notifyChanged.
            dirty = false
            publish(UpdateFlags.EMPTY)
        }
    }

    companion object {
        private val instance = PresetCacheManager()

        @JvmStatic
        fun getInstance(): PresetCacheManager = instance
    }
}
