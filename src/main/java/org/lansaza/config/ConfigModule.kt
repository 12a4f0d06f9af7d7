/*
 * Hilt module in the singleton component that hands out Config, LicenseConfig and WatchConfig,
 * each taken from its class's get with the application context; @Singleton lets the component keep
 * one result per binding.
 */
package org.lansaza.config

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hands the config stores to the dependency graph.
 */
@Module
@InstallIn(SingletonComponent::class)
object ConfigModule {

    @Provides
    @Singleton
    fun provideConfig(@ApplicationContext context: Context): Config = Config.get(context)

    @Provides
    @Singleton
    fun provideLicenseConfig(@ApplicationContext context: Context): LicenseConfig = LicenseConfig.get(context)

    @Provides
    @Singleton
    fun provideWatchConfig(@ApplicationContext context: Context): WatchConfig = WatchConfig.get(context)
}
