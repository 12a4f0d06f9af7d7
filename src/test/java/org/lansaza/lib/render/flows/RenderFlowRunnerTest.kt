/*
 * Exercises RenderFlowRunner and the flows a RootLayerModule keeps. Each flow has a trigger
 * formula and two actions: the first gives 2+3 = 5, and the second reads it through #last and
 * writes 5 * 2 = 10 into the global g. One test drives a runner directly on the trampoline
 * scheduler. The others build a preset root whose button's SINGLE_TAP event triggers flow f1, then
 * poll g until the background run writes it. Every root starts g at "a", so an unchanged "a" means
 * no flow ran.
 */
package org.lansaza.lib.render.flows

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonArray
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.KContext
import org.lansaza.lib.RenderContextImpl
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.render.FlowsLayerModule
import org.lansaza.lib.render.GlobalsLayerModule
import org.lansaza.lib.render.RootLayerModule
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RenderFlowRunnerTest {

    /**
     * Declares only the text global g with value "a"; the flow itself comes from runner, not from
     * this preset.
     */
    private val preset = """{"preset_info": {"version": 13, "title": "Flows"}, "preset_root": {
        "internal_type": "RootLayerModule", "globals_list": {"g": {"type": "TEXT", "title": "G", "value": "a"}}}}"""

    /**
     * Splices the trigger formula into the flow JSON. Schedulers.trampoline() runs work scheduled
     * on it on the calling thread, so execute's result is ready when it returns.
     */
    private fun runner(kContext: KContext, root: GlobalsLayerModule, trigger: String): RenderFlowRunner {
        val flow = RenderFlow.fromJson("""{"id": "f1", "title": "Flow001",
            "triggers": [{"id": "t", "formula": "$trigger"}],
            "actions": [{"id": "a", "formula": "$2+3$"}, {"id": "b", "formula": "$#last * 2$", "global": "g"}]}""")!!
        return RenderFlowRunner(kContext, root, flow, FlowScheduler.forTag("test"), false, Schedulers.trampoline())
    }

    /**
     * A flow whose trigger holds runs its actions in order, each on the value of the one before,
     * and the last one stores its result in a global; a trigger that doesn't hold runs nothing.
     */
    @Test
    fun triggeredFlowRunsItsActions() {
        val kContext = RenderContextImpl.RenderContextBuilder(ApplicationProvider.getApplicationContext())
            .withConfigurationContext(false)
            .withPresetJson(preset)
            .build()
        val root = kContext.getModule(null) as GlobalsLayerModule
        // "1 > 2" is false, so update returns false and the runner stays IDLE.
        val idle = runner(kContext, root, "$1 > 2$")
        assertFalse(idle.update())
        assertEquals(RenderFlowStatus.IDLE, idle.status)

        // Both sides of & hold, so update returns true and the runner waits in READY until
        // execute.
        val flowRunner = runner(kContext, root, "$1 < 2 & 2 = 2$")
        assertTrue(flowRunner.update())
        assertEquals(RenderFlowStatus.READY, flowRunner.status)
        // execute yields the last action's value, 10, and returns the runner to IDLE, with the
        // same value stored in g.
        assertEquals("10", flowRunner.execute().getOrNull().toString())
        assertEquals(RenderFlowStatus.IDLE, flowRunner.status)
        assertEquals("10", root.getGlobalString("g"))
    }

    /**
     * A preset root keeps the flows stored with it: a module's touch that triggers one by its id
     * runs the flow in the background, and its last action writes the global.
     */
    @Test
    fun presetRootRunsItsFlowOnTouch() {
        val root = flowsRoot()
        // flowNames maps each stored flow's id to its title.
        assertEquals(mapOf("f1" to "Flow001"), root.flowNames)

        tapAndWait(root, "10", 10000)
        assertEquals("10", root.getGlobalString("g"))
    }

    /** A preset root whose button's tap triggers its stored flow f1, which sets the global g to 10. */
    private fun flowsRoot(): RootLayerModule = RenderContextImpl.RenderContextBuilder(ApplicationProvider.getApplicationContext())
        .withConfigurationContext(false)
        .withPresetJson("""{"preset_info": {"version": 13}, "preset_root": {"internal_type": "RootLayerModule",
            "globals_list": {"g": {"type": "TEXT", "title": "G", "value": "a"}},
            "internal_modules": [{"internal_type": "ShapeModule", "internal_id": "button", "internal_events":
                [{"type": "SINGLE_TAP", "action": "TRIGGER_FLOW", "kustom_action": "ADVANCED_EDITOR", "flow_id": "f1"}]}],
            "internal_flows": [{"id": "f1", "title": "Flow001", "triggers": [],
                "actions": [{"id": "a", "formula": "$2+3$"}, {"id": "b", "formula": "$#last * 2$", "global": "g"}]}]}}""")
        .build().getModule(null) as RootLayerModule

    /** Taps the button, then waits up to the given time for the global to take the value. */
    private fun tapAndWait(root: RootLayerModule, value: String, millis: Long) {
        // Runs the button's first touch event directly instead of dispatching a real tap.
        root.findModule("button")!!.touchEvents[0].execute(UpdateFlags(), null, true)
        val end = System.currentTimeMillis() + millis
        // Drains the main looper every 20 ms, so work posted to the main thread runs, until g
        // reads the value or the time runs out. It never fails by itself; callers assert
        // afterwards.
        while (root.getGlobalString("g") != value && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /**
     * A flow dropped from the stored list is gone with its runner, so its touch no longer runs it;
     * a flow removed by its id leaves no runner behind to run in place of the one added after it.
     */
    @Test
    fun droppedOrRemovedFlowNoLongerRuns() {
        val emptied = flowsRoot()
        // Storing an empty array under the flows key drops f1. A 3 s wait is enough here, because
        // success means g stays "a".
        emptied.setValue(FlowsLayerModule.INTERNAL_FLOWS_KEY, JsonArray())
        tapAndWait(emptied, "10", 3000)
        assertEquals("a", emptied.getGlobalString("g"))

        val replaced = flowsRoot()
        assertTrue(replaced.removeFlow("f1"))
        // The new f1 keeps the same id but has one action, 3+4, writing g. A result of 7 can only
        // come from it; a runner left over from the removed flow would write 10.
        replaced.addFlow(RenderFlow.fromJson("""{"id": "f1", "title": "Flow001", "triggers": [],
            "actions": [{"id": "a", "formula": "$3+4$", "global": "g"}]}""")!!)
        tapAndWait(replaced, "7", 10000)
        assertEquals("7", replaced.getGlobalString("g"))
    }
}
