/*
 * Binary = yielding Integer 1 or 0. Text mode is off, so every operand pair reaches equalValues,
 * whatever its type.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class EqualsOperator extends BaseOperator {

    public EqualsOperator(int precedence) {
        super(false, "=", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    /**
     * Two numbers compare as Doubles. Otherwise both sides are trimmed and compared ignoring case,
     * so " Yes" equals "yes". Two nulls are equal, and a single null never is.
     */
    protected static boolean equalValues(Object previousValue, Object nextValue) {
        if (MathUtils.isNumber(previousValue) && MathUtils.isNumber(nextValue)) {
            return MathUtils.toDouble((Number) previousValue).equals(MathUtils.toDouble((Number) nextValue));
        } else {
            return (
                    previousValue != null && nextValue != null && previousValue.toString().trim().equalsIgnoreCase(nextValue.toString().trim())
            ) || (
                    previousValue == null && nextValue == null
            );
        }
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return equalValues(previousValue, nextValue) ? 1 : 0;
    }

}
