/*
 * Keeps a list screen's display settings as LiveData. loadPreferences collects the settings flow
 * on the IO dispatcher and, for each emitted preference, sets the list view style and background
 * style on the main thread, then rebuilds the preview background drawable. The two setters only
 * write values to the settings store and never touch the LiveData directly.
 */
package org.lansaza.lib.loader.viewmodel

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.app.WallpaperManager
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.lansaza.app.resources.R
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.extensions.getThemeColor
import org.lansaza.lib.extensions.hasPermission
import org.lansaza.lib.loader.LoaderListSettings
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.options.PreviewBGStyle
import org.lansaza.lib.widget.AlphaPatternDrawable

class LoaderListViewModel(application: Application) : AndroidViewModel(application) {

    val settings by lazy {
        LoaderListSettings.getInstance(application)
    }

    val previewBgStyle = MutableLiveData<PreviewBGStyle>(null)
    val previewBgDrawable = MutableLiveData<Drawable?>(null)
    val listViewStyle = MutableLiveData<LoaderListViewStyle>(null)

    /**
     * Each emission starts its own main-thread coroutine so that LiveData is set on the main
     * thread, and calling this twice starts two collectors.
     */
    fun loadPreferences() = viewModelScope.launch(Dispatchers.IO) {
        settings.getSettingsFlow().collect { pref ->
            viewModelScope.launch(Dispatchers.Main) {
                listViewStyle.value = pref.listViewStyle
                previewBgStyle.value = pref.previewBGStyle
                // This runs on IO and posts its drawable later, so previewBgDrawable can change
                // after the two style fields.
                reloadPreviewBGDrawable(pref.previewBGStyle)
            }
        }
    }

    fun clearPreviewBGDrawable() {
        previewBgDrawable.value = null
    }

    /**
     * For SYSTEM_BACKGROUND without READ_EXTERNAL_STORAGE no branch matches, so the pattern keeps
     * its windowBackground colour.
     */
    @SuppressLint("MissingPermission")
    fun reloadPreviewBGDrawable(bgStyle: PreviewBGStyle) = viewModelScope.launch(Dispatchers.IO) {
        val context = getApplication<Application>()
        val alphaPatternDrawable = AlphaPatternDrawable()
        var previewDrawable: Drawable? = alphaPatternDrawable

        alphaPatternDrawable.apply {
            backgroundColor = context.getThemeColor(android.R.attr.windowBackground)
            // The bounds below are twice this size, so at a density of 2 the size is 20 px and the
            // bounds are 40x40.
            size = 10.dpToPx().toInt()
            color1 = ContextCompat.getColor(context, R.color.k_white_a1)
            color2 = ContextCompat.getColor(context, R.color.k_black_a1)
        }

        // Bounds are set on the pattern before any swap, so a wallpaper drawable chosen below does
        // not get them.
        previewDrawable?.setBounds(0, 0, alphaPatternDrawable.size * 2, alphaPatternDrawable.size * 2)

        if (bgStyle == PreviewBGStyle.SYSTEM_BACKGROUND &&
                context.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            previewDrawable = WallpaperManager.getInstance(context).fastDrawable
        } else if (bgStyle == PreviewBGStyle.LIGHT_ALPHA_PATTERN) {
            alphaPatternDrawable.backgroundColor = ContextCompat.getColor(context, R.color.k_light_grey_900)
        } else if (bgStyle == PreviewBGStyle.DARK_ALPHA_PATTERN) {
            alphaPatternDrawable.backgroundColor = ContextCompat.getColor(context, R.color.k_dark_grey_900)
        }

        // LiveData.value may only be set on the main thread, so the result is handed back there.
        viewModelScope.launch(Dispatchers.Main) {
            previewBgDrawable.value = previewDrawable
        }
    }

    /**
     * The enum's toString text is stored, and the LiveData is left unchanged.
     */
    fun setListViewStyle(viewStyle: LoaderListViewStyle) = viewModelScope.launch(Dispatchers.IO) {
        settings.write(LoaderListSettings.listViewStyleKey, viewStyle.toString())
    }

    fun setPreviewBGStyle(bgStyle: PreviewBGStyle) = viewModelScope.launch(Dispatchers.IO) {
        settings.write(LoaderListSettings.previewBGStyleKey, bgStyle.toString())
    }

}
