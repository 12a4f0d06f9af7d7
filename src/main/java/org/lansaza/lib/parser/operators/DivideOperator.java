/*
 * Binary / in double arithmetic with a normalized result: 6 / 3 gives 2 and 7 / 2 gives 3.5f.
 * Division by zero yields a Float infinity or NaN rather than throwing.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class DivideOperator extends BaseOperator {

    public DivideOperator(int precedence) {
        super(true, "/", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return normalize(MathUtils.toDouble((Number) previousValue) / MathUtils.toDouble((Number) nextValue));
    }
}
