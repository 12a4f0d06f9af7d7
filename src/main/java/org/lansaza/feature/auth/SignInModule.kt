/*
 * Supplies one GoogleSignInProvider per activity, built with the app-wide AuthBackend.
 */
package org.lansaza.feature.auth

import android.app.Activity
import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.components.ActivityComponent
import dagger.hilt.android.qualifiers.ActivityContext
import dagger.hilt.android.scopes.ActivityScoped

/**
 * DI module to provide the declared [SignInProvider] dependency
 */
@Module
@InstallIn(ActivityComponent::class)
object SignInModule {

    @Provides
    @ActivityScoped
    fun provideSignInProvider(
        @ActivityContext context: Context,
        authBackend: AuthBackend
    ): SignInProvider {
        // The activity context is cast to Activity because the provider needs one to build its
        // Google sign-in client.
        return GoogleSignInProvider(authBackend, context as Activity)
    }

}
