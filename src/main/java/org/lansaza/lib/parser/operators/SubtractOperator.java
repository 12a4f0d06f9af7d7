/*
 * Binary minus in double arithmetic with a normalized result, so 5 - 2.5 gives 2.5f. It shares the
 * "-" symbol with NegateOperator and differs from it only in operand count.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class SubtractOperator extends BaseOperator {

    public SubtractOperator(int precedence) {
        super(true, "-", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return normalize(MathUtils.toDouble((Number) previousValue) - MathUtils.toDouble((Number) nextValue));
    }
}
