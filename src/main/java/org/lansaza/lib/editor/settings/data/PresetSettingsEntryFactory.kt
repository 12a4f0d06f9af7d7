/*
 * Builds settings-screen entries for a render module from its declared settings. createEntries
 * walks the settings in order: the two internal list types expand into one entry per child module
 * or per global variable, and every other setting becomes a single LockableSettingsEntry.
 * createEntry reads the stored value through readSettingValue, choosing the read by the runtime
 * type of the setting's value, and getDisplayValue turns that value into text, recursing into
 * lists. Global entries come from the module itself when it is a GlobalsLayerModule, otherwise
 * from its context's globals context, with their global types mapped onto setting types.
 */
package org.lansaza.lib.editor.settings.data

import android.content.Context
import com.google.gson.JsonArray
import org.lansaza.app.resources.AppResources
import org.lansaza.lib.KFile
import org.lansaza.lib.extensions.allValues
import org.lansaza.lib.extensions.toEnum
import org.lansaza.lib.extensions.toLabel
import org.lansaza.lib.options.GlobalType
import org.lansaza.lib.render.GlobalsLayerModule
import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

object PresetSettingsEntryFactory {

    fun createEntries(
        context: Context,
        module: RenderModule,
        settings: Collection<ModuleSetting<*>>
    ): List<SettingsEntry> {
        val prefEntries = mutableListOf<SettingsEntry>()
        for (setting in settings) {
            // An internal list setting adds several entries in place, so the result can be longer
            // than settings; the global list passes a null type so no global is filtered out.
            prefEntries += when (setting.type) {
                ModuleSettingType.INTERNAL_MODULE_LIST -> getModuleEntries(module)
                ModuleSettingType.INTERNAL_GLOBAL_LIST -> buildGlobalEntries(context, module, null)
                else -> listOf(createEntry(context, module, setting))
            }
        }
        return prefEntries
    }

    fun createEntry(
        context: Context,
        module: RenderModule,
        setting: ModuleSetting<*>
    ): SettingsEntry {
        // The runtime type of this value picks both how the stored value is read and whether
        // toggle values are built; a null value throws here.
        val value = setting.getValue(module)!!
        val currentValue = readSettingValue(module, setting, value)

        // Option sets offer their declared option entries, enum settings offer allValues of the
        // enum read from the stored string, and every other type gets null.
        val shouldToggle: List<Any>? = when (value) {
            is JsonArray -> {
                if (setting.type != ModuleSettingType.OPTION_SET) {
                    null
                } else {
                    setting.optionEntries?.toList()
                }
            }
            is Enum<*> -> module.getString(setting.key)
                .toEnum(value.javaClass)
                .allValues()
                .toList()
            else -> null
        }

        return LockableSettingsEntry(
            setting.type,
            setting.key,
            currentValue,
            setting.iconRes,
            setting.getTitle(context),
            getDisplayValue(context, currentValue),
            locked = setting.isLocked,
            hidden = setting.isHidden,
            supportSlider = module.isToggleEnabled(setting.key, 10),
            supportStep = module.isToggleEnabled(setting.key, 100),
            supportSequence = module.isToggleEnabled(setting.key, 1),
            toggleValues = shouldToggle
        )
    }

    private fun readSettingValue(
        module: RenderModule,
        setting: ModuleSetting<*>,
        defaultValue: Any
    ): Any {
        return when (defaultValue) {
            is Number -> {
                // Numbers are stored as floats and truncated toward zero, so a stored 2.9 becomes
                // 2 for both the current value and its displayed text.
                module.getFloat(setting.key).toInt()
            }
            is Enum<*> -> {
                module.getString(setting.key)
                    .toEnum(defaultValue.javaClass)
            }
            is String -> {
                module.getString(setting.key)
            }
            is JsonArray -> {
                // Only OPTION_SET settings may hold a JSON array; any other setting type with an
                // array value is rejected.
                if (setting.type != ModuleSettingType.OPTION_SET) {
                    throw UnsupportedOperationException(
                        "Invalid type for pref ${setting.key} = $defaultValue (${defaultValue::class.java})"
                    )
                }
                // Option sets are stored as a JSON array and read back as a list of enum values
                val value = module.getJsonArray(setting.key)
                // The enum class for decoding comes from the first option entry, so null or empty
                // optionEntries throws here.
                val enumClass = setting.optionEntries!!.first().javaClass
                value.map {
                    it.asString.toEnum(enumClass)
                }
            }
            else -> throw UnsupportedOperationException(
                "Invalid type for pref ${setting.key} = $defaultValue (${defaultValue::class.java})"
            )
        }
    }

    private fun getModuleEntries(module: RenderModule): List<ModuleEntry> {
        // A module that is not a LayerModule, or whose getModules returns null, contributes no
        // entries.
        return (module as? LayerModule)?.getModules()?.map {
            ModuleEntry(it.id, it.iconRes, it.title, it.summary, it::class.java)
        } ?: emptyList()
    }

    /**
     * With the default null type every global variable is returned; a type keeps only globals of
     * that type.
     */
    fun getGlobalEntries(
        context: Context,
        module: RenderModule,
        type: GlobalType? = null
    ): List<GlobalEntry<*>> {
        return buildGlobalEntries(context, module, type)
    }

    private fun buildGlobalEntries(
        context: Context,
        module: RenderModule,
        type: GlobalType?
    ): List<GlobalEntry<*>> {
        // A GlobalsLayerModule supplies its own globals; any other module falls back to its
        // kContext, and a null globals context or variable list yields an empty list.
        val globalsContext = (module as? GlobalsLayerModule) ?: module.kContext.globalsContext
        return globalsContext?.globalVars?.filter { type == null || it.type == type }?.map {
            // Values are always read against the module's kContext, even when the globals come
            // from the module itself.
            val value = it.getValue(module.kContext)
            GlobalEntry(
                it.type.toModuleSettingType(),
                it.key,
                value,
                null,
                title = it.title,
                currentValueDisplay = getDisplayValue(context, value)
            )
        }
            ?: emptyList()
    }

    /**
     * Null and blank strings show as empty text, KFile URI strings show the file name, and an
     * empty list shows the "none" action label. A non-empty list drops nulls and joins each
     * element's display text with ", ", so a list of two enums reads like "First, Second". Any
     * other type throws.
     */
    private fun getDisplayValue(context: Context, value: Any?): String {
        return when (value) {
            null -> ""
            is Number -> value.toInt().toString()
            is Enum<*> -> value.toLabel(context)
            is String -> {
                if (KFile.isKfileUriString(value)) {
                    val kfile = KFile.Builder(value).build()
                    kfile.getName()
                } else {
                    if (value.isNotBlank()) value else ""
                }
            }
            is List<*> -> {
                if (value.isEmpty()) {
                    context.getString(AppResources.StringRes.action_none)
                } else {
                    value.filterNotNull().joinToString(", ") { getDisplayValue(context, it) }
                }
            }
            else -> throw UnsupportedOperationException(
                "Unable to guess display value for $value (${value.javaClass})"
            )
        }
    }

    /**
     * LIST and ANCHORMODE both map to OPTION; because this when is used as an expression over the
     * enum, a new GlobalType constant needs a branch here.
     */
    private fun GlobalType.toModuleSettingType(): ModuleSettingType {
        return when (this) {
            GlobalType.COLOR -> ModuleSettingType.COLOR
            GlobalType.NUMBER -> ModuleSettingType.NUMBER
            GlobalType.SWITCH -> ModuleSettingType.SWITCH
            GlobalType.LIST -> ModuleSettingType.OPTION
            GlobalType.FONT -> ModuleSettingType.URI_FONT
            GlobalType.TEXT -> ModuleSettingType.TEXT_FORMULA
            GlobalType.BITMAP -> ModuleSettingType.URI_BITMAP
            GlobalType.ANCHORMODE -> ModuleSettingType.OPTION
            GlobalType.FOLDER -> ModuleSettingType.FOLDER
        }
    }
}
