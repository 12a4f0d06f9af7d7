/*
 * Builds the application-wide Dagger component through an ApplicationComponentManager and injects
 * the LockApp subclass with it. Injection runs once, in onCreate, before the parent class's
 * onCreate runs. The manager asks the supplier for the component when it is first requested.
 */
package org.lansaza.lockscreen;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

import org.lansaza.lib.KApp;

public abstract class Hilt_LockApp extends KApp implements GeneratedComponentManagerHolder {
    /**
     * The supplier gives the component the application itself as its context module, so every
     * binding that needs a Context gets the application context.
     */
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
        public Object get() {
            return DaggerLockscreenComponents_SingletonComponent.builder()
                    .applicationContextModule(new ApplicationContextModule(Hilt_LockApp.this))
                    .build();
        }
    });
    private boolean injected = false;

    public final Object generatedComponent() {
        return this.componentManager().generatedComponent();
    }

    public final ApplicationComponentManager componentManager() {
        return this.componentManager;
    }

    /**
     * The injected flag makes repeated calls no-ops, so members are injected only on the first
     * call.
     */
    protected void inject() {
        if (!this.injected) {
            this.injected = true;
            ((LockAppInjector) this.generatedComponent()).injectLockApp(
                UnsafeCasts.<LockApp>unsafeCast(this));
        }
    }

    @CallSuper
    public void onCreate() {
        // Injection must come before super.onCreate so the parent's startup code already sees
        // injected members.
        this.inject();
        super.onCreate();
    }
}
