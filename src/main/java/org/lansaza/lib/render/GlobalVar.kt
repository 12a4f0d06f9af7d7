/*
 * Models one named global variable of a render module: a typed value with an optional formula, a
 * parent link, switch rules and list entries, plus conversion to and from JSON. Instances come
 * only from Builder, either directly or via fromJson. SECRET values are kept DES-encrypted under a
 * seed made of the global DES seed plus the key, and are decrypted on read. initExpressions must
 * run first to create the private ExpressionContext and Expression objects. resolve then takes a
 * value from the first source that applies, and updateExpression re-parses a formula only when its
 * text changed, while computeFlags reports the update flags those formulas and switch timers need.
 */
package org.lansaza.lib.render

import android.annotation.SuppressLint
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import org.lansaza.lib.FeatureFlags
import org.lansaza.lib.KContext
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.crypto.SeedHelper
import org.lansaza.lib.extensions.blankToNull
import org.lansaza.lib.extensions.keyToTitle
import org.lansaza.lib.extensions.logUpdate
import org.lansaza.lib.options.GlobalSwitchMode
import org.lansaza.lib.options.GlobalType
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.lib.utils.JsonUtils
import crypto.DesCrypto

/**
 * The constructor is private, so every instance is made by Builder.build, which copies the
 * builder's fields once; afterwards only value, offTimer, offFormula and the transient state can
 * change.
 */
class GlobalVar private constructor(builder: Builder) {

    /**
     * A null builder key becomes an empty string, which makes isValid false and fromJson return
     * null.
     */
    val key: String = builder.key ?: ""
    @SerializedName(KEY_TITLE)
    val title: String = builder.title
    @SerializedName(KEY_DESCRIPTION)
    val description: String? = builder.description
    @SerializedName(KEY_TYPE)
    val type: GlobalType = builder.type
    @SerializedName(KEY_VALUE)
    private var value: Any? = if (builder.type == GlobalType.SECRET) {
        val seed = SeedHelper.getGlobalDESSeed() + builder.key
        DesCrypto.encrypt(seed, builder.value?.toString())
    } else builder.value
    @SerializedName(KEY_INDEX)
    val index: Int = builder.index
    @SerializedName(KEY_MIN)
    val min: Int = builder.minValue
    @SerializedName(KEY_MAX)
    val max: Int = builder.maxValue
    @SerializedName(KEY_TOGGLES)
    val toggles: Int = builder.toggles
    @SerializedName(KEY_ENTRIES)
    val entries: String = builder.entries ?: ""
    @SerializedName(KEY_GLOBAL_FORMULA)
    val globalFormula: String = builder.globalFormula ?: ""
    @SerializedName(KEY_GLOBAL)
    val global: String = builder.globalGlobal ?: ""
    @SerializedName(KEY_ON_MODE)
    val onMode: GlobalSwitchMode = builder.onMode
    @SerializedName(KEY_ON_TIMER)
    val onTimer: Int = builder.onTimer
    @SerializedName(KEY_ON_FORMULA)
    val onFormula: String? = builder.onFormula
    @SerializedName(KEY_OFF_MODE)
    val offMode: GlobalSwitchMode = builder.offMode
    @SerializedName(KEY_OFF_TIMER)
    var offTimer: Int = builder.offTimer
    @SerializedName(KEY_OFF_FORMULA)
    var offFormula: String? = builder.offFormula
    @Transient
    private val expressionFlags = UpdateFlags()
    @Transient
    val expressionBindingsState = FeatureFlags()
    @Transient
    private var expressionContext: ExpressionContext? = null
    @Transient
    private var valueExpression: Expression? = null
    @Transient
    private var onExpression: Expression? = null
    @Transient
    private var offExpression: Expression? = null
    /**
     * Filled once by computeFlags on the global-formula path and never reset within this class, so
     * later calls return the same object.
     */
    @Transient
    private var cachedFlags: UpdateFlags? = null
    @Transient
    private var globalExpression: Expression? = null
    /**
     * Parsed once at construction; see parseEntryMap for the entry syntax.
     */
    @Transient
    val entryMap = parseEntryMap(builder.entries)
    /**
     * Time in milliseconds of the last switch state change; it starts at 0, so the first timer
     * check after construction finds any timer already elapsed.
     */
    @Transient
    private var lastSwitchTime: Long = 0

    /**
     * Returns FLAG_UPDATE_NONE until initExpressions has created the context, then delegates to
     * computeFlags with this global's own context.
     */
    fun getUpdateFlags() = if (expressionContext != null) {
        computeFlags(expressionContext!!)
    } else UpdateFlags.FLAG_UPDATE_NONE

    /**
     * Builds the update flags for the next evaluation: switch timers add a delay flag, and each
     * present formula is re-parsed unless the context already contains this key, so the flags the
     * parser recorded in eContext can be merged into the result.
     */
    fun computeFlags(eContext: ExpressionContext): UpdateFlags {
        val flags: UpdateFlags
        // With toggle 10 the global formula is the only source, so its flags are computed once and
        // reused; later changes to eContext.flags are not picked up on this path.
        if (hasToggle(10)) {
            if (cachedFlags == null) {
                cachedFlags = UpdateFlags()
                if (globalFormula.isNotEmpty() && !eContext.contains(key)) {
                    updateExpression(globalExpression, globalFormula, expressionFlags, key,
                            this.expressionContext, eContext)
                }
                cachedFlags!!.merge(eContext.flags)
            }
            return cachedFlags!!
        }

        flags = UpdateFlags()

        // If type supports expressions, evaluate any
        if (type.expressionSupported() && valueExpression != null) {
            if (!eContext.contains(key)) {
                updateExpression(valueExpression, value, expressionFlags, key,
                        this.expressionContext, eContext)
            }
        }

        if (type == GlobalType.SWITCH) {
            // Example: onTimer 120 is a multiple of 60 and adds 16, while onTimer 45 adds 8.
            if (onMode.hasTimer() && onTimer > 0) {
                flags.addFlags(computeTimerDelay(onTimer))
            }

            if (onMode.expressionSupported() && this.onExpression != null) {
                if (!eContext.contains(key)) {
                    updateExpression(this.onExpression, onFormula, expressionFlags, key,
                            this.expressionContext, eContext)
                }
            }

            if (offMode.hasTimer() && offTimer > 0) {
                flags.addFlags(computeTimerDelay(offTimer))
            }

            if (offMode.expressionSupported() && this.offExpression != null) {
                if (!eContext.contains(key)) {
                    updateExpression(this.offExpression, offFormula, expressionFlags, key,
                            this.expressionContext, eContext)
                }
            }
        }

        flags.merge(eContext.flags)

        return flags
    }

    /**
     * Clears this global's own context, then resolves against it. With toggle 10 set,
     * initExpressions must have run, because resolve dereferences the context with !!.
     */
    fun evaluate(kContext: KContext): Any? {
        expressionContext?.clear()
        return resolve(kContext, expressionContext)
    }

    /**
     * Returns the value from the first source that applies, in this order: a parent module's
     * global named by global (toggle 100), the global formula (toggle 10), the decrypted secret,
     * the raw value when eContext is null, the switch rules, then the value expression.
     */
    fun resolve(kContext: KContext, eContext: ExpressionContext?): Any? {
        // if is using a parent global variable and the parent has it, return parent value
        if (hasToggle(100)) {
            (kContext.globals as? RenderModule)?.kContext?.globals?.also {
                // An empty global name, or a globals object that is not a RenderModule, falls
                // through to the checks below.
                if (global.isNotEmpty()) {
                    return it.getGlobalValue(global)
                }
            }
        }

        // if is using expression to evaluate global, returns evaluated expression
        if (hasToggle(10)) {
            // An empty formula yields an empty string rather than the stored value.
            if (globalFormula.isEmpty()) {
                return ""
            }
            // When enter refuses the key, the global is logged and an empty string is returned
            // instead of evaluating; every formula evaluation below uses the same guard and pairs
            // it with exit(key).
            if (!eContext!!.enter(key)) {
                logUpdate(this)
                return ""
            }
            val expression = updateExpression(globalExpression, globalFormula, expressionFlags,
                    key, this.expressionContext, eContext)!!
            val result = expression.evaluate(eContext)
            eContext.exit(key)
            return result
        }

        // If type is secret, returns decoded string
        if (type == GlobalType.SECRET) {
            // Decrypts with the same key-based seed used when the value was stored; a secret
            // returns here, before any expression handling.
            val seed = SeedHelper.getGlobalDESSeed() + key
            return DesCrypto.decrypt(seed, value?.toString())
        }

        // if no expression context, values are static, just return stored value
        if (eContext == null) {
            return value
        }

        if (type == GlobalType.SWITCH) {

            // The on formula is consulted only while the switch is off; its truthiness is stored
            // as "1" or "0" and the stored value is returned.
            if (onMode.expressionSupported() && onFormula != null && onFormula.isNotEmpty()) {
                if (!checkTruthy(value)) {
                    if (!eContext.enter(key)) {
                        logUpdate(this)
                        return ""
                    }
                    val expression = updateExpression(onExpression, onFormula, expressionFlags, key,
                            this.expressionContext, eContext)!!
                    val result = expression.evaluate(eContext)
                    updateValue(if (checkTruthy(result)) "1" else "0")
                    eContext.exit(key)
                    return value
                }
            }

            // While the switch is on, the off formula's result is inverted: a truthy result stores
            // "0" and a falsy one "1". Example: value "1" and the formula evaluates to "true", so
            // value becomes "0".
            if (offMode.expressionSupported() && !offFormula.isNullOrEmpty()) {
                if (checkTruthy(value)) {
                    if (!eContext.enter(key)) {
                        logUpdate(this)
                        return ""
                    }
                    val expression = updateExpression(offExpression, offFormula, expressionFlags, key,
                            this.expressionContext, eContext)!!
                    val result = expression.evaluate(eContext)
                    updateValue(if (!checkTruthy(result)) "1" else "0")
                    eContext.exit(key)
                    return value
                }
            }

            // Timers count seconds since lastSwitchTime: with onTimer 5, a switch that has been
            // off for more than 5000 ms turns on by storing 1. Each branch returns, so at most one
            // transition happens per call.
            if (onMode.hasTimer() && !checkTruthy(value) && onTimer > 0) {
                if (System.currentTimeMillis() - lastSwitchTime > onTimer * 1000) {
                    updateValue(1)
                    return value
                }
            }

            if (offMode.hasTimer() && checkTruthy(value) && offTimer > 0) {
                if (System.currentTimeMillis() - lastSwitchTime > offTimer * 1000) {
                    updateValue(0)
                    return value
                }
            }
        }

        // If type supports expressions, evaluate
        if (valueExpression != null && type.expressionSupported()) {
            return evaluateExpression(value, eContext)
        }
        return value
    }

    /**
     * Raw stored value as text; for SECRET this is the ciphertext, not the plaintext that resolve
     * returns.
     */
    fun getStringValue(): String = value?.toString() ?: ""

    val hasGlobalFormula: Boolean
        get() = globalFormula.isNotEmpty()

    /**
     * Tests toggle as a bit mask. Example: toggles 110 contains both 10 and 100; toggles 10 gives
     * 10 and 100 == 0, so hasToggle(100) is false.
     */
    fun hasToggle(toggle: Int): Boolean {
        return toggles and toggle == toggle
    }

    val isValid: Boolean
        get() = key.isNotEmpty() && title.isNotEmpty()

    /**
     * Creates this global's own ExpressionContext, sharing expressionFlags and
     * expressionBindingsState, and an Expression for each formula that is present. The formula
     * text itself is set later by updateExpression.
     */
    fun initExpressions(kContext: KContext) {
        expressionContext = ExpressionContext(kContext, expressionFlags, expressionBindingsState, null)
        if (globalFormula.isNotEmpty()) {
            globalExpression = Expression(kContext)
        }
        if (type.expressionSupported() && value != null) {
            valueExpression = Expression(kContext)
        }
        if (onMode.expressionSupported() && onFormula != null && onFormula.isNotEmpty()) {
            onExpression = Expression(kContext)
        }
        if (offMode.expressionSupported() && !offFormula.isNullOrEmpty()) {
            offExpression = Expression(kContext)
        }
    }

    /**
     * Stores a new value and reports whether it changed. Values are compared by string form, so 1
     * and "1" count as equal, and a null on either side always counts as a change. SECRET values
     * are encrypted before the comparison. A change on a SWITCH restarts its timers, and any
     * change is logged.
     */
    private fun updateValue(newValue: Any?): Boolean {
        var newValue = newValue
        var changed = true
        if (newValue != null && type == GlobalType.SECRET) {
            val seed = SeedHelper.getGlobalDESSeed() + key
            newValue = DesCrypto.encrypt(seed, newValue.toString())
        }
        if (newValue != null && value != null) {
            changed = newValue.toString() != value.toString()
        }
        value = newValue
        if (changed && type == GlobalType.SWITCH) {
            lastSwitchTime = System.currentTimeMillis()
        }
        if (changed) {
            logUpdate(this)
        }
        return changed
    }

    /**
     * Evaluates the value as a formula through valueExpression, re-parsing only if the text
     * changed. Without valueExpression, or with a null value, the value is returned unevaluated.
     */
    private fun evaluateExpression(value: Any?, eContext: ExpressionContext): Any? {
        if (value != null && valueExpression != null) {
            if (!eContext.enter(key)) {
                logUpdate(this)
                return ""
            }
            val expression = updateExpression(valueExpression, value, expressionFlags, key,
                    this.expressionContext, eContext)!!
            val result = expression.evaluate(eContext)
            eContext.exit(key)
            return result
        }
        return value
    }

    /**
     * Evaluates the given string through the shared valueExpression. Its formula is replaced by
     * key, so the next value evaluation re-parses the stored value.
     */
    fun evaluateKey(key: String?, eContext: ExpressionContext): Any? {
        return evaluateExpression(key, eContext)
    }

    /**
     * Updates the value and, for types that support expressions, replaces valueExpression with a
     * new Expression; returns whether the value changed.
     */
    fun setValue(kContext: KContext?, newValue: Any?): Boolean {
        val changed = updateValue(newValue)
        if (type.expressionSupported() && value != null) {
            valueExpression = Expression(kContext)
        }
        return changed
    }

    /**
     * Uses the index argument rather than the stored index, and leaves out empty or default fields
     * so that fromJson fills them from Builder defaults. The value is written as stored, so a
     * SECRET is saved as ciphertext and fromJson decrypts it.
     */
    fun toJson(index: Int): JsonObject {
        val obj = JsonObject()
        obj.addProperty(KEY_INDEX, index)
        obj.addProperty(KEY_TYPE, type.toString())
        obj.addProperty(KEY_TITLE, title)
        description?.blankToNull()?.let { obj.addProperty(KEY_DESCRIPTION, it) }
        globalFormula.blankToNull()?.let { obj.addProperty(KEY_GLOBAL_FORMULA, it) }

        JsonUtils.addValue(obj, KEY_VALUE, value)

        // Range limits are written only for NUMBER, and entries only for LIST.
        when (type) {
            GlobalType.LIST -> {
                obj.addProperty(KEY_ENTRIES, entries)
            }
            GlobalType.NUMBER -> {
                obj.addProperty(KEY_MIN, min)
                obj.addProperty(KEY_MAX, max)
            }
            else -> {
            }
        }

        // Zero toggles are omitted; the parent name is written only when toggle 100 uses it.
        if (toggles != 0) {
            obj.addProperty(KEY_TOGGLES, toggles)
            if (hasToggle(100) && global.isNotEmpty()) {
                obj.addProperty(KEY_GLOBAL, global)
            }
        }

        // MANUAL is the Builder default and is omitted; a timer or formula is written only when
        // the mode uses it.
        if (onMode != GlobalSwitchMode.MANUAL) {
            obj.addProperty(KEY_ON_MODE, onMode.toString())
            if (onMode.hasTimer() && onTimer > 0) {
                obj.addProperty(KEY_ON_TIMER, onTimer)
            }
            if (onMode.expressionSupported() && onFormula != null && onFormula.isNotEmpty()) {
                obj.addProperty(KEY_ON_FORMULA, onFormula)
            }
        }

        if (offMode != GlobalSwitchMode.MANUAL) {
            obj.addProperty(KEY_OFF_MODE, offMode.toString())
            if (offMode.hasTimer() && offTimer > 0) {
                obj.addProperty(KEY_OFF_TIMER, offTimer)
            }
            if (offMode.expressionSupported() && !offFormula.isNullOrEmpty()) {
                obj.addProperty(KEY_OFF_FORMULA, offFormula)
            }
        }

        return obj
    }

    /**
     * Shares resolve's parent lookup but otherwise skips formulas and switch rules: other types
     * return the raw stored value. SECRET goes through evaluate, which runs the full resolve
     * order, so a toggle 10 formula still takes precedence over decryption.
     */
    fun getResolvedValue(kContext: KContext): Any? {
        if (hasToggle(100)) {
            (kContext.globals as? RenderModule)?.kContext?.globals?.also {
                if (global.isNotEmpty()) {
                    return it.getGlobalValue(global)
                }
            }
        }
        return if (type == GlobalType.SECRET) evaluate(kContext) else value
    }

    /**
     * Adds a resource only for FONT or BITMAP values whose text ModuleResource.isResource accepts.
     */
    fun collectResources(resources: MutableList<ModuleResource>) {
        if (value != null && (type == GlobalType.FONT || type == GlobalType.BITMAP)) {
            val stringValue = value.toString()
            if (ModuleResource.isResource(stringValue)) {
                resources.add(ModuleResource.Builder(stringValue).build())
            }
        }
    }

    /**
     * Evaluates fully and then applies checkTruthy, so an empty string from a refused enter counts
     * as false.
     */
    fun isTruthy(kContext: KContext): Boolean {
        return checkTruthy(evaluate(kContext))
    }

    /**
     * Shows the stored value, which is ciphertext for SECRET.
     */
    override fun toString(): String {
        return "$type $key->$value [$title]"
    }

    /**
     * Mutable fields for building a GlobalVar. Default arguments are evaluated left to right, so
     * title can default to key.keyToTitle(), or to an empty string when key is null; the type
     * defaults to COLOR and the range to 0 through 720.
     */
    @SuppressLint("DefaultLocale")
    data class Builder(
            var key: String? = null,
            var title: String = key?.keyToTitle() ?: "",
            var type: GlobalType = GlobalType.COLOR,
            var description: String? = null,
            var value: Any? = null,
            var index: Int = 0,
            var minValue: Int = 0,
            var maxValue: Int = 720,
            var toggles: Int = 0,
            var entries: String? = null,
            var globalFormula: String? = null,
            var globalGlobal: String? = null,
            var onMode: GlobalSwitchMode = GlobalSwitchMode.MANUAL,
            var onTimer: Int = 0,
            var onFormula: String? = null,
            var offMode: GlobalSwitchMode = GlobalSwitchMode.MANUAL,
            var offTimer: Int = 0,
            var offFormula: String? = null) {

        /**
         * Copies an existing global for editing. A SECRET value is decrypted here because the
         * GlobalVar constructor encrypts it again; otherwise the copy would hold doubly encrypted
         * text.
         */
        constructor(global: GlobalVar) : this(
                global.key,
                global.title,
                global.type,
                global.description,
                if (global.type == GlobalType.SECRET) DesCrypto.decrypt(SeedHelper.getGlobalDESSeed() + global.key, global.value?.toString()) else global.value,
                global.index,
                global.min,
                global.max,
                global.toggles,
                global.entries,
                global.globalFormula,
                global.global,
                global.onMode,
                global.onTimer,
                global.onFormula,
                global.offMode,
                global.offTimer,
                global.offFormula)

        fun build(): GlobalVar {
            return GlobalVar(this)
        }

        /**
         * Flips the bits with xor only when the current state differs. Example: toggles 0 and
         * setToggle(10, true) gives 10, repeating it leaves 10, and setToggle(10, false) gives 0.
         */
        fun setToggle(toggle: Int, on: Boolean): Builder {
            if ((toggles and toggle == toggle) != on) {
                toggles = toggles xor toggle
            }
            return this
        }
    }

    companion object {
        const val KEY_TYPE = "type"
        const val KEY_TITLE = "title"
        const val KEY_INDEX = "index"
        const val KEY_DESCRIPTION = "description"
        const val KEY_VALUE = "value"
        const val KEY_MIN = "min"
        const val KEY_MAX = "max"
        const val KEY_ENTRIES = "entries"
        const val KEY_TOGGLES = "toggles"
        const val KEY_GLOBAL = "global"
        const val KEY_GLOBAL_FORMULA = "global_formula"
        const val KEY_ON_MODE = "on_mode"
        const val KEY_ON_TIMER = "on_timer"
        const val KEY_ON_FORMULA = "on_formula"
        const val KEY_OFF_MODE = "off_mode"
        const val KEY_OFF_TIMER = "off_timer"
        const val KEY_OFF_FORMULA = "off_formula"

        /**
         * Applies only the keys present in json, so the others keep Builder defaults, and the
         * title defaults from key. Returns null when isValid fails, for example with an empty key
         * or title. A null json gives a global built from the key alone.
         */
        @JvmStatic
        fun fromJson(key: String, json: JsonObject?): GlobalVar? {
            val builder = Builder(key)
            // The type is read first because the value line below decrypts only when the type is
            // already SECRET.
            json?.let { JsonUtils.getEnum<GlobalType>(it, KEY_TYPE, GlobalType::class) }?.also { builder.type = it }
            json?.let { JsonUtils.getString(it, KEY_TITLE) }?.also { builder.title = it }
            json?.let { JsonUtils.getNumber(it, KEY_INDEX) }?.also { builder.index = it.toInt() }
            json?.let { JsonUtils.getString(it, KEY_DESCRIPTION) }?.also { builder.description = it }
            // A secret is decrypted here and encrypted again by the constructor, so the field ends
            // up holding ciphertext.
            json?.let { JsonUtils.getString(it, KEY_VALUE) }?.also { builder.value = if (builder.type == GlobalType.SECRET) DesCrypto.decrypt(SeedHelper.getGlobalDESSeed() + key, it) else it }
            json?.let { JsonUtils.getNumber(it, KEY_MIN) }?.also { builder.minValue = it.toInt() }
            json?.let { JsonUtils.getNumber(it, KEY_MAX) }?.also { builder.maxValue = it.toInt() }
            json?.let { JsonUtils.getString(it, KEY_ENTRIES) }?.also { builder.entries = it }
            json?.let { JsonUtils.getNumber(it, KEY_TOGGLES) }?.also { builder.toggles = it.toInt() }
            json?.let { JsonUtils.getString(it, KEY_GLOBAL) }?.also { builder.globalGlobal = it }
            json?.let { JsonUtils.getString(it, KEY_GLOBAL_FORMULA) }?.also { builder.globalFormula = it }
            json?.let { JsonUtils.getEnum<GlobalSwitchMode>(it, KEY_ON_MODE, GlobalSwitchMode::class) }?.also { builder.onMode = it }
            json?.let { JsonUtils.getNumber(it, KEY_ON_TIMER) }?.also { builder.onTimer = it.toInt() }
            json?.let { JsonUtils.getString(it, KEY_ON_FORMULA) }?.also { builder.onFormula = it }
            json?.let { JsonUtils.getEnum<GlobalSwitchMode>(it, KEY_OFF_MODE, GlobalSwitchMode::class) }?.also { builder.offMode = it }
            json?.let { JsonUtils.getNumber(it, KEY_OFF_TIMER) }?.also { builder.offTimer = it.toInt() }
            json?.let { JsonUtils.getString(it, KEY_OFF_FORMULA) }?.also { builder.offFormula = it }
            return with(builder.build()) { if (isValid) this else null }
        }

        /**
         * Parses the text with JsonUtils and passes the result to fromJson.
         */
        @JvmStatic
        fun fromJsonString(key: String, json: String): GlobalVar? {
            return fromJson(key, JsonUtils.parseJson(json, JsonObject::class.java))
        }

        @Deprecated("required only because GlobalRListPrefFragment is not Kotlin")
        @JvmStatic
        fun fromPath(path: String): GlobalVar {
            // The path is ignored, a parent folder entry is always returned
            return Builder(key = "..", title = "..", type = GlobalType.FOLDER).build()
        }

        /**
         * Re-parses only when the expression's formula differs from the string form of
         * currentValue, and returns the same expression. A null expression stays null, so callers
         * that use !! depend on initExpressions. The key is entered in the formula context around
         * setFormula.
         */
        private fun updateExpression(expression: Expression?, currentValue: Any?, flags: UpdateFlags, key: String, currentExpressionContext: ExpressionContext?, formulaExpressionContext: ExpressionContext?): Expression? {
            var expression = expression
            if (expression != null && currentValue != null) {
                if (currentValue.toString() != expression.getFormula()) {
                    // Parsing on behalf of another context leaves this global's flags intact.
                    if (formulaExpressionContext === currentExpressionContext) {
                        // Only reset flags when evaluated in the global's own expression context
                        flags.clear()
                    }
                    formulaExpressionContext?.enter(key)
                    expression.setFormula(currentValue.toString(), formulaExpressionContext)
                    formulaExpressionContext?.exit(key)
                }
            }
            return expression
        }

        private fun computeTimerDelay(time: Int): Long {
            return if (time % 60 == 0) 16L else 8L
        }

        /**
         * After trimming, null, blank, "0" and "false" in any case are falsy; everything else,
         * including "no" or "0.0", is truthy.
         */
        private fun checkTruthy(value: Any?): Boolean {
            return value?.toString()?.trim()?.let { !(it.isBlank() || it == "0" || it.equals("false", true)) } ?: false
        }

        /**
         * Parses comma-separated entries into an insertion-ordered map. "##" splits an entry into
         * key and label, and a single '#' is dropped. Double quotes, which are removed from the
         * output, and $ spans that begin in the key stop commas from ending an entry. An entry
         * without a label maps to its own key, and blank keys are skipped. A repeated key keeps
         * its first position but takes the last label. Example: "x,y"##Both,z gives x,y→Both and
         * z→z.
         */
        private fun parseEntryMap(entries: String?): Map<String, String> {
            val map = linkedMapOf<String, String>()
            entries?.takeIf { it.isNotEmpty() }?.also { value->
                var inQuotes = false
                var hasExpression = false
                var sepCount = 0
                var key = ""
                var text = ""
                value.forEach { c ->
                    when {
                        // A comma ends the entry only outside quotes and $ spans; trimming drops
                        // spaces and control characters.
                        !inQuotes && !hasExpression && c == ',' -> {
                            val strKey = key.trim { it <= ' ' }
                            val strValue = text.trim { it <= ' ' }
                            if (strKey.isNotBlank()) {
                                map[strKey] = strValue.ifEmpty { strKey }
                            }
                            key = ""
                            text = ""
                            sepCount = 0
                        }
                        c == '"' -> inQuotes = !inQuotes
                        // '$' toggles the expression span only in the key part, before any '#',
                        // and is kept in the key.
                        c == '$' && sepCount == 0 -> {
                            hasExpression = !hasExpression
                            key += c
                        }
                        // Every '#' is counted but none is kept; characters go to the label only
                        // after the second.
                        c == '#' -> sepCount++
                        sepCount > 1 -> text += c
                        else -> key += c
                    }
                }

                // Flushes the final entry, which has no trailing comma.
                val strKey = key.trim { it <= ' ' }
                val strValue = text.trim { it <= ' ' }
                if (strKey.isNotBlank()) {
                    map[strKey] = strValue.ifEmpty { strKey }
                }
            }
            return map
        }
    }
}
