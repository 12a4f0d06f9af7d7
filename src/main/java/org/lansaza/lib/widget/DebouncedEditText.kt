/*
 * Runs a search once the field has been quiet for the delay after a change. Each new change
 * cancels the previous coroutine, whether it is still waiting or already searching. The search
 * runs on the IO dispatcher, and its result or error comes back on the scope's own dispatcher.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A text field that searches once typing pauses: each change cancels the pending search and
 * starts a new one after [DELAY_MS].
 */
class DebouncedEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    interface Callback<T> {
        /** Runs off the main thread; what it throws goes to [onError]. */
        fun onSearch(str: String?): T
        fun onResult(result: T)
        fun onError(th: Throwable)
    }

    private var job: Job? = null

    fun <T> setListener(callback: Callback<T>, scope: CoroutineScope) {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A cancel during the delay keeps the search from starting. A search that is
                // already running is not interrupted, but its result is dropped.
                job?.cancel()
                // Copies the text now, so the search uses the text of this change and not a later
                // one.
                val query = s?.toString()
                job = scope.launch {
                    delay(DELAY_MS)
                    try {
                        callback.onResult(withContext(Dispatchers.IO) { callback.onSearch(query) })
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown, so a superseded search is never reported as an
                        // error.
                        throw e
                    } catch (e: Exception) {
                        callback.onError(e)
                    }
                }
            }
        })
    }

    companion object {
        const val DELAY_MS = 500L
    }
}
