/*
 * Implements the "cd" function, which reads one field of a watch complication selected by a
 * numeric id and a type name. The type name is matched against WatchComplicationType after
 * trimming and uppercasing. The function is enabled only when BuildEnv reports a debug build. Text
 * fields return a string, with missing text as "". Ranged fields return a number, with 0 when
 * there is no range. Image types return a content URI string built from the id and type.
 */
package org.lansaza.lib.parser.functions

import gf.R.drawable as DrawableRes
import gf.R.string as StringRes
import org.lansaza.config.BuildEnv
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.ComplicationBroker
import org.lansaza.lib.ContentUri
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.typeName
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.watch.WatchComplicationType

class ComplicationDataFunction : DocumentedFunction(
    "cd",
    StringRes.function_complicationdata_title,
    StringRes.function_complicationdata_desc,
    minArgs = 2
) {
    /**
     * Argument names used for documentation when the arguments are registered in init.
     */
    companion object {
        const val ARG_ID = "id"
        const val ARG_TYPE = "type"
    }

    override val icon: Int
        get() = DrawableRes.ic_function_cd

    override val isEnabled: Boolean
        get() = BuildEnv.getInstance().debug

    init {
        addArgument(ArgType.NUMBER, ARG_ID, StringRes.function_complicationdata_arg_id, false)
        addArgument(ArgType.OPTION, ARG_TYPE, StringRes.function_complicationdata_arg_type, false)
        addExample(
            "1, ${WatchComplicationType.STEXT.typeName()}",
            StringRes.function_complicationdata_example_stext
        )
        addExample(
            "2, ${WatchComplicationType.LTEXT.typeName()}",
            StringRes.function_complicationdata_example_ltext
        )
        addExample(
            "3, ${WatchComplicationType.ICON.typeName()}",
            StringRes.function_complicationdata_example_icon
        )
        addExample(
            "1, ${WatchComplicationType.RVAL.typeName()}",
            StringRes.function_complicationdata_example_rval
        )
        addExample(
            "1, ${WatchComplicationType.RMIN.typeName()}",
            StringRes.function_complicationdata_example_rmin
        )
        addExample(
            "1, ${WatchComplicationType.RMAX.typeName()}",
            StringRes.function_complicationdata_example_rmax
        )
        addExample(
            "1, ${WatchComplicationType.SIMG.typeName()}",
            StringRes.function_complicationdata_example_simg
        )
        addExample(
            "0, ${WatchComplicationType.LIMG.typeName()}",
            StringRes.function_complicationdata_example_limg
        )
        addExample(
            "0, ${WatchComplicationType.TITLE.typeName()}",
            StringRes.function_complicationdata_example_title
        )
    }

    @Throws(FunctionException::class)
    override fun evaluate(arguments: MutableIterator<Any>, c: ExpressionContext): Any {
        // Complication update flags are requested in every mode, so a change of the data redraws.
        c.requestFlags(UpdateFlags.COMPLICATIONS_FLAGS)
        val id = parseIntArgument(arguments)
        // Kotlin's uppercase() is locale-independent, so " stext " matches STEXT on any device
        // locale.
        val typeName = parseArgument(arguments).trim().uppercase()
        // valueOf throws for any name that is not an enum constant. Mapping that exception to null
        // and then to FunctionException reports unknown types as an expression error instead of a
        // crash.
        val type = try {
            WatchComplicationType.valueOf(typeName)
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw FunctionException("Invalid type")
        // The broker registered under BrokerType.COMPLICATION is cast to ComplicationBroker to
        // reach the typed getters.
        val provider = c.brokerManager.getBroker(BrokerType.COMPLICATION) as ComplicationBroker
        // As an expression over the enum with no else branch, this when must name every
        // WatchComplicationType constant. Adding a constant therefore requires a branch here. ID
        // echoes the requested id without asking the broker.
        return when(type) {
            WatchComplicationType.LTEXT -> provider.getLongText(id).orEmpty()
            WatchComplicationType.TITLE -> provider.getTitle(id).orEmpty()
            WatchComplicationType.STEXT -> provider.getShortText(id).orEmpty()
            // A missing ranged value yields the Int 0, while a present one yields whatever numeric
            // type the value, min and max fields hold.
            WatchComplicationType.RVAL -> (provider.getRangedValue(id)?.value ?: 0)
            WatchComplicationType.RMIN -> (provider.getRangedValue(id)?.min ?: 0)
            WatchComplicationType.RMAX -> (provider.getRangedValue(id)?.max ?: 0)
            WatchComplicationType.ID -> id
            // The three image types share one URI layout: provider "icon" for ICON and "bitmap"
            // otherwise, type "complication", then the current time in milliseconds, the id and
            // the lowercase type name, for example …/<millis>/1/simg. Because of the time segment,
            // calls made at different moments produce different strings.
            WatchComplicationType.SIMG,
            WatchComplicationType.LIMG,
            WatchComplicationType.ICON -> ContentUri.Builder()
                .setProvider(if (type == WatchComplicationType.ICON) "icon" else "bitmap")
                .setType("complication")
                .appendPath(System.currentTimeMillis().toString())
                .appendPath(id.toString())
                .appendPath(type.toString().lowercase())
                .build()
                .toUriString()
        }
    }


}
