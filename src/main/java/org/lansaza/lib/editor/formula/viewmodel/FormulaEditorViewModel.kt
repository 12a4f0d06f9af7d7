/*
 * Holds formula editor state for a UI. Each expression edit cancels the pending parse, waits a
 * short debounce, then off the main thread builds cursor data and the formatted and cleaned
 * expression, posting them together as a FormulaResult. Example lists are reloaded for an optional
 * selected function, and a new filter cancels the earlier load.
 */
package org.lansaza.lib.editor.formula.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.editor.formula.data.FormulaExampleEntry
import org.lansaza.lib.editor.formula.data.FormulaResult
import org.lansaza.lib.editor.formula.model.FormulaExampleListDataSource
import org.lansaza.lib.editor.formula.model.FormulaModel
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.render.RenderModule

class FormulaEditorViewModel : ViewModel() {

    private var parseJob: Job? = null
    private var examplesJob: Job? = null
    private val formulaModel = FormulaModel()

    val result: MutableLiveData<FormulaResult?> = MutableLiveData(null)
    val examples: MutableLiveData<List<FormulaExampleEntry>> = MutableLiveData(emptyList())


    fun examplesFilterChanged(kContext: KContext, selectedFunction: String? = null) {
        // Cancelling first stops a slower earlier request from replacing the list for the newer
        // filter.
        examplesJob?.cancel()
        examplesJob = viewModelScope.launch {
            val newExamples = FormulaExampleListDataSource.getEntries(kContext, selectedFunction)
            // LiveData.value may only be set on the main thread, hence the switch.
            launch(Dispatchers.Main) {
                examples.value = newExamples
            }
        }
    }

    /**
     * Updates the expression
     */
    fun updateExpression(
        renderModule: RenderModule?,
        expression: CharSequence?,
        cursor: Int
    ) {
        // Cancelling while the delay is pending is what debounces: three keystrokes within 100 ms
        // parse only the last.
        parseJob?.cancel()
        val androidContext = renderModule?.kContext?.androidContext
        parseJob = parseExpression(
            androidContext,
            renderModule,
            expression,
            cursor
        )
    }

    /**
     * Perform actual parsing/tokenization
     */
    private fun parseExpression(
        context: Context?, module: RenderModule?,
        expression: CharSequence?, cursor: Int
    ) = viewModelScope.launch(Dispatchers.Default) {
        delay(DEBOUNCE_DELAY_MS)
        val kContext = module?.kContext
        // Without a render module's KContext nothing is parsed, so result keeps its previous
        // value.
        if (module == null || kContext == null) {
            KLog.warn(tag(), "Unable to parse expression, no kContext")
            return@launch
        }
        // Cursor data is computed alongside parsing and awaited only when building the result; it
        // is null without an Android context.
        val cursorData = async {
            if (context != null) {
                formulaModel.getCursorData(context, kContext, expression, cursor)
            } else {
                null
            }
        }
        val parser = Expression(kContext).apply {
            setExpression(expression)
        }

        val result = FormulaResult(
            parser.formattedExpression,
            parser.cleanExpression,
            cursorData.await()
        )
        // Posted on the main thread for the same LiveData reason as the examples.
        launch(Dispatchers.Main) {
            this@FormulaEditorViewModel.result.value = result
        }
    }

    companion object {
        private const val DEBOUNCE_DELAY_MS = 100L
    }
}
