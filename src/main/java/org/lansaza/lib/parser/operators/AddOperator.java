/*
 * Implements binary +. When both operands are numbers it adds them as doubles and normalizes the
 * sum. Any other pair is concatenated as text, with numeric sides first rendered by toText.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class AddOperator extends BaseOperator {

    public AddOperator(int precedence) {
        super(false, "+", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        if (MathUtils.isNumber(previousValue) && MathUtils.isNumber(nextValue)) {
            return normalize(MathUtils.toDouble((Number) previousValue) + MathUtils.toDouble((Number) nextValue));
        } else {
            // Mixed or text case: 2 + "px" gives "2px", since 2 becomes 2.0 and toText turns it
            // back into "2". A fractional side such as 1.5 is formatted through Expression.format.
            Object centerValue = previousValue;
            if (MathUtils.isNumber(centerValue)) {
                centerValue = toText(MathUtils.toDouble((Number) centerValue));
            }
            Object nextValueText = nextValue;
            if (MathUtils.isNumber(nextValueText)) {
                nextValueText = toText(MathUtils.toDouble((Number) nextValueText));
            }
            return centerValue.toString() + nextValueText.toString();
        }
    }
}
