/*
 * Installs a shadow Visualizer with a fixed capture size range and maximum rate, then opens the
 * editor and gives a new text a VISUALIZER animation. With the preview's visualizer checkbox on
 * but no audio permissions, no Visualizer is created and the text stays at x = 0. After the
 * permissions are granted and the box is toggled again, the test pushes FFT captures at two levels
 * and reads where the root draws the text's left edge. A louder capture moves it further. After
 * the box is turned off, a new capture leaves the position unchanged.
 */
package org.lansaza.lib.editor.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.RectF;
import android.media.audiofx.Visualizer;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.EditorActivity;
import org.lansaza.lib.editor.EditorModules;
import org.lansaza.lib.render.AnimationModule;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.render.TextModule;
import org.lansaza.lib.visualizer.AndroidVisualizer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The editor's preview plays a text's VISUALIZER animation from the audio captures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VisualizerPreviewTest.ShadowAudioVisualizer.class)
public class VisualizerPreviewTest {

    /** Robolectric's visualizer, with the capture sizes and rate that its native side would give. */
    @Implements(Visualizer.class)
    public static class ShadowAudioVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }
    }

    private final Application context = ApplicationProvider.getApplicationContext();

    @Test
    public void visualizerAnimationMovesWithTheCapturedLoudness() throws Exception {
        EditorActivity activity = Robolectric.buildActivity(EditorActivity.class,
                KAppUtils.createEditorIntent(context, new KContext.RenderState())).setup().get();
        EditorModules editor = EditorModules.getInstance(activity);
        // Waits up to 100 rounds of 20 ms for the editor's preset to load, because getModule(null)
        // below needs it.
        for (int i = 0; i < 100 && editor.getPreset() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        RootLayerModule root = (RootLayerModule) editor.getModule(null);
        TextModule text = new TextModule(editor, root, null);
        root.addModule(text);
        // The animation JSON sets only its type, so every other animation setting keeps its
        // AnimationModule default.
        JsonObject animation = new JsonObject();
        animation.addProperty("type", "VISUALIZER");
        text.addAnimation(new AnimationModule(editor, animation));
        // The checkbox is found by its tag inside the preview options view.
        CheckBox toggle = activity.findViewById(R.id.preview_options).findViewWithTag("toggle_visualizer");

        // Without the audio permissions the setting captures nothing and the text stays put
        toggle.setChecked(true);
        // capture() reads the static Visualizer field, and null there means no capture was
        // started.
        assertNull(capture());
        // A delta of 0 requires the left edge to be exactly 0, with no animation offset.
        assertEquals(0f, drawnLeft(root, text), 0f);

        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        // Granting the permissions alone starts nothing. The box is switched off and on so that
        // the setting is applied again with the permissions in place.
        toggle.setChecked(false);
        toggle.setChecked(true);
        ShadowVisualizer visualizer = shadowOf(capture());
        feed(visualizer, 16);
        // The same text is read after each capture: a quiet level of 16 must move it right, and a
        // level of 64 must move it further.
        float quiet = drawnLeft(root, text);
        feed(visualizer, 64);
        float loud = drawnLeft(root, text);
        assertTrue(quiet > 0f);
        assertTrue(loud > quiet);

        // Turned off, the preview hears no more captures
        toggle.setChecked(false);
        // With the box off, this capture must not change the drawn position, compared exactly
        // against the last loud reading.
        feed(visualizer, 16);
        assertEquals(loud, drawnLeft(root, text), 0f);
    }

    /** One FFT capture whose every bin has the given real and imaginary parts. */
    private static void feed(ShadowVisualizer visualizer, int level) {
        // A new source is installed on each call, so every feed produces one capture at its own
        // level.
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getFft(byte[] fft) {
                // Fills every byte of the FFT buffer with the level; 16 and 64 both fit in a
                // signed byte unchanged.
                Arrays.fill(fft, (byte) level);
                return Visualizer.SUCCESS;
            }
        });
        // Delivers the capture to the registered listener, then drains the main looper so the
        // preview applies it.
        visualizer.triggerDataCapture();
        ShadowLooper.idleMainLooper();
    }

    /** Where the root draws the text's left edge, with its animations. */
    private static float drawnLeft(RootLayerModule root, TextModule text) {
        // The unit rect is passed in and read back after isViewHit. The reading therefore depends
        // on that call writing the text view's drawn bounds into it.
        RectF bounds = new RectF(0, 0, 1, 1);
        root.getRootLayerView().isViewHit(text.getView(), bounds);
        return bounds.left;
    }

    private static Visualizer capture() throws Exception {
        // Reads AndroidVisualizer's private field "visualizer" by reflection. get(null) works
        // because the field is static, and renaming the field makes getDeclaredField throw.
        Field field = AndroidVisualizer.class.getDeclaredField("visualizer");
        field.setAccessible(true);
        return (Visualizer) field.get(null);
    }
}
