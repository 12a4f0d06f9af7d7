/*
 * Hands out the SignInProvider that SignInModule.INSTANCE makes from a Context and an AuthBackend.
 * The factory keeps only the two providers. get pulls a value from each and passes them to the
 * static provideSignInProvider, which callers that already hold both values can also call
 * directly. The metadata records an activity scope, and the ActivityContext qualifier that applies
 * to the context.
 */
package org.lansaza.feature.auth;

import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;
import javax.inject.Provider;

@ScopeMetadata("dagger.hilt.android.scopes.ActivityScoped")
@QualifierMetadata("dagger.hilt.android.qualifiers.ActivityContext")
@DaggerGenerated
public final class SignInModule_ProvideSignInProviderFactory implements Factory<SignInProvider> {
  /**
   * Supplies the context that is marked with the ActivityContext qualifier recorded above.
   */
  private final Provider<Context> contextProvider;

  private final Provider<AuthBackend> scopeProvider;

  public SignInModule_ProvideSignInProviderFactory(Provider<Context> contextProvider,
      Provider<AuthBackend> scopeProvider) {
    this.contextProvider = contextProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public SignInProvider get() {
    // Both providers are resolved on every call, in the order provide takes them.
    return provideSignInProvider(contextProvider.get(), scopeProvider.get());
  }

  /**
   * Makes a new factory on each call, around the two providers it is given.
   */
  public static SignInModule_ProvideSignInProviderFactory create(Provider<Context> contextProvider,
      Provider<AuthBackend> scopeProvider) {
    return new SignInModule_ProvideSignInProviderFactory(contextProvider, scopeProvider);
  }

  public static SignInProvider provideSignInProvider(Context context, AuthBackend scope) {
    // A null from provideSignInProvider throws here instead of being injected.
    return Preconditions.checkNotNullFromProvides(SignInModule.INSTANCE.provideSignInProvider(context, scope));
  }
}
