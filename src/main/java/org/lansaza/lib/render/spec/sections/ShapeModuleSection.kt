/*
 * Defines the shape section: a shape type chosen first, followed by settings whose visibility
 * depends on it. Width always shows, while height, corners, angle, path and path scale each read
 * shape_type through visibleWhen. The three rotation helpers add a mode, an offset and a radius
 * stored under shape_ keys.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.PathScaleMode
import org.lansaza.lib.options.Shape
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * The shape a shape module draws; height, corners, angle and path show for the shapes that use
 * them.
 */
internal val shapeModuleSection: ModuleSection = moduleSection {
    id("shape")
    title(R.string.editor_settings_shape)
    fragment("ShapePrefFragment")
    icon(R.drawable.ic_shape)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<Shape>("shape_type") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_shape_type)
            defaultValue(Shape.CIRCLE)
            icon(R.drawable.ic_shape)
        },
        moduleSetting<Int>("shape_width") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_shape_width)
            defaultValue(20)
            icon(R.drawable.ic_width)
            // Width and height share the 1 to 10000 range, and both default to 20.
            validator { _, value -> value in 1..10000 }
        },
        moduleSetting<Int>("shape_height") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_shape_height)
            defaultValue(20)
            icon(R.drawable.ic_scale)
            validator { _, value -> value in 1..10000 }
            // A negated test: height shows for shapes whose isSymmetric is false and is hidden for
            // the rest.
            visibleWhen { !it.get(Shape::class.java, "shape_type").isSymmetric }
        },
        moduleSetting<Int>("shape_corners") {
            type(ModuleSettingType.PROGRESS)
            title(R.string.editor_settings_shape_corners)
            defaultValue(0)
            icon(R.drawable.ic_shape)
            // Corners use the same 0 to 360 range as the angle below and are shown only for shapes
            // with rounded corners.
            validator { _, value -> value in 0..360 }
            visibleWhen { it.get(Shape::class.java, "shape_type").hasRoundedCorners() }
        },
        moduleSetting<Int>("shape_angle") {
            type(ModuleSettingType.PROGRESS)
            title(R.string.editor_settings_shape_angle)
            // The angle starts at 90 and shows only for shapes that have an angle.
            defaultValue(90)
            icon(R.drawable.ic_rotate)
            validator { _, value -> value in 0..360 }
            visibleWhen { it.get(Shape::class.java, "shape_type").hasAngle() }
        },
        moduleSetting<String>("shape_path") {
            type(ModuleSettingType.TEXT_FORMULA)
            title(R.string.option_shape_path)
            defaultValue("")
            icon(R.drawable.ic_vector)
            // The path and its scale mode test shape_type for equality with PATH, so only that one
            // type shows them.
            visibleWhen { it.get(Shape::class.java, "shape_type") == Shape.PATH }
        },
        moduleSetting<PathScaleMode>("shape_path_scale") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_scale_mode)
            defaultValue(PathScaleMode.FIT)
            icon(R.drawable.ic_scale)
            visibleWhen { it.get(Shape::class.java, "shape_type") == Shape.PATH }
        },
        rotationModeSetting("shape_rotate_mode"),
        rotationOffsetSetting("shape_rotate_mode", "shape_rotate_offset"),
        rotationRadiusSetting("shape_rotate_mode", "shape_rotate_radius")
    ))
}
