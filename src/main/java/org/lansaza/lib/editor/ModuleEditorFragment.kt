/*
 * Supplies editor fragments with the RenderModule named by the module ID in their arguments,
 * looked up through the EditorModules instance of the hosting activity. Subclasses call getModule,
 * getKContext, hasEnabledRoot and isOnRoot, which all go through the same cached field.
 */
package org.lansaza.lib.editor

import android.content.Context
import android.os.Bundle
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.render.RenderModule

/**
 * An editor fragment that relays on a [RenderModule]
 */
abstract class ModuleEditorFragment : EditorFragment() {

    /**
     * Resolved lazily and cleared in onDestroyView, so a later lookup fetches it again.
     */
    private var module: RenderModule? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching triggers the first lookup, so a missing module is logged early. The fragment
        // still attaches, and callers must handle a null module.
        if (getModule() == null) {
            KLog.warn(logTag(), "Null module ID:${getModuleId()}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        module = null
    }

    /**
     * When no module resolves, the EditorModules instance for the editor activity is returned as
     * the KContext instead.
     */
    fun getKContext(): KContext = getModule()?.kContext ?: EditorModules.getInstance(getEditorActivity())

    /**
     * If the fragment has no activity, nothing is cached and the next call tries the lookup again.
     */
    fun getModule(): RenderModule? = module ?: run {
        module = activity?.let {
            EditorModules.getInstance(it).getModule(getModuleId())
        }
        return@run module
    }

    fun getModuleId(): String? = arguments?.getString("org.lansaza.args.editor.MODULE_ID")

    protected fun supportsAnimations(): Boolean {
        return KAppUtils.getEnvType().hasAnimations()
    }

    protected fun hasEnabledRoot(): Boolean {
        // This is true only when the module, its root and the root's visibility flag all check
        // out. A missing module or root gives false.
        return getModule() != null && getModule()?.root != null && getModule()?.root?.isVisible == true
    }

    fun isOnRoot(): Boolean = getModule()?.onRoot() == true

}
