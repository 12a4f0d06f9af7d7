/*
 * Streams a module's settings object into a Gson JsonWriter and omits entries not worth saving.
 * The module is found in kContext by the settings' "internal_id". For each entry, removed keys,
 * keys without a spec property, and non-dynamic values equal to their default are skipped.
 * Surviving entries are written as name and value. When relativeKFiles is set, file paths
 * recognised by ModuleResource are rewritten as relative paths, both as top-level strings and
 * inside globals_list sets. The caller must have opened a JSON object on the writer, because
 * name() is only valid inside one.
 */
package org.lansaza.lib.render

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonWriter
import java.io.IOException
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.ModuleResource

object RenderModuleSettingsWriter {

    /**
     * Built from the shared Gson instance on first use, then reused for every value.
     */
    private val elementAdapter: TypeAdapter<JsonElement> by lazy {
        JsonUtils.gson.getAdapter(JsonElement::class.java)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeSettings(kContext: KContext, sourceSettings: JsonObject,
                      writer: JsonWriter, keysToRemove: Set<String>, relativeKFiles: Boolean) {
        // If the id is missing or no module matches it, the method returns without writing
        // anything.
        val internalId = JsonUtils.getString(sourceSettings, "internal_id") ?: return
        val module = kContext.getModule(internalId) ?: return
        val spec = module.spec
        for ((key, value1) in sourceSettings.entrySet()) {
            if (keysToRemove.contains(key)) {
                continue
            }
            var value = value1

            val property = spec.findProperty(module, key)
            if (property == null) {
                // When the spec has no property for the id key, it is dropped without a warning.
                if (key != "internal_id") {
                    KLog.w(logTag(), "Purging non existing key: " + key)
                }
                continue
            }

            // Values equal to their default are not written unless dynamic
            if (!property.isDynamic() && property.matchesDefault(module, value)) {
                continue
            }

            // The key is written before any path rewriting, so each kept key gets exactly one
            // value.
            writer.name(key)
            if (relativeKFiles) {
                // Rebuilds globals_list with the same set and value names. Inside each set, only
                // string values that are module files are replaced with relative paths. For
                // example, a set {"img": <module file path>, "n": 3} keeps n as it is and turns
                // img into a relative path.
                if (relativeKFiles && key == "globals_list" && value.isJsonObject) {
                    val globalsList = value.asJsonObject
                    val newArray = JsonObject()
                    for (setName in globalsList.keySet()) {
                        val set = globalsList.get(setName).asJsonObject
                        val newSet = JsonObject()
                        for (valueName in set.keySet()) {
                            val curValue = set.getAsJsonPrimitive(valueName)
                            if (curValue.isString && ModuleResource.isKustomFile(curValue.asString)) {
                                val path = curValue.asString
                                newSet.addProperty(valueName, ModuleResource.Builder(path).build().toRelative().path)
                            } else {
                                newSet.add(valueName, curValue)
                            }
                        }
                        newArray.add(setName, newSet)
                    }
                    value = newArray
                } else if (relativeKFiles && value.isJsonPrimitive && value.asJsonPrimitive.isString && ModuleResource.isKustomFile(value.asString)) {
                    val path = value.asString

                    value = JsonPrimitive(ModuleResource.Builder(path).build().toRelative().path)
                }
            }
            elementAdapter.write(writer, value)
        }
    }
}
