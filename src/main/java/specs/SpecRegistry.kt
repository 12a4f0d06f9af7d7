/*
 * Maps each RenderModule class to a ModuleSpec, an ordered list of editor preference sections.
 * getSpec builds that list from the module's type the first time a class is asked for and caches
 * it, so all later modules of that class share one spec. Every list starts with the core and
 * position sections and ends with touch and animations. Each section object is built lazily once
 * and reused across specs.
 */
package specs

import java.util.concurrent.ConcurrentHashMap
import org.lansaza.lib.render.BitmapModule
import org.lansaza.lib.render.CurvedTextModule
import org.lansaza.lib.render.FontIconModule
import org.lansaza.lib.render.GlobalsLayerModule
import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.MovieModule
import org.lansaza.lib.render.PaintModule
import org.lansaza.lib.render.ProgressModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.render.SeriesModule
import org.lansaza.lib.render.ShapeModule
import org.lansaza.lib.render.TextModule
import org.lansaza.lib.R
import org.lansaza.lib.render.FlowsLayerModule
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSectionWeight
import org.lansaza.lib.render.spec.model.ModuleSpec
import org.lansaza.lib.render.spec.model.PreferenceSectionSpec
import org.lansaza.lib.render.spec.sections.BackgroundModuleSectionConfig
import org.lansaza.lib.render.spec.sections.LayerSectionConfigurer
import org.lansaza.lib.render.spec.sections.bitmapModuleSection
import org.lansaza.lib.render.spec.sections.colorModuleSection
import org.lansaza.lib.render.spec.sections.configureStyleSection
import org.lansaza.lib.render.spec.sections.configureTextModule
import org.lansaza.lib.render.spec.sections.coreModuleSection
import org.lansaza.lib.render.spec.sections.curvedTextModuleSection
import org.lansaza.lib.render.spec.sections.fontIconModuleSection
import org.lansaza.lib.render.spec.sections.flowsModuleSection
import org.lansaza.lib.render.spec.sections.fxModuleSection
import org.lansaza.lib.render.spec.sections.globalsModuleSection
import org.lansaza.lib.render.spec.sections.paintModuleSection
import org.lansaza.lib.render.spec.sections.positionModuleSection
import org.lansaza.lib.render.spec.sections.progressModuleSection
import org.lansaza.lib.render.spec.sections.seriesModuleSection
import org.lansaza.lib.render.spec.sections.seriesStyleSection
import org.lansaza.lib.render.spec.sections.shapeModuleSection

/**
 * The spec of each kind of module: which sections, and so which settings, it has. Built once per
 * module class on first use.
 */
object SpecRegistry {
    /**
     * Keyed by runtime class, so each subclass gets its own entry even when its sections match its
     * parent's.
     */
    private val specs = ConcurrentHashMap<Class<out RenderModule>, ModuleSpec>()
    /**
     * Kotlin's lazy is synchronized by default, so each shared section is built only once even if
     * specs are made on several threads.
     */
    private val positionSection by lazy { moduleSection(positionModuleSection) }
    private val textSection by lazy { moduleSection { configureTextModule() } }
    private val progressStyleSection by lazy { moduleSection { configureStyleSection() } }
    private val layerSection by lazy { moduleSection(LayerSectionConfigurer) }
    private val backgroundSection by lazy { moduleSection(BackgroundModuleSectionConfig) }

    /** A layer's modules, its first page. */
    private val itemsSection by lazy {
        moduleSection {
            id("items")
            title(R.string.editor_settings_items)
            fragment("ModuleRListPrefFragment")
            weight { ModuleSectionWeight.CORE }
        }
    }

    /** The touch events of a module that takes touch. */
    private val touchSection by lazy {
        moduleSection {
            id("touch")
            title(R.string.editor_settings_touch)
            fragment("EventListPrefFragment")
            // Added to every spec; its filter holds the hasTouch test that decides which modules
            // it applies to.
            filter { it.hasTouch() }
        }
    }

    /** The animations of a module that has them. */
    private val animationsSection by lazy {
        moduleSection {
            id("animations")
            title(R.string.editor_settings_animations)
            fragment("AnimationRListPrefFragment")
            // Like the touch section, it is in every spec, with hasAnimation as its filter.
            filter { it.hasAnimation() }
        }
    }

    fun getSpec(module: RenderModule): ModuleSpec =
        specs.getOrPut(module.javaClass) { ModuleSpec(sectionsOf(module)) }

    private fun sectionsOf(module: RenderModule): List<PreferenceSectionSpec> {
        // Typed explicitly so that section objects of different kinds can be added to one list.
        val sections = mutableListOf<PreferenceSectionSpec>(coreModuleSection, positionSection)
        // Only the first matching branch runs: a class that matches several branches gets only the
        // earliest one's sections. A class that matches none adds nothing here.
        when (module) {
            is CurvedTextModule -> sections += curvedTextModuleSection
            is TextModule -> sections += textSection
            is ShapeModule -> sections += shapeModuleSection
            is FontIconModule -> sections += fontIconModuleSection
            is SeriesModule -> sections += listOf(seriesModuleSection, seriesStyleSection)
            is ProgressModule -> sections += listOf(progressModuleSection, progressStyleSection, colorModuleSection)
            is MovieModule, is BitmapModule -> sections += bitmapModuleSection
            is LayerModule -> sections += listOf(itemsSection, layerSection)
        }
        // These are separate ifs, not when branches, so they add to what the type branch gave. A
        // class that is both a ProgressModule and a PaintModule would get core, position,
        // progress, progress style, color, paint, fx, touch and animations, in that order.
        if (module is PaintModule) sections += listOf(paintModuleSection, fxModuleSection)
        if (module is RootLayerModule) sections += backgroundSection
        if (module is GlobalsLayerModule) sections += globalsModuleSection
        if (module is FlowsLayerModule) sections += flowsModuleSection
        // Touch and animations always come last, after every type-specific section.
        sections += listOf(touchSection, animationsSection)
        return sections
    }
}
