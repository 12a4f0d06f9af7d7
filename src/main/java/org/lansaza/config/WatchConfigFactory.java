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
public final class WatchConfigFactory implements Factory<WatchConfig> {
  private final Provider<Context> contextProvider;

  public WatchConfigFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WatchConfig get() {
    return provide(contextProvider.get());
  }

  public static WatchConfigFactory create(Provider<Context> contextProvider) {
    return new WatchConfigFactory(contextProvider);
  }

  public static WatchConfig provide(Context context) {
    // A null from provideWatchConfig throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideWatchConfig(context));
  }
}
