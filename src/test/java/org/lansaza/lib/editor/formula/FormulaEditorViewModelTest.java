/*
 * Builds a render context from an inline preset that holds a single text module. It hands the view
 * model a new expression for that module, then polls until the view model publishes a result, and
 * checks both the evaluated preview and the source text echoed back. The result is not read right
 * after updateExpression: the loop below sleeps and drains the main looper until getResult() holds
 * a value.
 */
package org.lansaza.lib.editor.formula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KContext;
import org.lansaza.lib.RenderContextImpl;
import org.lansaza.lib.editor.formula.data.FormulaResult;
import org.lansaza.lib.editor.formula.viewmodel.FormulaEditorViewModel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FormulaEditorViewModelTest {

    /**
     * The stored expression "$2+2$" differs from the one typed in the test, so a preview of "a 5"
     * can only come from the typed text and not from the preset's own value.
     */
    private static final String PRESET = "{\"preset_info\": {\"version\": 13, \"title\": \"Formula\"},"
            + " \"preset_root\": {\"internal_type\": \"RootLayerModule\", \"internal_modules\": ["
            + "{\"internal_type\": \"TextModule\", \"internal_id\": \"text\", \"text_expression\": \"$2+2$\"}]}}";

    /**
     * Text typed in the formula editor of a preset's module is evaluated as the app does: the
     * preview of "a $2+3$" is "a 5",.
     */
    @Test
    public void typedFormulaShowsItsValue() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        KContext.RenderState state = new KContext.RenderState();
        state.setSize(400, 400);
        // The preset JSON is the only content the context renders, and getModule("text") below
        // finds the module by its internal_id.
        KContext kContext = new RenderContextImpl.RenderContextBuilder(context)
                .withConfigurationContext(false)
                .withPresetJson(PRESET)
                .withRenderInfo(state)
                .build();
        FormulaEditorViewModel viewModel = new FormulaEditorViewModel();

        viewModel.updateExpression(kContext.getModule("text"), "a $2+3$", 4);
        FormulaResult result = null;
        // Polls at most 50 times at 20 ms, about one second, and stops at the first non-null
        // value; if nothing arrives, assertNotNull below fails.
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(20);
            // Runs the tasks posted to the main looper, so a result delivered through it becomes
            // visible to getValue().
            ShadowLooper.idleMainLooper();
            result = viewModel.getResult().getValue();
        }

        assertNotNull(result);
        assertEquals("a 5", result.getPreview().toString());
        assertEquals("a $2+3$", result.getExpression().toString());
    }
}
