/*
 * Supplies an IIndustry4ConnectionFactory by delegating to
 * Industry4Module.provideDataPublisherFactory. The constructor and the static create only store
 * the module and three providers, and nothing is resolved at that point. Each call to get pulls a
 * Context, an IAuthenticator and a GatewayIDProvider from those providers and passes them to the
 * static helper. The helper calls the module method and rejects a null result.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.cloud.industry4.authenticator.IAuthenticator;
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory;
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideDataPublisherFactoryFactory implements Factory<IIndustry4ConnectionFactory> {
  /**
   * Every call to get goes through this same module instance.
   */
  private final Industry4Module module;

  private final Provider<Context> contextProvider;

  private final Provider<IAuthenticator> authenticatorProvider;

  private final Provider<GatewayIDProvider> gatewayIDProvider;

  /**
   * Providers are kept rather than resolved here, so a dependency that is not yet available at
   * construction time causes no failure until get runs.
   */
  public Industry4Module_ProvideDataPublisherFactoryFactory(Industry4Module module,
      Provider<Context> contextProvider, Provider<IAuthenticator> authenticatorProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.authenticatorProvider = authenticatorProvider;
    this.gatewayIDProvider = gatewayIDProvider;
  }

  @Override
  public IIndustry4ConnectionFactory get() {
    // Java evaluates arguments left to right, so the context is fetched first, then the
    // authenticator, then the gateway ID provider. If any provider throws, the module method is
    // never reached. No result is cached here, so each call queries all three providers again.
    return provideDataPublisherFactory(
        module, contextProvider.get(), authenticatorProvider.get(), gatewayIDProvider.get());
  }

  public static Industry4Module_ProvideDataPublisherFactoryFactory create(Industry4Module module,
      Provider<Context> contextProvider, Provider<IAuthenticator> authenticatorProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    return new Industry4Module_ProvideDataPublisherFactoryFactory(
        module, contextProvider, authenticatorProvider, gatewayIDProvider);
  }

  public static IIndustry4ConnectionFactory provideDataPublisherFactory(Industry4Module instance,
      Context context, IAuthenticator authenticator, GatewayIDProvider gatewayIDProvider) {
    // If the module returns null, checkNotNull throws a NullPointerException with the message
    // below, so get never hands null to its caller.
    return Preconditions.checkNotNull(
        instance.provideDataPublisherFactory(context, authenticator, gatewayIDProvider),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
