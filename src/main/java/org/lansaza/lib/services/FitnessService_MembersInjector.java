/*
 * Writes a FitnessProvider taken from a javax.inject Provider into FitnessService's fitnessClient
 * field. The static injectFitnessClient lets callers set the field with an instance they already
 * hold.
 */
package org.lansaza.lib.services;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.DaggerGenerated;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

import org.lansaza.feature.fitness.FitnessProvider;

/**
 * Sets the fitness provider field on FitnessService.
 */
@QualifierMetadata
@DaggerGenerated
public final class FitnessService_MembersInjector implements MembersInjector<FitnessService> {
  /**
   * This is a Provider rather than an instance, so each injection may get a different object,
   * depending on the binding's scope.
   */
  private final Provider<FitnessProvider> fitnessClientProvider;

  public FitnessService_MembersInjector(Provider<FitnessProvider> fitnessClientProvider) {
    this.fitnessClientProvider = fitnessClientProvider;
  }

  public static MembersInjector<FitnessService> create(Provider<FitnessProvider> fitnessClientProvider) {
    return new FitnessService_MembersInjector(fitnessClientProvider);
  }

  @Override
  public void injectMembers(FitnessService instance) {
    // Calls get() on the provider each time members are injected, not once at construction.
    injectFitnessClient(instance, fitnessClientProvider.get());
  }

  @InjectedFieldSignature("org.lansaza.lib.services.FitnessService.fitnessClient")
  public static void injectFitnessClient(FitnessService instance, FitnessProvider fitnessClient) {
    // This writes the field directly, which needs fitnessClient to be a public lateinit property
    // rather than a private one.
    instance.fitnessClient = fitnessClient;
  }
}
