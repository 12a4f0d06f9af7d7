/*
 * Registers PresetImportViewModel with Hilt's view-model lookup. The abstract nested module binds
 * an injected instance into the map marked HiltViewModelMap. The other nested module contributes
 * this class's entry to the set marked HiltViewModelMap.KeySet by returning true. All three
 * classes have private constructors, so none can be created from outside.
 */
package org.lansaza.lib.loader.presetimport.ui;

import androidx.lifecycle.ViewModel;

import dagger.hilt.InstallIn;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;

@jb.a_2(topLevelClass = PresetImportViewModel.class)
public final class PresetImportModule {

  private PresetImportModule() {
  }

  @za.h_2
  @InstallIn(bb.f_2.class)
  public abstract static class ImportViewModelBindingModule {
    private ImportViewModelBindingModule() {
    }

    @yb.f_2(PresetImportViewModel.class)
    @HiltViewModelMap
    @za.a_2
    @yb.d_2
    public abstract ViewModel bindViewModel(PresetImportViewModel vm);
  }

  @za.h_2
  @InstallIn(bb.b_2.class)
  public static final class ImportViewModelFlagModule {
    private ImportViewModelFlagModule() {
    }

    @yb.f_2(PresetImportViewModel.class)
    @HiltViewModelMap.KeySet
    @za.i_2
    @yb.d_2
    public static boolean provideFlag() {
      return true;
    }
  }
}
