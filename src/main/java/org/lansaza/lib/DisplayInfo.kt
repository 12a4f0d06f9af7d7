/*
 * Instances come only through the companion, because the constructor is private. Only the
 * application context is kept. Every property calls its helper again on each read, so no value is
 * cached here.
 */
package org.lansaza.lib

import android.content.Context
import org.lansaza.lib.sdcard.SdCardSupport
import org.lansaza.lib.utils.LazyWithArg
import org.lansaza.lib.utils.ScreenUtils

/**
 * What the device offers the renderer: its screen size and the storage trees files can be read
 * from.
 */
class DisplayInfo private constructor(context: Context) {
    private val context: Context = context.applicationContext

    val screenWidth: Int
        get() = ScreenUtils.loadScreenSize(context).x

    val screenHeight: Int
        get() = ScreenUtils.loadScreenSize(context).y

    /**
     * The kfile authorities of the granted storage trees, one per tree.
     */
    val sdAuthorities: List<String>
        get() = SdCardSupport.getTrees(context).indices.map { KFile.getSdCardAuthority(it) }

    companion object : LazyWithArg<DisplayInfo, Context>(::DisplayInfo)
}
