package org.lansaza.feature.fitness;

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
public final class FitnessProviderFactory implements Factory<FitnessProvider> {
  private final Provider<Context> contextProvider;

  public FitnessProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FitnessProvider get() {
    return provide(contextProvider.get());
  }

  public static FitnessProviderFactory create(Provider<Context> contextProvider) {
    return new FitnessProviderFactory(contextProvider);
  }

  public static FitnessProvider provide(Context context) {
    // A null from provideFitnessProvider throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(FitnessModule.INSTANCE.provideFitnessProvider(context));
  }
}
