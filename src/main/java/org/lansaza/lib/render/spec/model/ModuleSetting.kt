/*
 * Copies a builder into an immutable setting. A value computed from the module takes the place of
 * the fixed default, and JSON defaults are copied for each caller. Availability, visibility and
 * enabling rules are optional lambdas, and a missing one always counts as yes. isValid applies the
 * numeric bounds, the decimal rule and the length limit before the custom validator.
 * ModuleSpecProperty is what the engine uses to decide whether a stored value can be left out.
 */
package org.lansaza.lib.render.spec.model

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import org.lansaza.lib.render.RenderModule

/**
 * One settings key of a module: its type, default, title and icon, and the rules that decide
 * where it exists, when the editor shows it or lets it be changed, and which values it takes.
 * Built with [ModuleSettingBuilder.moduleSetting].
 */
class ModuleSetting<T : Any> private constructor(builder: ModuleSettingBuilder<T>) : ModuleSpecProperty {
    /**
     * The key the value is stored under, and the title shown when no title resource is set.
     */
    override val key: String = builder.key
    /**
     * INTERNAL_PROPERTY unless type is called.
     */
    val type: ModuleSettingType = builder.type

    @StringRes
    val titleRes: Int = builder.titleRes

    @DrawableRes
    val iconRes: Int = builder.iconRes
    /**
     * Stored as given; nothing in this class reads it.
     */
    val isHidden: Boolean = builder.hidden

    /**
     * Editor hints: the slider step, the columns the field spans and the value its preview shows.
     */
    val step: Int = builder.step
    /**
     * Both default to 1.
     */
    val span: Int = builder.span
    /**
     * Null unless previewValue is called.
     */
    val previewValue: T? = builder.previewValue
    /**
     * Null when only a value provider or neither is set; getDefaultValue then returns null unless
     * the provider gives a value.
     */
    private val defaultValue: T? = builder.defaultValue
    /**
     * When set, it is used instead of defaultValue and makes isDynamic true.
     */
    private val valueProvider: ((RenderModule) -> T)? = builder.valueProvider
    /**
     * A null rule in this group always means yes, and a null optionsProvider means no fixed list.
     */
    private val availableWhen: ((RenderModule) -> Boolean)? = builder.availableWhen
    private val visibleWhen: ((ModuleSettingContext) -> Boolean)? = builder.visibleWhen
    private val enabledWhen: ((ModuleSettingContext) -> Boolean)? = builder.enabledWhen
    private val validator: ((ModuleSettingContext, T) -> Boolean)? = builder.validator
    private val optionsProvider: ((ModuleSettingContext) -> List<T>)? = builder.optionsProvider
    /**
     * Bounds are inclusive and compared as doubles: with a minimum of 0 and a maxValue of 200, 0
     * and 200 pass while -1 and 201 fail.
     */
    private val minimum: Int? = builder.minimum
    private val maxValue: Int? = builder.maxValue
    /**
     * True by default, so decimals pass unless allowDecimal(false) is called.
     */
    private val allowDecimal: Boolean = builder.allowDecimal
    /**
     * Applies to the value's toString, numbers included: 12345 fails a maxLength of 4.
     */
    private val maxLength: Int? = builder.maxLength

    /**
     * A title resource of 0 means none, so the key is shown instead.
     */
    fun getTitle(context: Context): String = if (titleRes == 0) key else context.getString(titleRes)

    /**
     * The module's own value when the setting computes one, the fixed default otherwise. A JSON
     * default is copied, as each module edits the object it stores.
     */
    override fun getDefaultValue(module: RenderModule): Any? {
        // The provider wins whenever it is set; the fixed default is used only without one.
        val value = valueProvider?.invoke(module) ?: defaultValue
        // Returns a deep copy, so a caller that edits the result never changes the stored default.
        return if (value is JsonElement) value.deepCopy() else value
    }

    /**
     * True exactly when a value provider was given.
     */
    override fun isDynamic(): Boolean = valueProvider != null

    /**
     * True when value is what the default is stored as.
     */
    override fun matchesDefault(module: RenderModule, value: JsonElement): Boolean {
        // A null default never matches. Otherwise the default is put into JSON form and compared
        // with JsonPrimitive's equality, which compares numbers by value, so an Int default of 100
        // matches a stored 100. Any other default, such as an enum, is compared as its toString
        // text.
        return when (val default = getDefaultValue(module)) {
            null -> false
            is JsonElement -> default == value
            is Number -> JsonPrimitive(default) == value
            is Boolean -> JsonPrimitive(default) == value
            else -> JsonPrimitive(default.toString()) == value
        }
    }

    /**
     * Whether the module has this setting at all: it gets no default otherwise, and a stored value
     * is dropped when saving.
     */
    fun isAvailable(module: RenderModule): Boolean = availableWhen?.invoke(module) ?: true

    /**
     * Both rules default to true when not given.
     */
    fun isVisible(context: ModuleSettingContext): Boolean = visibleWhen?.invoke(context) ?: true

    fun isEnabled(context: ModuleSettingContext): Boolean = enabledWhen?.invoke(context) ?: true

    /**
     * The choices offered, or null when every constant of the option is.
     */
    fun getOptions(context: ModuleSettingContext): List<T>? = optionsProvider?.invoke(context)

    /**
     * The checks run in order and stop at the first failure, so the validator runs only after the
     * built-in checks pass.
     */
    fun isValid(context: ModuleSettingContext, value: T): Boolean {
        if (value is Number) {
            val number = value.toDouble()
            if (minimum != null && number < minimum) return false
            if (maxValue != null && number > maxValue) return false
            // Rejects any fraction when decimals are off: 12.5 fails because floor gives 12.0, and
            // -2.5 fails because floor gives -3.0.
            if (!allowDecimal && number != Math.floor(number)) return false
        }
        if (maxLength != null && value.toString().length > maxLength) return false
        // Without a custom validator, passing the built-in checks is enough.
        return validator?.invoke(context, value) ?: true
    }

    class ModuleSettingBuilder<T : Any>(internal val key: String) {
        /**
         * The defaults below are what a setting gets when its setup never calls the matching
         * setter.
         */
        internal var type = ModuleSettingType.INTERNAL_PROPERTY
        internal var titleRes = 0
        internal var iconRes = 0
        internal var hidden = false
        internal var defaultValue: T? = null
        internal var valueProvider: ((RenderModule) -> T)? = null
        internal var availableWhen: ((RenderModule) -> Boolean)? = null
        internal var visibleWhen: ((ModuleSettingContext) -> Boolean)? = null
        internal var enabledWhen: ((ModuleSettingContext) -> Boolean)? = null
        internal var validator: ((ModuleSettingContext, T) -> Boolean)? = null
        internal var optionsProvider: ((ModuleSettingContext) -> List<T>)? = null
        internal var minimum: Int? = null
        internal var maxValue: Int? = null
        /**
         * Decimals pass unless allowDecimal(false) is called.
         */
        internal var allowDecimal = true
        internal var maxLength: Int? = null
        /**
         * Slider steps of 1 and a span of one column by default.
         */
        internal var step = 1
        internal var span = 1
        internal var previewValue: T? = null

        fun type(type: ModuleSettingType) {
            this.type = type
        }

        fun title(@StringRes title: Int) {
            titleRes = title
        }

        fun icon(@DrawableRes icon: Int) {
            iconRes = icon
        }

        fun defaultValue(value: T) {
            defaultValue = value
        }

        /**
         * Computes the value from the module; such a setting is always written when saving.
         */
        fun valueProvider(provider: (RenderModule) -> T) {
            valueProvider = provider
        }

        fun isHidden(hidden: Boolean) {
            this.hidden = hidden
        }

        /**
         * Which modules have the setting; null or not given means all of them.
         */
        fun availableWhen(filter: ((RenderModule) -> Boolean)?) {
            // Unlike the other setters, this one takes null, which resets the rule back to all
            // modules.
            availableWhen = filter
        }

        fun visibleWhen(rule: (ModuleSettingContext) -> Boolean) {
            visibleWhen = rule
        }

        fun enabledWhen(rule: (ModuleSettingContext) -> Boolean) {
            enabledWhen = rule
        }

        fun validator(validator: (ModuleSettingContext, T) -> Boolean) {
            this.validator = validator
        }

        fun optionsProvider(provider: (ModuleSettingContext) -> List<T>) {
            optionsProvider = provider
        }

        fun minimum(minimum: Int) {
            this.minimum = minimum
        }

        fun maxValue(maxValue: Int) {
            this.maxValue = maxValue
        }

        fun allowDecimal(allow: Boolean) {
            allowDecimal = allow
        }

        fun maxLength(length: Int) {
            maxLength = length
        }

        fun step(step: Int) {
            this.step = step
        }

        fun span(span: Int) {
            this.span = span
        }

        fun previewValue(value: T) {
            previewValue = value
        }

        companion object {
            /**
             * T comes from the explicit type argument or from the type of a shared setup block,
             * such as ModuleSettingBuilder<Int>.() -> Unit.
             */
            fun <T : Any> moduleSetting(key: String, setup: ModuleSettingBuilder<T>.() -> Unit): ModuleSetting<T> =
                ModuleSetting(ModuleSettingBuilder<T>(key).apply(setup))
        }
    }
}
