/*
 * Keeps a module's render flows in step with a JSON array stored under a preference key, holding
 * each parsed flow by id and a RenderFlowRunner for it by name. reloadFlows rebuilds both maps
 * from that array; it runs at construction when the key exists, after addFlow, and whenever
 * onDataChanged reports the key. Global and flag changes submit update tasks for idle runners to
 * one queue, and each non-null task result is handed to triggerFlow, which submits the runner's
 * execute call to a second, throttled queue. Both maps stay null until the first reload, so every
 * reader treats null as empty.
 */
package org.lansaza.lib.render

import android.annotation.SuppressLint
import androidx.annotation.CallSuper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.lansaza.config.BuildEnv
import org.lansaza.config.Config
import org.lansaza.lib.FeatureFlags
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.RxSchedulers
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.flowKey
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.render.flows.FlowScheduler
import org.lansaza.lib.render.flows.RenderFlow
import org.lansaza.lib.render.flows.RenderFlowRunner
import org.lansaza.lib.render.flows.RenderFlowStatus
import org.lansaza.lib.render.flows.RenderFlowTargetDevice
import org.lansaza.lib.render.flows.actions.ActionData
import org.lansaza.lib.taskqueue.Task2
import org.lansaza.lib.taskqueue.TaskQueue
import org.lansaza.lib.utils.JsonUtils

@SuppressLint("CheckResult")
abstract class FlowsLayerModule : GlobalsLayerModule, FlowsContext {

    /**
     * Created on first use. Its subscriber turns each finished update task into a triggerFlow call
     * with the name the task returned.
     */
    private val updateTaskManager: TaskQueue<String> by lazy {
        TaskQueue.create<String>("flows_update_pool_$id", RxSchedulers.flowsIO()).also { queue ->
            queue.observe(RxSchedulers.flowsIO())
                    .subscribe({ tr ->
                        tr.result?.let {
                            triggerFlow(it)
                        }
                    }, {
                        KLog.error(logTag(), "Error in update task manager: ${it.message}")
                    })
        }
    }

    /**
     * Logs each job's outcome in three cases: a successful Result, a failed Result with its
     * exception, or an error raised by the task itself.
     */
    private val executionTaskManager: TaskQueue<Result<ActionData<*>>> by lazy {
        TaskQueue.create<Result<ActionData<*>>>("flows_job_pool_$id", RxSchedulers.flowsIO()).also { queue ->
            queue.throttle(1000)
            queue.observe(RxSchedulers.flowsIO())
                    .subscribe({ tr ->
                        if (tr.result?.isSuccess == true) {
                            KLog.info(logTag(), "Job ${tr.taskId} completed: ${tr.result}")
                        } else if (tr.result?.isFailure == true) {
                            KLog.warn(logTag(), "Job ${tr.taskId} failed", tr.result!!.exceptionOrNull())
                        } else if (tr.error != null) {
                            KLog.warn(logTag(), "Job ${tr.taskId} failed", tr.error)
                        }
                    }, {
                        KLog.error(logTag(), "Error in execution task manager: ${it.message}")
                    })
        }
    }

    /**
     * flows is keyed by flow id and jobs by runner name, while removals from jobs use the flow's
     * name.
     */
    private var flows: HashMap<String, RenderFlow>? = null
    private var jobs: HashMap<String, RenderFlowRunner>? = null

    companion object {
        const val INTERNAL_FLOWS_KEY = "internal_flows"
    }

    constructor(kContext: KContext, parent: RenderModule?, settings: JsonObject?) : super(kContext, parent, settings) {
        // Modules that have never stored flows skip the reload, leaving both maps null.
        if (hasPreference(INTERNAL_FLOWS_KEY)) reloadFlows()
    }

    /**
     * Synchronized so that addFlow, removeFlow and getFlows, which lock the same instance, never
     * see the maps while they are being rebuilt.
     */
    @Synchronized
    private fun reloadFlows() {
        val flowsMap = flows ?: HashMap<String, RenderFlow>().also { flows = it }
        val jobsMap = jobs ?: HashMap<String, RenderFlowRunner>().also { jobs = it }
        // An element that fails to parse is logged and dropped, so one bad entry does not block
        // the rest.
        val flows = getJsonArray(INTERNAL_FLOWS_KEY)
                .mapNotNull { json ->
                    try {
                        RenderFlow.fromJson(JsonUtils.toJson(json))
                    } catch (e: Exception) {
                        KLog.warn(logTag(), "Unable to unserialize flow: $json", e)
                        null
                    }
                }
        // Entries no longer in the stored list are dropped together with their runners.
        val parsedIds = flows.map { it.id }.toSet()
        // Stale entries are collected into a list before removal, so the map is not changed while
        // its values are being iterated.
        flowsMap.values.filter { it.id !in parsedIds }.forEach { stale ->
            flowsMap.remove(stale.id)
            jobsMap.remove(stale.name)
        }
        flows
                .filter { flow ->
                    when {
                        // Flows meant for the other device are not registered
                        flow.targetDevice == RenderFlowTargetDevice.PHONE && BuildEnv.isWatch() -> {
                            false
                        }
                        flow.targetDevice == RenderFlowTargetDevice.WATCH && !BuildEnv.isWatch() -> {
                            false
                        }
                        // A flow equal to the one already registered is skipped, so its runner and
                        // its state survive. A changed flow falls through, and its old runner is
                        // removed first so a fresh one is built below.
                        flowsMap.containsKey(flow.id) && flow == flowsMap[flow.id] -> {
                            false
                        }
                        else -> true
                    }
                }
                .forEach { flow ->
                    flowsMap[flow.id]?.let { jobsMap.remove(it.name) }
                    flowsMap[flow.id] = flow
                }
        // Runners are built for every registered flow, but only names not yet in jobsMap are stored.
        flowsMap.values
                .map { flow ->
                    val scheduler = FlowScheduler.forTag(logTag())
                    // Before the context is ready, the runner is told to run on the UI thread and
                    // observes on the network scheduler. Once the context is ready, it observes on
                    // the main thread instead.
                    val shouldRunOnUiThread = !kContext.isReady
                    val observeScheduler = if (kContext.isReady)
                        AndroidSchedulers.mainThread()
                    else
                        RxSchedulers.networkScheduler()
                    // Runners are enabled unless the build has a flows toggle and the config
                    // switches flows off.
                    val enabled = (if (BuildEnv.hasFlowsToggle()) Config.get(context).isFlowsEnabled() else true)

                    RenderFlowRunner(this, this, flow, scheduler,
                            shouldRunOnUiThread, observeScheduler, enabled = enabled)
                }
                .filter {
                    // Runners whose name is already present are discarded, so existing runners are
                    // never replaced here.
                    !jobsMap.containsKey(it.getName())
                }
                .forEach { job -> jobsMap[job.getName()] = job }
    }

    override fun getFlow(id: String): RenderFlow? {
        return flows?.get(id)
    }

    override fun getFlowNames(): Map<String, String> {
        return flows?.values?.associate { flow ->
            flow.id to flow.name
        } ?: emptyMap()
    }

    /**
     * Replaces the stored element whose parsed id matches and writes the array back. The maps are
     * not touched here; they change only through a later reload. Returns false for unparsable
     * input or an id that is not in the stored array.
     */
    override fun updateFlow(jsonData: String): Boolean {
        val updatedFlow = RenderFlow.fromJson(jsonData)
        val updatedFlowAsJson = JsonUtils.fromJson(jsonData, JsonObject::class.java)

        if (updatedFlow == null || updatedFlowAsJson == null) {
            return false
        }

        var array = getJsonArray(INTERNAL_FLOWS_KEY)

        val index = array.indexOfFirst { e ->
            val item = RenderFlow.fromJson(JsonUtils.toJson(e))
            item?.id == updatedFlow.id
        }

        if (index >= 0) {
            array.set(index, updatedFlowAsJson)
            setValue(INTERNAL_FLOWS_KEY, array)
            return true
        } else {
            return false
        }
    }

    /**
     * Returns a new array, so callers cannot change the map through it.
     */
    @Synchronized
    override fun getFlows(): Array<RenderFlow> {
        return flows?.values?.toTypedArray() ?: emptyArray()
    }

    /**
     * No check for an existing id is made. If serialization fails, nothing is stored, but the maps
     * are still reloaded.
     */
    @Synchronized
    override fun addFlow(flow: RenderFlow) {
        val flowJson = JsonUtils.fromJson(flow.toJson(), JsonObject::class.java)
        flowJson?.let {
            val flows = getJsonArray(INTERNAL_FLOWS_KEY)
            flows.add(it)
            setValue(INTERNAL_FLOWS_KEY, flows)
        }
        reloadFlows()
    }

    override fun onDataChanged(preference: String): Boolean {
        return when (preference) {
            // The flows key is handled entirely here and reports false; every other key goes to
            // the parent.
            INTERNAL_FLOWS_KEY -> {
                reloadFlows()
                false
            }
            else -> super.onDataChanged(preference)
        }
    }

    @CallSuper
    override fun onFillUsedFlags(updateFlags: UpdateFlags, featureFlags: FeatureFlags, globals: Set<String>) {
        super.onFillUsedFlags(updateFlags, featureFlags, globals)
        // Each runner adds the flags and globals its flow depends on.
        jobs?.forEach { (_, job) ->
            job.fillUsedFlags(updateFlags, featureFlags, globals)
        }
    }

    override fun onGetResources(resources: MutableList<ModuleResource>, prepareForExport: Boolean) {
        super.onGetResources(resources, prepareForExport)
        // Flow resources are only listed when not preparing an export, and nothing is added while
        // flows is null. For example, a flow with id abc yields the path flows/abc in the current
        // variant's space.
        if (!prepareForExport) {
            val flowKeys = flows?.map { it.value.id } ?: return
            flowKeys.forEach {
                val resource = ModuleResource.Builder()
                        .withSpaceId(kContext.renderState.variant.spaceId)
                        .appendPath("flows")
                        .appendPath(it)
                        .build()
                resources.add(resource)
            }
        }
    }

    override fun onGlobalChanged(name: String) {
        super.onGlobalChanged(name)
        // Only idle runners that report the changed global as relevant get a task. The task
        // returns the runner's name when update succeeds and an empty string otherwise, and either
        // result reaches triggerFlow through the update queue.
        jobs
                ?.values
                ?.filter {
                    it.status == RenderFlowStatus.IDLE
                }
                ?.filter {
                    it.shouldUpdate(globals = setOf(name))
                }
                ?.forEach { job ->
                    updateTaskManager.submit(Task2.TaskBuilder("${job.getName()}_update_globals",
                            {
                                if (job.update(globals = setOf(name))) {
                                    job.getName()
                                } else {
                                    ""
                                }
                            }).setUnique(false).build())
                }
    }

    override fun onUpdate(updatedFlags: UpdateFlags): Boolean {
        val out = super.onUpdate(updatedFlags)
        // Updates made up only of ignorable flags return the parent's result without touching any
        // runner.
        if (updatedFlags.hasOnlyIgnorable()) {
            return out
        }
        // Uses the same idle-and-relevant filter as onGlobalChanged, but with the full flag set.
        jobs
                ?.values
                ?.filter { it.status == RenderFlowStatus.IDLE }
                ?.filter { it.shouldUpdate(updatedFlags) }
                ?.forEach { job ->
                    updateTaskManager.submit(Task2.TaskBuilder("${job.getName()}_update_flags",
                            {
                                if (job.update(updatedFlags)) {
                                    job.getName()
                                } else {
                                    ""
                                }
                            }).setUnique(false).build())
                }
        return out
    }

    override fun createFlow(): RenderFlow {
        // The counter starts at the current flow count, or at 1 when flows is null. For example,
        // two flows named Flow001 and Flow002 give Flow002 first, which is taken, so Flow003 is
        // returned. An empty map gives Flow000, because the loop is skipped.
        var count = flows?.size ?: 1
        var name = "Flow%03d".format(count)
        while (!flows.isNullOrEmpty() && flows!!.any {
                    it.value.name == name
                }) {
            count++
            name = "Flow%03d".format(count)
        }
        return RenderFlow.Builder(name).build()
    }

    override fun triggerFlow(flowId: String) {
        // The id passes through flowKey, and the result is looked up in jobs. Jobs are keyed by
        // runner name, not by flow id.
        flowKey(flowId)?.let { key ->
            jobs?.get(key)?.let { job ->
                executionTaskManager.submit(Task2.TaskBuilder("${job.getName()}_exec",
                        {
                            KLog.info(logTag(), "Job ${job.getName()} queued")
                            // The Result that execute returns is what the execution queue's
                            // subscriber logs as success or failure.
                            job.execute()
                        }).setUnique(false).build())
            }
        }
    }

    override fun upgrade(fromRelease: Int) {
        super.upgrade(fromRelease)
        // Stores that come from releases before 13 get an empty array, which drops any flows held
        // there.
        if (fromRelease < 13) {
            setValue(INTERNAL_FLOWS_KEY, JsonArray())
        }
    }

    @Synchronized
    override fun removeFlow(id: String): Boolean {
        // The stored array is authoritative. A flow present only in memory returns false and stays
        // registered.
        var array = getJsonArray(INTERNAL_FLOWS_KEY)
        val index = array.indexOfFirst { e ->
            RenderFlow.fromJson(JsonUtils.toJson(e))?.id == id
        }
        if (index < 0)
            return false

        array.remove(index)
        // The in-memory flow and its runner are removed before the array is saved, so the maps
        // already match when a reload is triggered by the change.
        val removed = flows?.remove(id)
        removed?.let { jobs?.remove(it.name) }
        setValue(INTERNAL_FLOWS_KEY, array)
        return true
    }

}
