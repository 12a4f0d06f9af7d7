/*
 * The constructor attaches the runner to its task. After that, parse sets the formula, prepare
 * clears the last run, and putResult feeds in values before evaluate runs the formula against the
 * parser. update collects what the formula reads into the caller's flag sets, and writeGlobal
 * posts global writes to the scheduler. A single Expression holds the formula and its variables
 * across all these calls, so they share its state.
 */
package org.lansaza.lib.render.flows

import io.reactivex.rxjava3.core.Scheduler
import java.io.File
import org.lansaza.lib.FeatureFlags
import org.lansaza.lib.KContext
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.lib.render.GlobalsContext
import org.lansaza.lib.render.flows.actions.ActionData

/**
 * Runs the formula of one task of a flow: with the values put in it (such as "#last", the value
 * of the action before), in the flow's expression context. It writes globals on the globals
 * scheduler, except in a test run.
 */
class TaskRunner(
    flow: RenderFlow,
    private val globalsContext: GlobalsContext,
    kContext: KContext,
    task: FlowAction,
    private val parser: ExpressionContext,
    private val globalsWriteScheduler: Scheduler,
    private val storageDir: File,
    val reporter: TaskReporter,
    private val isTestContext: Boolean = false,
    isPreviewContext: Boolean = false
) {

    /**
     * One expression per runner, which keeps its formula and variables between runs.
     */
    private val expression = Expression(kContext)
    /**
     * Keyed by variable name, so putting the same key twice keeps only the later value.
     */
    private val results = HashMap<String, ActionData<*>>()

    /**
     * The flags the formula reads, null until the first update
     */
    var updateFlags: UpdateFlags? = null
        /**
         * Only update assigns it.
         */
        private set

    init {
        // Hands this runner to the task during construction.
        task.attach(this)
    }

    fun parse(formula: String) {
        expression.setExpression(formula)
    }

    /**
     * Forgets the values of the last run
     */
    fun prepare() {
        // Only the results map is cleared here; the expression itself is not touched.
        results.clear()
    }

    fun putResult(key: String, data: ActionData<*>) {
        results[key] = data
        // Makes the value readable by the formula under the same key, for example "#last".
        expression.setVariable(key, data.value)
    }

    /**
     * The formula's text, or the error of a formula that failed
     */
    fun evaluate(): Result<String> {
        val text = expression.evaluate(parser)
        // The exception is checked after evaluation, so a formula that set one gives a failure
        // even though text was produced.
        return expression.exception?.let { Result.failure(it) } ?: Result.success(text)
    }

    fun writeGlobal(key: String, value: Any) {
        // A test run skips the write completely.
        if (!isTestContext) {
            // The write runs later on the scheduler, so writeGlobal returns before the global has
            // changed.
            globalsWriteScheduler.scheduleDirect { globalsContext.setGlobalValue(key, value) }
        }
    }

    /**
     * The files the task's results are, in the flow's storage
     */
    fun outputFiles(): List<File> = results.values.mapNotNull { it.value as? File }
        .filter { it.absolutePath.startsWith(storageDir.absolutePath) }

    /**
     * Adds the flags, features and globals the formula reads to the given ones
     */
    fun update(updateFlags: UpdateFlags, featureFlags: FeatureFlags, globals: Set<String>) {
        // Evaluated without the parser, only to collect the flags, features and globals the
        // formula uses.
        expression.evaluate()
        this.updateFlags = expression.updateFlags
        // Merges into the caller's flags, so the caller builds up the union across tasks.
        updateFlags.merge(expression.updateFlags)
        featureFlags.merge(expression.featureFlags)
        (globals as? MutableSet<String>)?.addAll(expression.usedGlobals)
    }

    /**
     * Delegates to the expression, which decides whether the formula reads that global.
     */
    fun matchesGlobal(name: String): Boolean = expression.usesGlobal(name)
}
