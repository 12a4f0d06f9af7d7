package org.lansaza.lockscreen;

/**
 * SingletonComponent extends this interface, so its method is available from the root component.
 */
@jb.a_2(
    topLevelClass = LockApp.class
)
@dagger.hilt.e_2(kb.a_2.class)
@lb.e_2
public interface LockAppInjector {
    void injectLockApp(LockApp lockApp);
}
