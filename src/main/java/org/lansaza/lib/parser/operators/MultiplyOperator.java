/*
 * Binary * in double arithmetic, and normalize turns whole products back into Integer. So 2.5 * 2
 * gives 5 and 1.5 * 1.5 gives 2.25f.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class MultiplyOperator extends BaseOperator {

    public MultiplyOperator(int precedence) {
        super(true, "*", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return normalize(MathUtils.toDouble((Number) previousValue) * MathUtils.toDouble((Number) nextValue));
    }
}
