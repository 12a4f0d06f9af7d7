/*
 * Serves the AuthBackend that AuthBackendModule.INSTANCE provides, as a Dagger Factory. Both get
 * and the static provideAuthUser ask the module again on every call, and a null from the module
 * throws instead of being handed on.
 */
package org.lansaza.feature.auth;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

/**
 * The factory Dagger looks for beside AuthBackendModule, which kotlinc compiles without it.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class AuthBackendModule_ProvideAuthUserFactory implements Factory<AuthBackend> {
  /**
   * The factory holds no state, so create always returns this one shared instance.
   */
  private static final AuthBackendModule_ProvideAuthUserFactory INSTANCE = new AuthBackendModule_ProvideAuthUserFactory();

  @Override
  public AuthBackend get() {
    return provideAuthUser();
  }

  public static AuthBackendModule_ProvideAuthUserFactory create() {
    return INSTANCE;
  }

  public static AuthBackend provideAuthUser() {
    return Preconditions.checkNotNullFromProvides(AuthBackendModule.INSTANCE.provideAuthUser());
  }
}
