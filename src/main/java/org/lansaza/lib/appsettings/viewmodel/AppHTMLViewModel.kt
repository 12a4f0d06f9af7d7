/*
 * Reads an HTML file from the app's assets on the IO dispatcher, converts it to a Spanned with
 * Html.fromHtml and publishes it through html. Observers see null until a load succeeds, and a
 * failed read is only logged, so the previous value stays.
 */
package org.lansaza.lib.appsettings.viewmodel

import android.content.Context
import android.text.Html
import android.text.Spanned
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

class AppHTMLViewModel : ViewModel() {

    val html = MutableLiveData<Spanned?>(null)

    fun loadFromAssets(context: Context, fileName: String) = viewModelScope.launch(Dispatchers.IO) {
        try {
            val htmlString = context.assets.open(fileName).bufferedReader().use { it.readText() }
            val spanned = Html.fromHtml(htmlString)
            // LiveData.value may only be set on the main thread, so the result is handed to a
            // child coroutine on Dispatchers.Main.
            launch(Dispatchers.Main) {
                html.value = spanned
            }
        } catch (e: Exception) {
            KLog.error(logTag(), "Unable to read file", e)
        }
    }
}
