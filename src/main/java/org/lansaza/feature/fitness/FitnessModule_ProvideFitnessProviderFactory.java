/*
 * Supplies the FitnessProvider that FitnessModule.INSTANCE builds from the application context.
 * get resolves the context on each call and goes through the static provideFitnessProvider. That
 * static method is also the path for callers that already hold a Context.
 */
package org.lansaza.feature.fitness;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.inject.Provider;

/**
 * The Singleton scope and ApplicationContext qualifier are only recorded here; the factory itself
 * keeps no provider it has made.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class FitnessModule_ProvideFitnessProviderFactory implements Factory<FitnessProvider> {
  private final Provider<Context> contextProvider;

  public FitnessModule_ProvideFitnessProviderFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public FitnessProvider get() {
    return provideFitnessProvider(contextProvider.get());
  }

  /**
   * Makes a new factory on each call, around the given context provider.
   */
  public static FitnessModule_ProvideFitnessProviderFactory create(Provider<Context> contextProvider) {
    return new FitnessModule_ProvideFitnessProviderFactory(contextProvider);
  }

  public static FitnessProvider provideFitnessProvider(Context context) {
    // A null from provideFitnessProvider throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(FitnessModule.INSTANCE.provideFitnessProvider(context));
  }
}
