/*
 * Supplies a GatewayIDProvider from Industry4Module.provideGatewayIDProvider, with a Context as
 * its only input. get fetches the Context from the stored provider on each call, and the static
 * helper rejects a null result.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideGatewayIDProviderFactory implements Factory<GatewayIDProvider> {
  private final Industry4Module module;

  private final Provider<Context> contextProvider;

  public Industry4Module_ProvideGatewayIDProviderFactory(Industry4Module module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public GatewayIDProvider get() {
    // The Context is resolved anew on each call, and this class keeps no previous result.
    return provideGatewayIDProvider(module, contextProvider.get());
  }

  public static Industry4Module_ProvideGatewayIDProviderFactory create(Industry4Module module,
      Provider<Context> contextProvider) {
    return new Industry4Module_ProvideGatewayIDProviderFactory(module, contextProvider);
  }

  public static GatewayIDProvider provideGatewayIDProvider(Industry4Module instance,
      Context context) {
    // Throws a NullPointerException with the message below when the module yields null.
    return Preconditions.checkNotNull(instance.provideGatewayIDProvider(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
