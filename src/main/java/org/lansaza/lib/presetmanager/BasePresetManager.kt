/*
 * Base for the objects that own a space's active preset: subclasses resolve modules by id, reset
 * their state, say whether they work asynchronously and provide the file manager the preset reads
 * through.
 */
package org.lansaza.lib.presetmanager

import android.content.Context
import org.joda.time.DateTime
import org.lansaza.lib.KFileManager
import org.lansaza.lib.render.RenderModule

/**
 * Holds the active preset of a space: its modules by id and the files it reads.
 */
abstract class BasePresetManager(val context: Context) {

    /**
     * Time of the last update applied to the preset; null before the first one.
     */
    protected var lastUpdate: DateTime? = null

    abstract fun getModule(id: String?): RenderModule?

    abstract fun reset()

    abstract fun isAsync(): Boolean

    abstract fun getFileManager(): KFileManager
}
