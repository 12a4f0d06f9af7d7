/*
 * Hilt entry point installed in the service component, whose inject method fills the injected
 * members of a FitnessService instance.
 */
package org.lansaza.lib.services;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(
    topLevelClass = FitnessService.class
)
@GeneratedEntryPoint
@InstallIn(ServiceComponent.class)
public interface FitnessServiceGeneratedInjector {
  void inject(FitnessService fitnessService);
}
