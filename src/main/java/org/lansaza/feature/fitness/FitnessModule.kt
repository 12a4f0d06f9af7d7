/*
 * Provides one app-wide FitnessProvider, built as an EmptyFitnessProvider from the application
 * context, so every injection gets a provider whose execute returns null.
 */
package org.lansaza.feature.fitness

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * DI module to provide the declared [FitnessProvider] dependency
 */
@Module
@InstallIn(SingletonComponent::class)
object FitnessModule {

    @Singleton
    @Provides
    fun provideFitnessProvider(
        @ApplicationContext context: Context
    ): FitnessProvider {
        return EmptyFitnessProvider(
            context
        )
    }

}
