/*
 * Checks option enums: labels come from string resources, and the environment type, which
 * KAppUtils.init takes from the package, decides which TouchAction constants EnumOptionUtils lists
 * by name.
 */
package org.lansaza.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.options.PreviewBGStyle;
import org.lansaza.lib.options.Theme;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    @Test
    public void labelComesFromTheOptionString() {
        Context context = RuntimeEnvironment.getApplication();
        // option_<enum>_<constant>, both lower case
        assertEquals("Dark", Theme.DARK.label(context));
        assertEquals("System background", PreviewBGStyle.SYSTEM_BACKGROUND.label(context));
    }

    @Test
    public void theEnvironmentComesFromThePackageAndHidesOtherEnvironmentsOptions() {
        // init runs first, so the environment type is set before it is read.
        KAppUtils.init(RuntimeEnvironment.getApplication());
        // org.lansaza.lockscreen
        assertEquals(KEnvType.LOCKSCREEN, KAppUtils.getEnvType());
        // getNames takes the enum's class name and returns the names of the constants listed for
        // the current environment.
        List<String> actions = Arrays.asList(EnumOptionUtils.getNames(TouchAction.class.getName()));
        // A constant with no environment restriction shown here is listed in the lock screen
        // build.
        assertTrue(actions.contains(TouchAction.CHANGE_VOLUME.name()));
        // @Env(WATCHFACE)
        assertFalse(actions.contains(TouchAction.OPEN_COMPLICATION.name()));
    }
}
