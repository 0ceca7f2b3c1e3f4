/*
 * Supplies an IAuthenticator by calling Industry4Module.provideAuthenticator with a Context from
 * the given provider. An instance binds one module and one Context provider, and DaggerLEComponent
 * wraps it in DoubleCheck. The static method lets callers pass a Context directly.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.cloud.industry4.authenticator.IAuthenticator;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideAuthenticatorFactory implements Factory<IAuthenticator> {
  private final Industry4Module module;

  private final Provider<Context> contextProvider;

  public Industry4Module_ProvideAuthenticatorFactory(Industry4Module module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IAuthenticator get() {
    // Resolves the Context anew on every call and does no caching of its own.
    return provideAuthenticator(module, contextProvider.get());
  }

  public static Industry4Module_ProvideAuthenticatorFactory create(Industry4Module module,
      Provider<Context> contextProvider) {
    return new Industry4Module_ProvideAuthenticatorFactory(module, contextProvider);
  }

  public static IAuthenticator provideAuthenticator(Industry4Module instance, Context context) {
    // If the module returns null, this throws a NullPointerException with this message instead of
    // returning the null.
    return Preconditions.checkNotNull(instance.provideAuthenticator(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
