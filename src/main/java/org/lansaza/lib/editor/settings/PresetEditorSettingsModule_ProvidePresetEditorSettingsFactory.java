/*
 * Dagger factory that supplies the editor's preset settings by passing the context provider's
 * value to the module's providePresetEditorSettings. The constructor and create() only store the
 * provider, so no context is read until get() runs. Every get() calls into the module again
 * through the static helper, which direct callers can also use.
 */
package org.lansaza.lib.editor.settings;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;
import org.lansaza.lib.editor.PresetEditorSettings;

/**
 * Scope metadata marks the binding as a singleton, but this factory calls the module again on
 * every get().
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({"dagger.hilt.android.qualifiers.ApplicationContext"})
@DaggerGenerated
public final class PresetEditorSettingsModule_ProvidePresetEditorSettingsFactory implements Factory<PresetEditorSettings> {
  // Qualified by the application context, as the qualifier metadata records; it is read once per
  // get() call.
  private final Provider<Context> contextProvider;

  public PresetEditorSettingsModule_ProvidePresetEditorSettingsFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public PresetEditorSettings get() {
    // Reads the context from the provider on each call and delegates to the static method.
    return providePresetEditorSettings(contextProvider.get());
  }

  public static PresetEditorSettingsModule_ProvidePresetEditorSettingsFactory create(
      Provider<Context> contextProvider) {
    return new PresetEditorSettingsModule_ProvidePresetEditorSettingsFactory(contextProvider);
  }

  // Static so that generated code can build the value without a factory instance; a null from the
  // module throws inside checkNotNullFromProvides instead of reaching the caller.
  public static PresetEditorSettings providePresetEditorSettings(Context context) {
    // Builds the settings through the module's shared INSTANCE and passes the result through
    // Preconditions before returning it.
    return Preconditions.checkNotNullFromProvides(PresetEditorSettingsModule.INSTANCE.providePresetEditorSettings(context));
  }
}
