/*
 * Logical OR over numbers. It yields Integer 1 when either operand equals exactly 1, otherwise 0,
 * so 2 | 0 gives 0. In text mode, non-numeric operands are joined as text.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class OrOperator extends BaseOperator {

    public OrOperator(int precedence) {
        super(true, "|", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return (MathUtils.toDouble((Number) previousValue) == 1d || MathUtils.toDouble((Number) nextValue) == 1d) ? 1 : 0;
    }
}
