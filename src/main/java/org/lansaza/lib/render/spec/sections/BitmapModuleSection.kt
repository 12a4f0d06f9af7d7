/*
 * Builds the editor settings section for a bitmap module as one value, with its settings listed in
 * display order. Each setting's availableWhen predicate receives the module; its visibleWhen
 * predicate reads values already stored in the context under other keys. The movie URI picker is
 * offered only to a MovieModule, while the bitmap mode, bitmap picker and vector picker are
 * offered only to other modules. Which picker shows depends on the stored "bitmap_mode", and the
 * width field depends on "bitmap_scale_mode".
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.BitmapMode
import org.lansaza.lib.options.BitmapScaleMode
import org.lansaza.lib.options.MovieMode
import org.lansaza.lib.render.MovieModule
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Internal, so only code in this module can reach this section.
 */
internal val bitmapModuleSection = ModuleSection.ModuleSectionBuilder.moduleSection {
    id("bitmap")
    title(R.string.editor_settings_bmp_bitmap)
    fragment("BitmapPrefFragment")
    icon(R.drawable.ic_bitmap)
    // Passes a function reference, so the weight is computed by WeightProvider.getWeight whenever
    // the builder calls it, not once here.
    weight(WeightProvider::getWeight)
    settings(
        listOf(
            ModuleSetting.ModuleSettingBuilder.moduleSetting<MovieMode>("bitmap_movie_mode") {
                type(ModuleSettingType.OPTION)
                title(R.string.editor_settings_bmp_mode)
                // LOOP is used until the user picks another movie mode.
                defaultValue(MovieMode.LOOP)
                icon(R.drawable.ic_bitmap)
                availableWhen(movieModeFilter)
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Any>("bitmap_movie_uri") {
                type(ModuleSettingType.URI_MOVIE)
                title(R.string.editor_settings_bmp_pick)
                defaultValue("")
                icon(R.drawable.ic_image)
                // This predicate is the exact negation of the ones on "bitmap_mode",
                // "bitmap_bitmap" and "bitmap_svg", so a given module gets either the movie picker
                // or the bitmap controls, never both.
                availableWhen { module ->
                    module is MovieModule
                }
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Any>("bitmap_mode") {
                type(ModuleSettingType.OPTION)
                title(R.string.editor_settings_bmp_mode)
                defaultValue(BitmapMode.BITMAP)
                icon(R.drawable.ic_bitmap)
                availableWhen { module ->
                    module !is MovieModule
                }
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Any>("bitmap_bitmap") {
                type(ModuleSettingType.URI_BITMAP)
                title(R.string.editor_settings_bmp_pick)
                defaultValue("")
                icon(R.drawable.ic_image)
                availableWhen { module ->
                    module !is MovieModule
                }
                // Compares the stored "bitmap_mode" with BITMAP; because that key defaults to
                // BITMAP, this picker is visible and the vector picker hidden until the mode
                // becomes VECTOR.
                visibleWhen { context ->
                    context.get(BitmapMode::class.java, "bitmap_mode") == BitmapMode.BITMAP
                }
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Any>("bitmap_svg") {
                type(ModuleSettingType.URI_VECTOR)
                title(R.string.editor_settings_bmp_svg)
                defaultValue("")
                icon(R.drawable.ic_vector)
                availableWhen { module ->
                    module !is MovieModule
                }
                // Matches only VECTOR, so this picker and the bitmap picker are never visible
                // together.
                visibleWhen { context ->
                    context.get(BitmapMode::class.java, "bitmap_mode") == BitmapMode.VECTOR
                }
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<BitmapScaleMode>("bitmap_scale_mode") {
                type(ModuleSettingType.OPTION)
                // This default is the value the width field's visibility check reads before any
                // scale mode is chosen.
                defaultValue(BitmapScaleMode.FIT_WIDTH)
                title(R.string.editor_settings_bmp_sizing)
                icon(R.drawable.ic_scale)
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Int>("bitmap_width") {
                type(ModuleSettingType.NUMBER)
                defaultValue(100)
                title(R.string.editor_settings_bmp_width)
                // The old value is ignored; the inclusive range accepts 1 and 9998 but rejects 0
                // and 9999.
                validator { _, newValue ->
                    newValue in 1..9998
                }
                span(5)
                icon(R.drawable.ic_width)
                // Visibility follows hasWidth() of the currently stored scale mode, so changing
                // "bitmap_scale_mode" can hide or reveal this field.
                visibleWhen { context ->
                    context.get(BitmapScaleMode::class.java, "bitmap_scale_mode").hasWidth()
                }
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_height", bitmapHeightConfig),
            rotationModeSetting("bitmap_rmode", true),
            rotationOffsetSetting("bitmap_rmode", "bitmap_rotate"),
            rotationRadiusSetting("bitmap_rmode", "bitmap_rradius"),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_alpha", bitmapAlphaConfig),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_filter", bitmapFilterConfig),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_filter_amount", bitmapFilterAmountConfig),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_filter_color", bitmapFilterColorConfig),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_blur", bitmapBlurConfig),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("bitmap_dim", bitmapDimConfig)
        )
    )
}
