/*
 * Dagger factory for the Config binding: get() fetches the application Context from its provider
 * on every call and passes it to ConfigModule.provideConfig, and create() wraps a provider. No
 * instance is kept here; the scope metadata only records the module's @Singleton.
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
public final class ConfigModule_ProvideConfigFactory implements Factory<Config> {
  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideConfigFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Config get() {
    return provideConfig(contextProvider.get());
  }

  public static ConfigModule_ProvideConfigFactory create(Provider<Context> contextProvider) {
    return new ConfigModule_ProvideConfigFactory(contextProvider);
  }

  /**
   * Usable without a factory instance; ConfigModule.INSTANCE is the Kotlin object's single
   * instance.
   */
  public static Config provideConfig(Context context) {
    // A null from provideConfig throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideConfig(context));
  }
}
