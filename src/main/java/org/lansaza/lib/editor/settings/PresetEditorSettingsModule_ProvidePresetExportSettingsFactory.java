package org.lansaza.lib.editor.settings;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import gc.c_2;

/**
 * Scope metadata marks the binding as a singleton, but this factory calls the module again on
 * every get().
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({"dagger.hilt.android.qualifiers.ApplicationContext"})
@DaggerGenerated
public final class PresetEditorSettingsModule_ProvidePresetExportSettingsFactory implements Factory<PresetEditorSettings> {
  private final c_2<Context> contextProvider;

  public PresetEditorSettingsModule_ProvidePresetExportSettingsFactory(c_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PresetEditorSettings get() {
    // Reads the context from the provider on each call and delegates to the static method.
    return provideExportSettings(contextProvider.get());
  }

  public static PresetEditorSettingsModule_ProvidePresetExportSettingsFactory create(
      c_2<Context> contextProvider) {
    return new PresetEditorSettingsModule_ProvidePresetExportSettingsFactory(contextProvider);
  }

  public static PresetEditorSettings provideExportSettings(Context context) {
    // Builds the settings through the module's shared INSTANCE and passes the result through
    // Preconditions before returning it.
    return Preconditions.f(PresetEditorSettingsModule.INSTANCE.providePresetEditorSettings(context));
  }
}
