package org.lansaza.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.options.PreviewBGStyle;
import org.lansaza.lib.options.Theme;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void labelComesFromTheOptionString() {
        Context context = RuntimeEnvironment.getApplication();
        // option_<enum>_<constant>, both lower case
        assertEquals("Dark", Theme.DARK.label(context));
        assertEquals("System background", PreviewBGStyle.SYSTEM_BACKGROUND.label(context));
    }
}
