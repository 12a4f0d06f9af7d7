/*
 * Hilt entry point in the singleton component whose single method performs member injection into a
 * LockApp; LockscreenComponents.SingletonComponent implements it.
 */
package org.lansaza.lockscreen;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = LockApp.class
)
@InstallIn(SingletonComponent.class)
@GeneratedEntryPoint
public interface LockAppInjector {
    void injectLockApp(LockApp lockApp);
}
