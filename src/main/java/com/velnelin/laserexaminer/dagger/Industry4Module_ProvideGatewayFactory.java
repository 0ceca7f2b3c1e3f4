/*
 * Supplies a TexaIndustry4Gateway from Industry4Module.provideGateway, which takes a Context, an
 * IIndustry4ConnectionFactory and a GatewayIDProvider. The connection factory is the same type
 * that Industry4Module_ProvideDataPublisherFactoryFactory yields, but this class only sees it
 * through a Provider. get resolves all three providers on each call and passes the values to the
 * static helper, which rejects null.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory;
import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway;
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideGatewayFactory implements Factory<TexaIndustry4Gateway> {
  private final Industry4Module module;

  private final Provider<Context> contextProvider;

  /**
   * The connection factory is read through a Provider, so it is only built or looked up when get
   * runs, not when this object is created.
   */
  private final Provider<IIndustry4ConnectionFactory> connectionFactoryProvider;

  private final Provider<GatewayIDProvider> gatewayIDProvider;

  /**
   * Stores the module and the three providers unchanged and does no resolution of its own.
   */
  public Industry4Module_ProvideGatewayFactory(Industry4Module module,
      Provider<Context> contextProvider,
      Provider<IIndustry4ConnectionFactory> connectionFactoryProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.connectionFactoryProvider = connectionFactoryProvider;
    this.gatewayIDProvider = gatewayIDProvider;
  }

  @Override
  public TexaIndustry4Gateway get() {
    // Order of resolution is context, then connection factory, then gateway ID provider. A failure
    // in an earlier provider skips the later ones and the module call.
    return provideGateway(module, contextProvider.get(), connectionFactoryProvider.get(), gatewayIDProvider.get());
  }

  public static Industry4Module_ProvideGatewayFactory create(Industry4Module module,
      Provider<Context> contextProvider,
      Provider<IIndustry4ConnectionFactory> connectionFactoryProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    return new Industry4Module_ProvideGatewayFactory(module, contextProvider, connectionFactoryProvider, gatewayIDProvider);
  }

  public static TexaIndustry4Gateway provideGateway(Industry4Module instance, Context context,
      IIndustry4ConnectionFactory connectionFactory, GatewayIDProvider gatewayIDProvider) {
    // A null gateway from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideGateway(context, connectionFactory, gatewayIDProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
