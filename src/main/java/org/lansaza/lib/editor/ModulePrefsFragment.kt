/*
 * Shows a module's preference sections as pager pages, with one BasePrefFragment per section. Each
 * page fragment is built by reflection from the section's settings class and gets the module ID
 * and section title as arguments. For Komponent modules, the options menu adds lock, unlock and
 * export actions. Lock and unlock store the new state, invalidate the sections and request this
 * fragment again for the same module. Export launches a dialog for a result under the shared
 * companion request code, and onActivityResult shows a snackbar when it returns RESULT_OK.
 */
package org.lansaza.lib.editor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.mikepenz.community_material_typeface_library.CommunityMaterial
import org.lansaza.config.BuildEnv
import org.lansaza.config.EnvConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.editor.settings.BasePrefFragment
import org.lansaza.lib.extensions.launchForResult
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.render.KomponentModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.utils.FirebaseUserUtils
import org.lansaza.lib.utils.IdGenerator
import org.lansaza.lib.utils.MenuItemBuilder
import org.lansaza.lib.utils.PermissionUtils

/**
 * Main preference Fragment for a KModule.
 * Settings are divided between Swiper.
 */
class ModulePrefsFragment : PagerEditorFragment() {

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Lock and export only apply to Komponent modules. super.onOptionsItemSelected is still called for every
        // item.
        if (getModule() is KomponentModule) {
            when (id) {
                org.lansaza.lockscreen.R.id.action_unlock,
                org.lansaza.lockscreen.R.id.action_lock -> {
                    val module = getModule() as KomponentModule
                    // Debug builds skip this check, so even a locked module that cannot be
                    // unlocked falls through to the toggle.
                    if (module.isLocked && !module.canUnlock() && !BuildEnv.isDebugBuild()) {
                        PermissionUtils.showReadOnlyDialog(getEditorActivity())
                    } else {
                        if (BuildEnv.isDebugBuild() && module.isLocked) {
                            showSnackBar("DEBUG MODE Unlocking a locked Komponent!")
                        }
                        // The unlock item sets isUnlocked to true and the lock item sets it to
                        // false. The new state is saved and the sections are invalidated before
                        // the fragment is requested again, so the new request sees the updated
                        // module.
                        module.isUnlocked = id == org.lansaza.lockscreen.R.id.action_unlock
                        module.saveLock()
                        module.invalidateSections()
                        getEditorActivity().request(ModulePrefsFragment::class.java, getModule())
                            .withFlags(1)
                            .start()
                    }
                }
                org.lansaza.lockscreen.R.id.action_export -> {
                    val module = getModule() as KomponentModule
                    val info = module.presetInfo
                    // A locked module may be exported only when the current user is the author
                    // recorded in its preset info.
                    if (module.isLocked && !FirebaseUserUtils.isCurrentUser(info.author)) {
                        PermissionUtils.showExportReadOnlyDialog(requireContext())
                    } else {
                        // The extras carry this fragment's module ID and the space ID of a
                        // Komponent EnvConfig. The result arrives in onActivityResult under
                        // exportRequestCode.
                        launchForResult("org.lansaza.DIALOG_PRESET_EXPORT", exportRequestCode) {
                            it.putExtra("org.lansaza.extra.MODULE_ID", getModuleId())
                            it.putExtra(
                                "kustom.extra.SPACE_ID",
                                EnvConfig(PresetVariant.komponent, 0).spaceId.toString()
                            )
                        }
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed export, or a result for any other request code, produces no
        // message.
        if (requestCode == exportRequestCode && resultCode == Activity.RESULT_OK) {
            showSnackBar(messageResId = org.lansaza.lockscreen.R.string.load_preset_exported)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Modules that are not Komponents get only the menu built by the superclass.
        val module = getModule() as? KomponentModule ?: return
        val builder = MenuItemBuilder(getEditorActivity(), menu)
            .apply {
                val isUnlocked = module.isUnlocked
                val isLocked = module.isLocked
                // Export is offered only when the module is neither unlocked nor locked. For
                // example, isUnlocked false and isLocked false gives export plus unlock.
                // isUnlocked true gives lock only, and isLocked true gives unlock only.
                if (!isUnlocked && !isLocked) {
                    addIconItem(
                        org.lansaza.lockscreen.R.id.action_export,
                        org.lansaza.lockscreen.R.string.action_export,
                        CommunityMaterial.Icon.cmd_archive
                    )
                }
                if (isUnlocked) {
                    addIconItem(
                        org.lansaza.lockscreen.R.id.action_lock,
                        org.lansaza.lockscreen.R.string.action_lock,
                        CommunityMaterial.Icon.cmd_lock
                    )
                } else {
                    addIconItem(
                        org.lansaza.lockscreen.R.id.action_unlock,
                        org.lansaza.lockscreen.R.string.action_unlock,
                        CommunityMaterial.Icon.cmd_lock_open
                    )
                }
            }
    }

    override fun createPagerAdapter(): PagerAdapter {
        // This throws a NullPointerException if the module cannot be resolved, so the adapter must
        // only be created while a module is available.
        return SectionPagerAdapter(childFragmentManager, getModule()!!)
    }

    private fun createPrefFragment(rm: RenderModule, section: RenderModule.Section): BasePrefFragment {
        try {
            // newInstance needs a no-argument constructor on the settings class. Any failure,
            // including a failed cast, is logged and rethrown as an IllegalStateException.
            return (section.loadSettingsClass().newInstance() as BasePrefFragment)
                .apply {
                    val b = Bundle().apply {
                        putString("org.lansaza.args.editor.MODULE_ID", rm.id)
                        // The section title doubles as the preference key that the page fragment
                        // receives.
                        putString("org.lansaza.args.editor.PREF_KEY", section.title)
                    }
                    arguments = b
                }
        } catch (e: Exception) {
            KLog.error(logTag(), "Unable to create Pref Fragment", e)
            throw IllegalStateException("Pref Fragment Not Found for $rm")
        }
    }

    private inner class SectionPagerAdapter(fm: FragmentManager, private val module: RenderModule) :
        FragmentStatePagerAdapter(fm) {
        /**
         * The sections are read once when the adapter is built. Later changes to the module's
         * sections show up only in a new adapter.
         */
        private val sections: Array<RenderModule.Section> = module.preferenceSections

        override fun getItem(position: Int): Fragment {
            return createPrefFragment(module, sections[position])
        }

        override fun getCount(): Int {
            return sections.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            val title = sections[position].title
            // Only the first page of a root layer module on an OpenGL backend shows its root
            // usage. For example, a title "Layer" with rootCount 2 and a maximum of 5 becomes
            // "Layer (2/5)".
            if (position == 0 && KAppUtils.getEnvType().hasOpenGLBackend() && module is RootLayerModule) {
                val rsm = module as RootLayerModule
                return String.format(
                    "%s (%s/%s)",
                    title,
                    rsm.rootCount,
                    KAppUtils.getEnvType().maxRootModules()
                )
            }
            return title
        }
    }

    companion object {
        /**
         * This is assigned once when the companion is initialised, so every instance of the
         * fragment shares the same export request code.
         */
        val exportRequestCode: Int = IdGenerator.nextId()
    }
}
