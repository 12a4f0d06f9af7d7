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
public final class ConfigOptionsFactory implements Factory<Config> {
  private final Provider<Context> contextProvider;

  public ConfigOptionsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Config get() {
    return provide(contextProvider.get());
  }

  public static ConfigOptionsFactory create(Provider<Context> contextProvider) {
    return new ConfigOptionsFactory(contextProvider);
  }

  public static Config provide(Context context) {
    // A null from provideConfig throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideConfig(context));
  }
}
