/*
 * Dagger factory for WatchConfig: create() stores the Context provider, and every get() fetches
 * the application Context and runs ConfigModule.provideWatchConfig through the null check below.
 * Nothing is cached in the factory, so each get() reaches the module method.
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
public final class ConfigModule_ProvideWatchConfigFactory implements Factory<WatchConfig> {
  private final Provider<Context> contextProvider;

  public ConfigModule_ProvideWatchConfigFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WatchConfig get() {
    // Each get() makes a fresh module call; reuse of a single instance relies on the @Singleton
    // scope recorded above.
    return provideWatchConfig(contextProvider.get());
  }

  public static ConfigModule_ProvideWatchConfigFactory create(Provider<Context> contextProvider) {
    return new ConfigModule_ProvideWatchConfigFactory(contextProvider);
  }

  public static WatchConfig provideWatchConfig(Context context) {
    // A null from provideWatchConfig throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideWatchConfig(context));
  }
}
