/*
 * Provides builder blocks for text settings, each applied under a key chosen by the moduleSetting
 * call that uses it. The width, height and lines blocks read the size type from "text_size_type",
 * so they depend on the size-type block being stored under that key.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import com.google.gson.JsonArray
import org.lansaza.lib.options.FontSize
import org.lansaza.lib.options.TextAlign
import org.lansaza.lib.options.TextFilter
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * A TEXT_FORMULA setting with no validator and no visibility gate, so it shows for every module
 * that applies it.
 */
internal val TextExpressionConfig: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.TEXT_FORMULA)
    title(R.string.editor_settings_text)
    defaultValue("")
    icon(R.drawable.ic_text)
}

/**
 * Empty for the system font.
 */
internal val TextFamilyConfig: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.URI_FONT)
    title(R.string.editor_settings_font_family)
    defaultValue("")
    icon(R.drawable.ic_text)
}

/**
 * Width, height and line count show for the size types that use them.
 */
internal val TextSizeTypeConfig: ModuleSettingBuilder<FontSize>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_font_size_type)
    defaultValue(FontSize.SINGLE_FONT_HEIGHT)
    icon(R.drawable.ic_text_size)
}

/**
 * Width and height both accept 1 to 10000 and default to 100; each shows only when the chosen size
 * type reports that dimension.
 */
internal val TextWidthConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_font_text_width)
    defaultValue(100)
    icon(R.drawable.ic_width)
    validator { _, value -> value in 1..10000 }
    visibleWhen { it.get(FontSize::class.java, "text_size_type").hasWidth() }
}

internal val TextHeightConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_font_text_height)
    defaultValue(100)
    icon(R.drawable.ic_scale)
    validator { _, value -> value in 1..10000 }
    visibleWhen { it.get(FontSize::class.java, "text_size_type").hasHeight() }
}

/**
 * Lines accepts 0 to 100, so unlike width and height, a value of 0 passes the validator.
 */
internal val TextLinesConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_font_text_lines)
    defaultValue(5)
    icon(R.drawable.ic_text)
    validator { _, value -> value in 0..100 }
    visibleWhen { it.get(FontSize::class.java, "text_size_type").hasMaxLines() }
}

internal val TextAlignConfig: ModuleSettingBuilder<TextAlign>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_font_align)
    defaultValue(TextAlign.LEFT)
    icon(R.drawable.ic_align)
}

/**
 * Any of the filters may be chosen together; they are stored as an array of names.
 */
internal val TextFilterConfig: ModuleSettingBuilder<Any>.() -> Unit = {
    type(ModuleSettingType.OPTION_SET)
    title(R.string.editor_settings_font_filter)
    defaultValue(JsonArray())
    icon(R.drawable.ic_filter)
    optionsProvider { TextFilter.values().toList() }
}
