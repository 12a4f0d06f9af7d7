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
public final class ConfigDescriptorFactory implements Factory<LicenseConfig> {
  private final Provider<Context> contextProvider;

  public ConfigDescriptorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LicenseConfig get() {
    return provide(contextProvider.get());
  }

  public static ConfigDescriptorFactory create(Provider<Context> contextProvider) {
    return new ConfigDescriptorFactory(contextProvider);
  }

  public static LicenseConfig provide(Context context) {
    // A null from the module method throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(ConfigModule.INSTANCE.provideLicenseConfig(context));
  }
}
