/*
 * Binds AuthBackend to one FirebaseAuthBackend, which the singleton scope makes shared across the
 * whole app.
 */
package org.lansaza.feature.auth

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * DI module to provide the declared [AuthBackend] dependency
 */
@Module
@InstallIn(SingletonComponent::class)
object AuthBackendModule {

    @Singleton
    @Provides
    fun provideAuthUser(): AuthBackend {
        return FirebaseAuthBackend()
    }

}
