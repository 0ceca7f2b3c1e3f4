/*
 * Supplies an IpAddressProvider by passing a Context, fetched on each get, to
 * Industry4Module.provideIPProvider. The static helper throws if the module returns null.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideIPProviderFactory implements Factory<IpAddressProvider> {
  private final Industry4Module module;

  private final Provider<Context> contextProvider;

  /**
   * Keeps the Context provider unresolved until get is called.
   */
  public Industry4Module_ProvideIPProviderFactory(Industry4Module module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public IpAddressProvider get() {
    return provideIPProvider(module, contextProvider.get());
  }

  public static Industry4Module_ProvideIPProviderFactory create(Industry4Module module,
      Provider<Context> contextProvider) {
    return new Industry4Module_ProvideIPProviderFactory(module, contextProvider);
  }

  public static IpAddressProvider provideIPProvider(Industry4Module instance, Context context) {
    // checkNotNull converts a null module result into a NullPointerException carrying this
    // message.
    return Preconditions.checkNotNull(instance.provideIPProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
