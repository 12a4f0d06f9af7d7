/*
 * Runs a flow's actions one after another and decides, through its trigger conditions, when the
 * flow should run. One TaskRunner per task id is created lazily and shared by execute, update,
 * fillUsedFlags and shouldUpdate. Triggers evaluate in their own expression context, and actions
 * share another. Changes to status and to the current action are pushed to the FlowScheduler.
 * update marks the flow READY when a trigger fires; execute moves it to RUNNING, passes each
 * action the previous result and ends at IDLE, optionally deleting leftover files.
 */
package org.lansaza.lib.render.flows

import io.reactivex.rxjava3.core.Scheduler
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.sync.Mutex
import org.lansaza.lib.FeatureFlags
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.lib.render.GlobalsContext
import org.lansaza.lib.render.flows.actions.ActionData
import org.lansaza.lib.render.flows.actions.ActionValue
import org.lansaza.lib.render.flows.actions.RenderFlowAction
import org.lansaza.lib.render.flows.actions.RenderFlowActionOutput
import org.lansaza.lib.render.flows.triggers.RenderFlowTrigger
import org.lansaza.storage.SpaceStore

class RenderFlowRunner constructor(
    private val kContext: KContext,
    private val globalsContext: GlobalsContext,
    private val flow: RenderFlow,
    private val watcher: FlowScheduler,
    private val persistentFlowStorage: Boolean,
    private val globalsWriteScheduler: Scheduler,
    private val isTestContext: Boolean = false,
    private val isPreviewContext: Boolean = false,
    private val deleteUnusedFilesAfterRun: Boolean = false,
    private val enabled: Boolean = true
) {

    /**
     * Setting a non-null action notifies the watcher with the current status; clearing it to null
     * sends nothing.
     */
    private var currentAction: RenderFlowAction? = null
        set(value) {
            field = value
            value?.let {
                watcher.notifyChanged(flow.id, it, status)
            }
        }

    /**
     * Notifies only while currentAction is non-null, so the IDLE set in deleteUnexportedFiles,
     * which runs after currentAction is cleared, is not reported.
     */
    var status: RenderFlowStatus = RenderFlowStatus.IDLE
        private set(value) {
            field = value
            currentAction?.let {
                watcher.notifyChanged(flow.id, it, value)
            }
        }

    /**
     * Persistent storage lives in the space's directory under the flow name; otherwise the files
     * go under cacheDir/flows/<name>.
     */
    private val cacheFile: File by lazy {
        if (persistentFlowStorage) {
            val spaceId = kContext.renderState.variant
            File(SpaceStore.getInstance(spaceId).getDirectory(kContext.appContext), flow.name)
        } else {
            File(kContext.appContext.cacheDir, "flows/" + flow.name)
        }
    }

    /**
     * Kept apart from triggerParser, so the reset in update never clears state that running
     * actions depend on.
     */
    private val actionParser by lazy {
        ExpressionContext(kContext, UpdateFlags(), FeatureFlags(), HashSet())
    }

    private val triggerParser by lazy {
        ExpressionContext(kContext, UpdateFlags(), FeatureFlags(), HashSet())
    }

    private val flowLock = ReentrantLock()

    private val taskRunners = ConcurrentHashMap<String, TaskRunner>()

    private val taskMutex = Mutex()
    private val runMutex = Mutex()

    fun release() {
    }

    fun execute(onTaskCompleted: (task: FlowAction, result: Result<ActionData<*>>) -> Unit = { task, result ->
        KLog.info(logTag, "Task ${task.id} completed: $result")
    }): Result<ActionData<*>> {
        if (!enabled) {
            return Result.failure(IllegalStateException("Flows are disabled"))
        }
        // Holds the monitor of runMutex, so runs of execute on one runner do not overlap.
        synchronized(runMutex) {
            // The first action receives ActionValue.Default().
            var result = Result.success<ActionData<*>>(ActionValue.Default())
            status = RenderFlowStatus.RUNNING
            actionParser.reset()
            flow.actions.forEach { task ->
                currentAction = task
                val taskRunner = getOrCreateTaskRunner(task)
                // Prepare the task data
                taskRunner.prepare()
                val taskResult = task.executor.execute(taskRunner, result.getOrDefault(ActionValue.Default()))
                onTaskCompleted(task, taskResult)
                // A failure without stopOnError is skipped: result keeps its previous value and
                // the loop goes on.
                if (taskResult.isFailure && task.config.stopOnError) {
                    taskResult.exceptionOrNull()?.let {
                        // Uses the localized message, then the plain message, then "Failed".
                        taskRunner.reporter.report(it.localizedMessage ?: taskResult.exceptionOrNull()?.message ?: "Failed")
                    }
                    deleteUnexportedFiles()
                    return taskResult
                } else if (taskResult.isSuccess && task.config.output != RenderFlowActionOutput.CLONE) {
                    result = taskResult
                    taskResult.getOrNull()?.let {
                        taskRunner.putResult("#last", it)
                    }
                }
            }
            deleteUnexportedFiles()
            return result
        }
    }

    private fun deleteUnexportedFiles() {
        currentAction = null
        status = RenderFlowStatus.IDLE
        if (deleteUnusedFilesAfterRun) {
            // When completed spot task files that haven't been exported and delete them
            val taskFiles = taskRunners.values.flatMap { it.outputFiles() }.map { it.absolutePath }.toSet()
            // Only the directory's direct children are checked, and a missing directory is
            // skipped.
            cacheFile.takeIf { it.exists() }?.listFiles()?.let { files ->
                files.forEach { file ->
                    if (!taskFiles.contains(file.absolutePath)) {
                        KLog.info(logTag, "Deleting task file $file, not exported")
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Attaches each task to its runner and lets the runner record the flags and globals it uses.
     */
    fun fillUsedFlags(updateFlags: UpdateFlags, featureFlags: FeatureFlags, globals: Set<String>) {
        flow.tasks.forEach { task ->
            val taskRunner = getOrCreateTaskRunner(task)
            task.attach(taskRunner)
            taskRunner.update(updateFlags, featureFlags, globals)
        }
    }

    fun getName(): String = flow.name

    fun getOrCreateTaskRunner(task: FlowAction): TaskRunner {
        // Creates runners under the taskMutex monitor, so one id never gets two runners; tasks
        // that share an id share a runner.
        return synchronized(taskMutex) {
            taskRunners.getOrPut(task.id) {
                val parser = when (task) {
                    is RenderFlowTrigger -> triggerParser
                    else -> actionParser
                }
                // Routes the task's log messages to the watcher, tagged with the flow id and the
                // task.
                val reporter = TaskReporter.create { level: Int, message: String ->
                    watcher.logMessage(flow.id, task, level, message)
                }
                TaskRunner(
                    flow, globalsContext, kContext, task, parser,
                    globalsWriteScheduler, storageDir = cacheFile, reporter = reporter,
                    isTestContext = isTestContext, isPreviewContext = isPreviewContext
                )
            }
        }
    }

    /**
     * Returns true while the status is READY and false during RUNNING, without checking triggers.
     */
    fun update(
        flags: UpdateFlags = UpdateFlags.FLAG_UPDATE_ALL,
        globals: Set<String> = emptySet()
    ): Boolean {
        // Only one trigger check runs at a time
        return enabled && flowLock.withLock {
            triggerParser.reset()
            when (status) {
                RenderFlowStatus.READY -> true
                RenderFlowStatus.RUNNING -> false
                else -> (flow.triggers.firstNotNullOfOrNull { task ->
                    val taskRunner = getOrCreateTaskRunner(task)
                    // A trigger is checked when its runner has no update flags (null passes), when
                    // they match flags, or when any changed global matches.
                    if (taskRunner.updateFlags?.matchesAny(flags) != false || globals.any { taskRunner.matchesGlobal(it) }) {
                        // Only a condition that evaluates to true fires; false or an evaluation
                        // failure gives null, and the next trigger is tried.
                        task.condition.evaluate(taskRunner).getOrNull()?.takeIf { it }
                    } else {
                        null
                    }
                } ?: false).also { triggered ->
                    if (triggered) {
                        status = RenderFlowStatus.READY
                    }
                }
            }
        }
    }

    /**
     * Applies the same filter as update but never evaluates conditions, takes no lock and ignores
     * enabled and status.
     */
    fun shouldUpdate(
        flags: UpdateFlags = UpdateFlags.FLAG_UPDATE_NONE,
        globals: Set<String> = emptySet()
    ): Boolean {
        return flow.triggers.firstNotNullOfOrNull { task ->
            val taskRunner = getOrCreateTaskRunner(task)
            if (taskRunner.updateFlags?.matchesAny(flags) != false || globals.any { taskRunner.matchesGlobal(it) }) {
                task
            } else {
                null
            }
        } != null
    }

}
