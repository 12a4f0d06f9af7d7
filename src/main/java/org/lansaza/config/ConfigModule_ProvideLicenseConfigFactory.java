/*
 * Dagger factory behind the LicenseConfig binding. Each get() asks contextProvider for the
 * application Context and delegates to ConfigModule.provideLicenseConfig, so this class holds
 * nothing but that provider; keeping one instance is left to the component, as the scope metadata
 * notes.
 */
package org.lansaza.config;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class ConfigModule_ProvideLicenseConfigFactory implements Factory<LicenseConfig> {
  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideLicenseConfigFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LicenseConfig get() {
    return provideLicenseConfig(contextProvider.get());
  }

  public static ConfigModule_ProvideLicenseConfigFactory create(Provider<Context> contextProvider) {
    return new ConfigModule_ProvideLicenseConfigFactory(contextProvider);
  }

  /**
   * The static form runs the module method directly, so callers without a factory get the same
   * null check.
   */
  public static LicenseConfig provideLicenseConfig(Context context) {
    // A null from the module method throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideLicenseConfig(context));
  }
}
