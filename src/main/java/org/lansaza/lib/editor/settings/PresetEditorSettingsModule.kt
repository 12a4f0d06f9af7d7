/*
 * A Hilt module that supplies one app-wide PresetEditorSettings, built from the application
 * context through its getInstance factory.
 */
package org.lansaza.lib.editor.settings

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.lansaza.lib.editor.PresetEditorSettings

@Module
@InstallIn(SingletonComponent::class)
object PresetEditorSettingsModule {

    @Provides
    @Singleton
    fun providePresetEditorSettings(@ApplicationContext context: Context): PresetEditorSettings {
        return PresetEditorSettings.getInstance(context)
    }
}
