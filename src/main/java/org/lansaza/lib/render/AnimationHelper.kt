/*
 * Splits a JSON array of animation definitions into four groups by module type: scroll, gyro,
 * visualizer, and everything else, called standard here. applyTransformation runs every group in
 * that fixed order on the same transform or view. Only standard modules are looked up by index,
 * advanced by updateAnimations, and asked for their own flags. The other three groups add fixed
 * flags as a whole. isAnimating keeps the result of the last updateAnimations call.
 */
package org.lansaza.lib.render

import android.view.View
import com.google.gson.JsonArray
import org.lansaza.lib.FeatureFlags
import org.lansaza.lib.KContext
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.options.AnimationType
import org.lansaza.lib.render.view.ViewTransform

/**
 * Helper class to handle animations in a [RenderModule].
 */
class AnimationHelper(kContext: KContext, animations: JsonArray) {
    /**
     * Keys are positions in the source array, not positions within standardModules. For [scroll,
     * standard], the standard module is stored under key 1, and key 0 finds nothing.
     */
    private val modulesByIndex = LinkedHashMap<Int, AnimationModule>()
    private val scrollModules: Array<AnimationModule>
    private val gyroModules: Array<AnimationModule>
    private val visualizerModules: Array<AnimationModule>
    private val standardModules: Array<AnimationModule>
    /**
     * Stays false until updateAnimations is first called.
     */
    var isAnimating: Boolean = false
        private set

    @get:JvmName("hasActiveAnimation")
    val hasActiveAnimation: Boolean
        get() {
            // Only standard modules count here, so a helper holding just scroll, gyro or
            // visualizer modules always reports false.
            standardModules.forEach {
                if (it.isRunning) {
                    return true
                }
            }
            return false
        }

    init {
        val tmpScrollModules: MutableList<AnimationModule> = ArrayList()
        val tmpGyroModules: MutableList<AnimationModule> = ArrayList()
        val tmpVisualizerModules: MutableList<AnimationModule> = ArrayList()
        val tmpStandardModules: MutableList<AnimationModule> = ArrayList()

        for (i in 0 until animations.size()) {
            val module = AnimationModule(kContext, animations[i].asJsonObject)

            // The first matching branch wins, so a module is placed in exactly one group.
            when {
                module.type.isScroll() ->
                    tmpScrollModules.add(module)

                module.type == AnimationType.GYRO ->
                    tmpGyroModules.add(module)

                module.type == AnimationType.VISUALIZER ->
                    tmpVisualizerModules.add(module)

                else -> {
                    modulesByIndex[i] = module
                    tmpStandardModules.add(module)
                }
            }
        }

        scrollModules = tmpScrollModules.toTypedArray()
        gyroModules = tmpGyroModules.toTypedArray()
        visualizerModules = tmpVisualizerModules.toTypedArray()
        standardModules = tmpStandardModules.toTypedArray()
    }

    /**
     * Applies the transformation to the [ViewTransform] or [View] received, in the
     * following order: Scrolls -> Gyro -> Visualizer -> Standard Animations
     */
    fun applyTransformation(transformation: ViewTransform?, view: View?) {
        // Each later group applies on top of what the earlier groups left in the same
        // transformation or view.
        for (module in scrollModules) {
            module.applyTransformation(transformation, view)
        }
        for (module in gyroModules) {
            module.applyTransformation(transformation, view)
        }
        for (module in visualizerModules) {
            module.applyTransformation(transformation, view)
        }
        for (module in standardModules) {
            module.applyTransformation(transformation, view)
        }
    }

    /**
     * Add required [UpdateFlags] and [FeatureFlags] to the received ones
     */
    fun addUpdateFlags(updateFlags: UpdateFlags, featureFlags: FeatureFlags) {
        // Each non-empty group adds its flags once, whatever the number of modules in it. Standard
        // modules each decide their own flags instead.
        if (scrollModules.isNotEmpty()) {
            updateFlags.addFlags(2L)
        }
        if (gyroModules.isNotEmpty()) {
            updateFlags.addFlags(8192L)
            featureFlags.addFlag(32)
        }
        if (visualizerModules.isNotEmpty()) {
            updateFlags.addFlags(8589934592L)
            featureFlags.addFlag(262144)
        }
        for (module in standardModules) {
            module.addUpdateFlags(updateFlags, featureFlags)
        }
    }

    /**
     * Toggles the direction of the animation at a given index
     */
    fun resetAnimation(index: Int) {
        val module = modulesByIndex[index]
        // An index with no standard module, or a scroll, gyro or visualizer index, is silently
        // ignored.
        module?.toggleDirection()
    }

    /**
     * Updates the animation data for the received [UpdateFlags]
     */
    fun updateAnimations(updateFlags: UpdateFlags?): Boolean {
        var hasUpdates = false
        for (module in standardModules) {
            // The non-short-circuit `or` keeps calling updateAnimation on every module even after
            // one has returned true. With [true, false], both modules are updated and the result
            // is true.
            hasUpdates = hasUpdates or module.updateAnimation(updateFlags)
        }
        isAnimating = hasUpdates
        return hasUpdates
    }
}
