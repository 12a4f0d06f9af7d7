package org.lansaza.lib.services;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.w_2;

import gc.c_2;

import org.lansaza.feature.fitness.FitnessProvider;

/**
 * Sets the fitness provider field on FitnessService.
 */
@w_2
@dagger.internal.e_2
public final class FitnessServiceMembersInjector implements MembersInjector<FitnessService> {
  private final c_2<FitnessProvider> fitnessClientProvider;

  public FitnessServiceMembersInjector(c_2<FitnessProvider> fitnessClientProvider) {
    this.fitnessClientProvider = fitnessClientProvider;
  }

  public static MembersInjector<FitnessService> create(c_2<FitnessProvider> fitnessClientProvider) {
    return new FitnessServiceMembersInjector(fitnessClientProvider);
  }

  @Override
  public void injectMembers(FitnessService instance) {
    // Calls get() on the provider each time members are injected, not once at construction.
    injectFitnessClient(instance, fitnessClientProvider.get());
  }

  @InjectedFieldSignature("org.lansaza.lib.services.FitnessService.fitnessClient")
  public static void injectFitnessClient(FitnessService instance, FitnessProvider fitnessClient) {
    instance.fitnessClient = fitnessClient;
  }
}
