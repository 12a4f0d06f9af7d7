/*
 * Extends the javaluator Function with what the editor shows: string resources for the title and
 * description, lists of arguments and examples, and an icon. minArgs and maxArgs set the argument
 * count javaluator accepts, and the defaults allow any number. Subclasses add their arguments and
 * examples, read their inputs with the parse helpers and implement evaluate. Expression casts each
 * registered function to this type and calls it with the ExpressionContext.
 */
package org.lansaza.lib.parser.functions

import android.content.Context
import androidx.annotation.StringRes
import com.fathzer.soft.javaluator.Function
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.lib.utils.MathUtils
import org.lansaza.lib.permission.AppPermission

/**
 * A formula function with the title, description, arguments and examples the editor shows.
 */
abstract class DocumentedFunction(
    name: String,
    @StringRes private val titleRes: Int,
    @StringRes private val descRes: Int,
    minArgs: Int = 0,
    maxArgs: Int = Int.MAX_VALUE
) : Function(name, minArgs, maxArgs) {

    /**
     * optional marks an argument that the documentation shows as one a call may leave out.
     */
    class Argument(val type: ArgType, val name: String, @StringRes val descRes: Int, val optional: Boolean)

    /**
     * A call of the function, written without its name and brackets: "#FF0000, invert".
     */
    class Example(val format: String, @StringRes private val descRes: Int) {
        fun getDescription(context: Context): String = context.getString(descRes)
    }

    private val arguments = ArrayList<Argument>()

    val examples = ArrayList<Example>()

    abstract val icon: Int

    /**
     * A function that is not enabled is left out of the registry.
     */
    open val isEnabled: Boolean
        get() = true

    /**
     * The permission the function needs to give its values, none by default.
     */
    open val permission: AppPermission?
        get() = null

    fun getTitle(context: Context): String = context.getString(titleRes)

    fun getDescription(context: Context): String = context.getString(descRes)

    protected fun addArgument(type: ArgType, name: String, @StringRes descRes: Int, optional: Boolean) {
        arguments.add(Argument(type, name, descRes, optional))
    }

    protected fun addExample(format: String, @StringRes descRes: Int) {
        examples.add(Example(format, descRes))
    }

    /**
     * The next argument as text; numbers print as formulas show them, so 2.5f gives "2.5".
     */
    protected fun parseArgument(arguments: Iterator<Any>): String = Expression.format(arguments.next())

    /**
     * The next argument as a whole number, cut toward zero: 3.9 gives 3.
     */
    protected fun parseIntArgument(arguments: Iterator<Any>): Int =
        MathUtils.toInt(arguments.next().let { it as? Number ?: it.toString() })

    @Throws(FunctionException::class)
    abstract fun evaluate(arguments: MutableIterator<Any>, c: ExpressionContext): Any
}
