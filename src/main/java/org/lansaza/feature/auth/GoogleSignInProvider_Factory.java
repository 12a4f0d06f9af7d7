/*
 * Builds a GoogleSignInProvider by calling its constructor with an AuthBackend and the Activity.
 * The factory keeps only the two providers. get resolves both on every call, so each call makes a
 * new provider. The static newInstance takes the two values directly, for callers that already
 * hold them.
 */
package org.lansaza.feature.auth;

import android.app.Activity;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.inject.Provider;

/**
 * No scope or qualifier is recorded, so nothing here ties one provider to an activity.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class GoogleSignInProvider_Factory implements Factory<GoogleSignInProvider> {
  private final Provider<AuthBackend> scopeProvider;

  private final Provider<Activity> activityProvider;

  public GoogleSignInProvider_Factory(Provider<AuthBackend> scopeProvider,
      Provider<Activity> activityProvider) {
    this.scopeProvider = scopeProvider;
    this.activityProvider = activityProvider;
  }

  @Override
  public GoogleSignInProvider get() {
    // The backend comes first and the activity second, matching the constructor's parameter order.
    return newInstance(scopeProvider.get(), activityProvider.get());
  }

  public static GoogleSignInProvider_Factory create(Provider<AuthBackend> scopeProvider,
      Provider<Activity> activityProvider) {
    return new GoogleSignInProvider_Factory(scopeProvider, activityProvider);
  }

  public static GoogleSignInProvider newInstance(AuthBackend scope, Activity activity) {
    // The provider is built directly rather than through a module method, so there is no null
    // check here.
    return new GoogleSignInProvider(scope, activity);
  }
}
