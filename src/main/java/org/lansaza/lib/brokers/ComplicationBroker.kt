/*
 * Declares the accessors that a concrete broker implements for each complication id. It maps the
 * names consumers use onto them: long text is the label, short text the value text, and the title
 * the name. The icon, image and ranged-value getters forward to the matching abstract methods.
 * Every getter may return null for an id without data.
 */
package org.lansaza.lib.brokers

import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.drawable.Icon

/**
 * Serves the data of watch complications by id: texts, a ranged value, an icon and images.
 */
abstract class ComplicationBroker(brokerManager: BrokerManager) : Broker(brokerManager) {

    /**
     * Values are carried as given; nothing here checks that value lies between min and max.
     */
    class Range(val min: Float, val max: Float, val value: Float)

    abstract fun getMaxComplications(): Int

    abstract fun getLargeBitmapFor(complicationId: Int): Bitmap?

    abstract fun getSmallBitmapFor(complicationId: Int): Bitmap?

    abstract fun getLabel(complicationId: Int): String?

    abstract fun getRange(complicationId: Int): Range?

    abstract fun getValueText(complicationId: Int): String?

    abstract fun getIcon(complicationId: Int): Icon?

    abstract fun getPendingIntent(complicationId: Int): PendingIntent?

    abstract fun getName(complicationId: Int): String?

    fun getLongText(complicationId: Int): String? = getLabel(complicationId)

    fun getShortText(complicationId: Int): String? = getValueText(complicationId)

    fun getTitle(complicationId: Int): String? = getName(complicationId)

    fun getRangedValue(complicationId: Int): Range? = getRange(complicationId)

    fun getComplicationIcon(complicationId: Int): Icon? = getIcon(complicationId)

    fun getComplicationSmallImage(complicationId: Int): Bitmap? = getSmallBitmapFor(complicationId)

    fun getComplicationLargeImage(complicationId: Int): Bitmap? = getLargeBitmapFor(complicationId)
}
