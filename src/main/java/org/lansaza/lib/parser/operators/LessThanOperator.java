/*
 * Binary < comparing both operands as doubles and yielding Integer 1 or 0, where NaN compares
 * false and gives 0. A non-numeric operand makes BaseOperator return joined text such as "a<2".
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class LessThanOperator extends BaseOperator {

    public LessThanOperator(int precedence) {
        super(true, "<", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return MathUtils.toDouble((Number) previousValue).doubleValue() < MathUtils.toDouble((Number) nextValue).doubleValue() ? 1 : 0;
    }

}
