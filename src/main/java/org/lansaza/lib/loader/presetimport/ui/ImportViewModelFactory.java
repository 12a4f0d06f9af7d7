/*
 * Builds PresetImportViewModel instances for Dagger. The constructor, or create, stores three held
 * objects. Each get() call asks each of them for its current Application, LicenseConfig and Config
 * through get(), then passes those to newInstance. newInstance calls the view model's constructor,
 * so every get() yields a new view model. newInstance can also be called directly with objects
 * already in hand.
 */
package org.lansaza.lib.loader.presetimport.ui;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.e_2;
import dagger.internal.w_2;
import dagger.internal.x_2;

import gc.c_2;

import org.lansaza.config.Config;
import org.lansaza.config.LicenseConfig;

@x_2
@e_2
@w_2
public final class ImportViewModelFactory implements Factory<PresetImportViewModel> {
  private final c_2<Application> applicationProvider;

  private final c_2<LicenseConfig> configProvider;

  private final c_2<Config> storeProvider;

  public ImportViewModelFactory(c_2<Application> applicationProvider,
      c_2<LicenseConfig> configProvider, c_2<Config> storeProvider) {
    this.applicationProvider = applicationProvider;
    this.configProvider = configProvider;
    this.storeProvider = storeProvider;
  }

  @Override
  public PresetImportViewModel get() {
    return newInstance(applicationProvider.get(), configProvider.get(), storeProvider.get());
  }

  public static ImportViewModelFactory create(c_2<Application> applicationProvider,
      c_2<LicenseConfig> configProvider, c_2<Config> storeProvider) {
    return new ImportViewModelFactory(applicationProvider, configProvider, storeProvider);
  }

  public static PresetImportViewModel newInstance(Application application, LicenseConfig config,
      Config store) {
    return new PresetImportViewModel(application, config, store);
  }
}
