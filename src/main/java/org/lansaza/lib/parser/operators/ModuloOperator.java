/*
 * Binary % using Java's double remainder, whose sign follows the dividend. So 7.5 % 2 gives 1.5f,
 * -7 % 3 gives -1, and x % 0 gives a Float NaN.
 */
package org.lansaza.lib.parser.operators;

import org.lansaza.lib.utils.MathUtils;

public class ModuloOperator extends BaseOperator {

    public ModuloOperator(int precedence) {
        super(true, "%", 2, com.fathzer.soft.javaluator.Operator.Associativity.LEFT, precedence);
    }

    @Override
    protected Object compute(Object previousValue, Object nextValue, Object parameters) {
        return normalize(MathUtils.toDouble((Number) previousValue) % MathUtils.toDouble((Number) nextValue));
    }
}
