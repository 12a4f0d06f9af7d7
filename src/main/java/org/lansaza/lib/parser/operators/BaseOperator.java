/*
 * Common base for the expression operators built on javaluator's Operator. evaluate draws operands
 * from the iterator and coerces each with toOperand, turning dates into seconds and numeric
 * strings into numbers. It then either hands them to the subclass's compute or, in text mode with
 * a non-numeric operand, joins them around the symbol. normalize and toText give subclasses one
 * shared way to turn double results into Integer, Float or text.
 */
package org.lansaza.lib.parser.operators;

import java.util.Iterator;

import org.joda.time.DateTime;
import org.lansaza.lib.KLog;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.utils.NumberParser;

public abstract class BaseOperator extends com.fathzer.soft.javaluator.Operator {

    @SuppressWarnings("unused")
    private final static String TAG = KLog.tagFor(BaseOperator.class);
    /**
     * When true, a non-numeric operand makes evaluate return a joined string instead of calling
     * compute. It is fixed in the constructor.
     */
    private boolean textMode;

    public BaseOperator(boolean textMode, String symbol, int operandCount, Associativity associativity, int precedence) {
        super(symbol, operandCount, associativity, precedence);
        this.textMode = textMode;
    }

    /**
     * Null stays null, and a DateTime becomes seconds since epoch as a double, so 1500 ms gives
     * 1.5. Numbers pass through unchanged. Other values are parsed when MathUtils.isNumeric
     * accepts their text, and are returned as they are if parsing throws NumberFormatException.
     */
    private static Object toOperand(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof DateTime) {
            return ((DateTime) value).getMillis() / 1000d;
        } else if (Number.class.isAssignableFrom(value.getClass())) {
            return value;
        } else {
            String valueString = value.toString();
            if (MathUtils.isNumeric(valueString)) {
                try {
                    return NumberParser.parse(valueString);
                } catch (NumberFormatException ignored) {

                }
            }
            return value;
        }
    }

    /**
     * Whole values become Integer and others become Float, so 7.0 gives 7 and 2.5 gives 2.5f.
     * Whole values outside int range clamp under Java narrowing. NaN and infinities fail the
     * modulo test and stay Float.
     */
    protected static Object normalize(Double value) {
        if (value % 1 == 0) {
            return value.intValue();
        } else {
            return value.floatValue();
        }
    }

    protected static String toText(Double value) {
        final Object result = normalize(value);
        if (result instanceof Integer) {
            return String.valueOf(result);
        } else {
            return Expression.format(normalize(value));
        }
    }

    /**
     * The first operand drawn reaches compute as previousValue and the second as nextValue. Unary
     * operators draw only one operand and pass null as the second.
     */
    public Object evaluate(Iterator<Object> parameters, Object parameters2) {
        Object nextValue = toOperand(parameters.next());
        Object centerValue = null;
        if (getOperandCount() > 1) {
            centerValue = toOperand(parameters.next());
        }

        // In text mode, non-numeric operands are joined with the operator symbol instead of computed
        if (textMode && (!MathUtils.isNumber(nextValue) || (getOperandCount() > 1 && !MathUtils.isNumber(centerValue)))) {
            // For example, "abc" > 3 returns the string "abc>3" instead of comparing.
            return nextValue + getSymbol() + centerValue;
        } else {
            return compute(nextValue, centerValue, parameters2);
        }
    }

    protected abstract Object compute(Object previousValue, Object nextValue, Object parameters);
}
