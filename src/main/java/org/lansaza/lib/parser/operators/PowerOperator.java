/*
 * Binary ^ via Math.pow with a normalized result: 2 ^ 10 gives 1024 and 2 ^ -1 gives 0.5f. Being
 * left-associative, 2 ^ 3 ^ 2 groups as (2 ^ 3) ^ 2, giving 64.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class PowerOperator extends BaseOperator {

    public PowerOperator(int precedence) {
        super(true, "^", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return normalize(Math.pow(MathUtils.toDouble((Number) previousValue), MathUtils.toDouble((Number) nextValue)));
    }
}
