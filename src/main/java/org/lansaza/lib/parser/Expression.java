/*
 * Splits the text at '$' signs, evaluates every odd-numbered part as a formula with the javaluator
 * engine, and copies the other parts unchanged. Literals resolve through one map that holds both
 * variables and constants. Operators and functions receive an ExpressionContext, and an error from
 * either ends only its own formula. Each instance owns an ExpressionContext tied to its own update
 * flags, feature flags and used-globals set; the module and no-argument evaluations reset that
 * context first. getUpdateFlags and its peers run an evaluation when nothing has run since the
 * text last changed.
 */
package org.lansaza.lib.parser;

import androidx.annotation.Nullable;

import com.fathzer.soft.javaluator.AbstractEvaluator;
import com.fathzer.soft.javaluator.BracketPair;
import com.fathzer.soft.javaluator.Function;
import com.fathzer.soft.javaluator.Operator;
import com.fathzer.soft.javaluator.Parameters;
import com.fathzer.soft.javaluator.d_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.parser.functions.DocumentedFunction;
import org.lansaza.lib.parser.functions.FunctionException;
import org.lansaza.lib.parser.operators.*;
import org.lansaza.lib.render.RenderModule;

/**
 * Evaluates text holding formulas between '$' signs: "a $2+3*4$ b" gives "a 14 b". Text outside
 * the signs is kept as it is, and a '$' that is never closed stays text. Each formula is computed
 * with the app's operators and the functions of the registry; a literal that names a variable or
 * a constant gives its value, any other literal is text. A formula that fails gives empty text
 * and its error is kept for getException.
 */
public class Expression extends AbstractEvaluator<Object> {

    /**
     * Shared by every instance; the static block fills it once, when the class loads.
     */
    private static final Parameters PARAMETERS = new Parameters();

    static {
        // From the loosest to the tightest binding
        PARAMETERS.add(new OrOperator(1));
        PARAMETERS.add(new AndOperator(2));
        PARAMETERS.add(new EqualsOperator(3));
        PARAMETERS.add(new GreaterThanOperator(3));
        PARAMETERS.add(new GreaterOrEqualOperator(3));
        PARAMETERS.add(new LessThanOperator(3));
        PARAMETERS.add(new LessOrEqualOperator(3));
        PARAMETERS.add(new AddOperator(4));
        PARAMETERS.add(new SubtractOperator(4));
        PARAMETERS.add(new MultiplyOperator(5));
        PARAMETERS.add(new DivideOperator(5));
        PARAMETERS.add(new ModuloOperator(5));
        // Equal numbers share a level, so all comparisons sit at 3. Negate at 6 lies under Power
        // at 7, so a power is applied before a negation written in front of it.
        PARAMETERS.add(new NegateOperator(6));
        PARAMETERS.add(new PowerOperator(7));
        // Registers every value of d_2.h(); tokenize checks names against the keys of the same
        // call.
        PARAMETERS.addFunctions(d_2.h().values());
        PARAMETERS.addExpressionBracket(BracketPair.PARENTHESES);
        PARAMETERS.addFunctionBracket(BracketPair.PARENTHESES);
        PARAMETERS.setFunctionArgumentSeparator(',');
    }

    private final UpdateFlags updateFlags = new UpdateFlags();
    private final FeatureFlags featureFlags = new FeatureFlags();
    private final Set<String> usedGlobals = new HashSet<>();
    private final ExpressionContext context;
    private final Map<String, Object> variables = new HashMap<>();
    private String source = "";
    /**
     * False after setExpression until some evaluation runs; getUpdateFlags reads it to decide
     * whether to evaluate.
     */
    private boolean evaluated = false;
    @Nullable
    private Exception exception;

    /**
     * Functions that ask the context for a BrokerManager need a non-null KContext here.
     */
    public Expression(@Nullable KContext kContext) {
        super(PARAMETERS);
        context = new ExpressionContext(kContext, updateFlags, featureFlags, usedGlobals);
    }

    public Expression(RenderModule module) {
        this(module.getKContext());
    }

    /**
     * Null becomes empty text. Clearing evaluated makes the next call to getUpdateFlags,
     * getFeatureFlags or getUsedGlobals run the text again.
     */
    public Expression setExpression(@Nullable CharSequence expression) {
        source = expression != null ? expression.toString() : "";
        evaluated = false;
        return this;
    }

    public void setFormula(String formula) {
        setExpression(formula);
    }

    /**
     * With a context, the formula is evaluated in it at once, so the flags it requests are there.
     */
    public void setFormula(String formula, @Nullable ExpressionContext expressionContext) {
        setExpression(formula);
        if (expressionContext != null) {
            evaluate(expressionContext);
        }
    }

    /**
     * getFormula, getExpression, getSource and getValue all return the raw text, with its '$'
     * signs.
     */
    public String getFormula() {
        return source;
    }

    public String getExpression() {
        return source;
    }

    public String getSource() {
        return source;
    }

    public String getValue() {
        return source;
    }

    public void setValue(String value) {
        setExpression(value);
    }

    /**
     * setVariable and addConstant write into one map, so a name set twice keeps the last value.
     * toValue matches whole literals exactly, case included.
     */
    public Expression setVariable(String name, Object value) {
        variables.put(name, value);
        return this;
    }

    public void addConstant(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * Options live in the instance's own context and survive reset, which clears only keys, flags,
     * features and globals; setOption(EDITOR_MODE, "true") turns on debug mode.
     */
    public void setOption(String key, String value) {
        context.setOption(key, value);
    }

    /**
     * Evaluates with this expression's own context, whose flags then tell what the text reads.
     */
    public synchronized String evaluate(@Nullable RenderModule module) {
        context.reset();
        return evaluate(context);
    }

    /**
     * evaluateDefault, both parse methods and getFormattedExpression all end here, so each clears
     * the own context's flags before running.
     */
    public String evaluate() {
        return evaluate((RenderModule) null);
    }

    public String evaluateDefault() {
        return evaluate();
    }

    public String parse(@Nullable RenderModule module) {
        return evaluate(module);
    }

    public String parse() {
        return evaluate();
    }

    public String getFormattedExpression() {
        return evaluate();
    }

    public String getCleanExpression() {
        return source.trim();
    }

    /**
     * Doesn't reset the given context, so flags from earlier runs in it add up. The split keeps
     * empty parts: "a $x b $y" gives ["a ", "x", " b ", "y"], and since "y" is the last odd part
     * it is written back as "$y", so the result is "a ", then x's value, then " b $y".
     */
    public synchronized String evaluate(ExpressionContext expressionContext) {
        exception = null;
        evaluated = true;
        StringBuilder result = new StringBuilder();
        String[] parts = source.split("\\$", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i % 2 == 0) {
                result.append(parts[i]);
            } else if (i == parts.length - 1) {
                result.append('$').append(parts[i]);
            } else {
                // Only RuntimeException is caught: the failing formula adds nothing, and the
                // formulas after it still run.
                try {
                    result.append(format(evaluate(parts[i], expressionContext)));
                } catch (RuntimeException e) {
                    exception = e;
                }
            }
        }
        return result.toString();
    }

    /**
     * The error of the last evaluation's last failing formula, null if none failed.
     */
    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * Evaluates only if nothing has run since the last setExpression. A run in another context
     * through setFormula also counts, and such a run leaves these flags untouched.
     */
    public UpdateFlags getUpdateFlags() {
        if (!evaluated) {
            evaluate();
        }
        return updateFlags;
    }

    public FeatureFlags getFeatureFlags() {
        getUpdateFlags();
        return featureFlags;
    }

    public Collection<String> getUsedGlobals() {
        getUpdateFlags();
        return usedGlobals;
    }

    public boolean usesGlobal(String id) {
        return getUsedGlobals().contains(id);
    }

    /**
     * The settings keys and preferences the formulas read: no function of the registry reads any.
     */
    public Collection<String> getUsedKeys() {
        return Collections.emptySet();
    }

    public Collection<String> getUsedPrefs() {
        return Collections.emptySet();
    }

    /**
     * Numbers print without a trailing ".0" or an exponent: 2.5f gives "2.5", -5.0 gives "-5",
     * 1e-5f gives "0.00001"; NaN and infinities print as Java does. Other values print as their
     * text, null as empty text.
     */
    public static String format(@Nullable Object value) {
        if (value == null) {
            return "";
        }
        // Integers and longs skip this branch and print through toString, so 5 gives "5".
        if (value instanceof Float || value instanceof Double) {
            double number = ((Number) value).doubleValue();
            // new BigDecimal throws NumberFormatException on "NaN" or "Infinity", so those values
            // keep their toString text.
            if (!Double.isNaN(number) && !Double.isInfinite(number)) {
                // A float goes through its own shortest text, so 0.1f gives 0.1 and not 0.100000001
                return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
            }
        }
        return value.toString();
    }

    /**
     * A word followed by a bracket that no function is named by is an unknown function.
     */
    @Override
    protected Iterator<String> tokenize(String expression) {
        // Tokens are collected so they can be checked in pairs before the evaluator sees any. A
        // throw here fails the whole formula, and evaluate then turns it into empty text.
        List<String> tokens = new ArrayList<>();
        super.tokenize(expression).forEachRemaining(tokens::add);
        for (int i = 1; i < tokens.size(); i++) {
            String name = tokens.get(i - 1);
            if ("(".equals(tokens.get(i)) && name.matches("\\w+") && !d_2.h().containsKey(name)) {
                throw new IllegalArgumentException("Unknown function: " + name);
            }
        }
        return tokens.iterator();
    }

    @Override
    protected Object toValue(String literal, Object evaluationContext) {
        // A literal that names no variable comes back as its own text, numbers included, so "3"
        // stays the string "3".
        return variables.containsKey(literal) ? variables.get(literal) : literal;
    }

    @Override
    protected Object evaluate(Operator operator, Iterator<Object> operands, Object evaluationContext) {
        return ((BaseOperator) operator).evaluate(operands, evaluationContext);
    }

    @Override
    protected Object evaluate(Function function, Iterator<Object> arguments, Object evaluationContext) {
        try {
            // A checked FunctionException becomes an IllegalArgumentException whose message starts
            // with the function's name, so the loop in evaluate catches it. A failed cast is a
            // RuntimeException and is caught as well.
            return ((DocumentedFunction) function).evaluate(arguments, (ExpressionContext) evaluationContext);
        } catch (FunctionException e) {
            throw new IllegalArgumentException(function.getName() + ": " + e.getMessage(), e);
        }
    }
}
