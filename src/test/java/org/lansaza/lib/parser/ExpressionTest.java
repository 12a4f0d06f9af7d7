/*
 * Evaluates Expression texts in which formulas sit between dollar signs and the plain text around
 * them is kept. Most cases are built with no KContext and no module. The assertions pin operator
 * grouping, string handling, color edits, and how a failing formula leaves its error on the
 * Expression. A last case builds a render context from preset globals and reads back a SECRET
 * global.
 */
package org.lansaza.lib.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.render.GlobalsLayerModule;
import org.lansaza.lib.render.RenderModule;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {

    /**
     * The Expression is built with a null KContext, so these cases use only formulas that need no
     * context.
     */
    private static Expression expression(String text) {
        return new Expression((KContext) null).setExpression(text);
    }

    private static String evaluate(String text) {
        return expression(text).evaluate((RenderModule) null);
    }

    @Test
    public void computesTheFormulasInsideText() {
        assertEquals("a 14 b 2.5", evaluate("a $2+3*4$ b $10/4$"));
        // Traces: (2+3)*4 = 20, and 10-2-3 = 5 because it groups from the left. 2^3^2 = 64 means
        // (2^3)^2, not 2^9. -2^2 = -4, so the power binds before the minus. 1+2 = 9%6 compares 3
        // with 3 and gives 1.
        assertEquals("20 5 64 -4 1", evaluate("$(2+3)*4$ $10-2-3$ $2^3^2$ $-2^2$ $1+2 = 9%6$"));
        // Bare words are text: + joins abc and def into abcdef, and x with 3 into x3. The =
        // operator compares Abc with aBC ignoring case and gives 1, and a-b stays as written.
        assertEquals("abcdef x3 1 a-b", evaluate("$abc + def$ $x + 3$ $ Abc = aBC$ $a-b$"));
        // 3 > 2 & 2 >= 2 | 0 gives 1. 2 & 1 gives 0, so & does not treat every nonzero number as
        // true. 1 < 1 | 2 <= 1 gives 0.
        assertEquals("1 0 0", evaluate("$3 > 2 & 2 >= 2 | 0$ $2 & 1$ $1 < 1 | 2 <= 1$"));
        assertEquals("3", expression("$index+1$").setVariable("index", 2).evaluate());
    }

    @Test
    public void editsColors() {
        // Results are #AARRGGBB: invert of red keeps the alpha and gives #FF00FFFF, and comp of
        // #800000 gives #FF008080. Alpha 50 sets the alpha to 0x80, which is half of 0xFF rounded
        // up.
        assertEquals("#FF00FFFF #FF008080 #80FF0000",
                evaluate("$ce(#FF0000, invert)$ $ce(#800000, comp)$ $ce(#FF0000, alpha, 50)$"));
    }

    @Test
    public void keepsTheErrorOfAFailingFormula() {
        Expression expression = expression("a $foo(1)$ b");
        // The failing formula becomes empty text, leaving both spaces around it, and its error
        // stays readable afterwards.
        assertEquals("a  b", expression.evaluate((RenderModule) null));
        assertTrue(expression.getException().getMessage().contains("foo"));
        expression.setExpression("$2+$").evaluate();
        assertNotNull(expression.getException());
        expression.setExpression("$ce(#FF0000)$").evaluate();
        assertNotNull(expression.getException());
        // Each failing evaluation sets the error again, including a formula cut short and ce with
        // a single argument; the next evaluation that succeeds clears it.
        expression.setExpression("$1+1$").evaluate();
        assertNull(expression.getException());
    }

    /**
     * Builds a render context from a version 13 preset whose root holds only the given
     * globals_list entries.
     */
    private static GlobalsLayerModule presetRoot(String globals) {
        return (GlobalsLayerModule) new RenderContextImpl.RenderContextBuilder(ApplicationProvider.getApplicationContext())
                .withConfigurationContext(false)
                .withPresetJson("{\"preset_info\": {\"version\": 13}, \"preset_root\": {\"internal_type\":"
                        + " \"RootLayerModule\", \"globals_list\": {" + globals + "}}}")
                .build()
                .getModule(null);
    }

    @Test
    public void aSecretGlobalSetWithoutAValueReadsBack() {
        GlobalsLayerModule root = presetRoot("\"pw\": {\"type\": \"SECRET\", \"title\": \"Pw\"}");

        root.setGlobalValue("pw", "abc");

        assertEquals("abc", root.getGlobalString("pw"));
    }
}
