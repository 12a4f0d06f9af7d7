/*
 * Unary minus, right-associative. The single operand arrives as previousValue, and the negated
 * Double is returned without normalize, so 3 gives -3.0.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class NegateOperator extends BaseOperator {

    public NegateOperator(int precedence) {
        super(true, "-", 1, com.fathzer.soft.javaluator.Operator.Associativity.RIGHT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return -MathUtils.toDouble((Number) previousValue);
    }
}
