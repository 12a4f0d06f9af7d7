/*
 * Robolectric tests that inflate the preset pack card layout, bind a pack to it through
 * PresetPackCardHolder and check what the card then shows. The image test waits for the pack's
 * drawable by idling the main looper in a bounded loop, while the title test reads the title view
 * right after binding.
 */
package org.lansaza.lib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.loader.data.APKPresetPack;
import org.lansaza.lib.loader.data.License;
import org.lansaza.lib.loader.data.SDFolderPresetPack;
import org.lansaza.lib.loader.model.PresetPackCardHolder;
import org.lansaza.lib.loader.widget.LoaderCard;
import org.lansaza.lockscreen.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackCardImageTest {

    /** A pack card shows the pack's image, which Glide reads from its res:// uri through EngineGlideModule. */
    @Test
    public void aPackCardsResImageLoadsThroughTheRegisteredModule() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The card is inflated from the application wrapped in a Material Components theme, and
        // with a null parent and attach false it stays detached from any window.
        LoaderCard card = (LoaderCard) LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_MaterialComponents))
                .inflate(R.layout.k_loader_card_preset_pack, null, false);
        // The pack points at the test app's own package, and R.drawable.ic_logo is the image the
        // card is expected to end up showing.
        APKPresetPack pack = new APKPresetPack(app, app.getPackageName(), app.getPackageName() + ".presets", "presets", null,
                new License(false, false, null, false), R.drawable.ic_logo);

        // The pick callback ignores the pack it is given and returns Unit.INSTANCE because it
        // stands in for a Kotlin function returning Unit.
        new PresetPackCardHolder(card).bind(pack, false, picked -> Unit.INSTANCE);
        ImageView image = card.findViewById(R.id.card_pack_image);
        // At most 300 rounds of idling plus a 10 ms sleep, so roughly three seconds before giving
        // up, and the loop stops as soon as a drawable appears.
        for (int i = 0; i < 300 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // If the loop ran out, the drawable is still null, instanceof is false, and the test fails
        // here.
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    /** A pack card's title is the pack's title, whoever published it. */
    @Test
    public void aPackCardShowsThePacksTitle() {
        Application app = RuntimeEnvironment.getApplication();
        LoaderCard card = (LoaderCard) LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_MaterialComponents))
                .inflate(R.layout.k_loader_card_preset_pack, null, false);
        // A folder pack rooted at the app's files directory whose title is "Clocks".
        SDFolderPresetPack pack = new SDFolderPresetPack(app.getFilesDir(), "Clocks", null, new License(false, false, null, false));

        new PresetPackCardHolder(card).bind(pack, true, picked -> Unit.INSTANCE);
        assertEquals("Clocks", ((TextView) card.findViewById(R.id.card_pack_title)).getText().toString());
    }
}
