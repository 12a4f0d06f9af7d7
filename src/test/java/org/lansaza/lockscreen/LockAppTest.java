/*
 * Checks that the application Robolectric starts from the manifest is a LockApp and that its Hilt
 * injection ran in onCreate. It reads the private injected flag of the Hilt_LockApp base class
 * through reflection.
 */
package org.lansaza.lockscreen;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockAppTest {

    @Test
    public void startsFromTheManifestAndInjectsItself() throws Exception {
        LockApp app = (LockApp) RuntimeEnvironment.getApplication();
        Field injected = Hilt_LockApp.class.getDeclaredField("injected");
        injected.setAccessible(true);
        assertTrue("injectLockApp ran in onCreate", injected.getBoolean(app));
        // Two calls must return the very same object, which must be a
        // LockscreenComponents.SingletonComponent.
        Object component = app.generatedComponent();
        assertTrue(component instanceof LockscreenComponents.SingletonComponent);
        assertSame(component, app.generatedComponent());
    }
}
