/*
 * Supplies a DeviceInfoProvider built by Industry4Module.provideDeviceInfoProvider from an
 * IpAddressProvider and a GatewayIDProvider. Both providers are stored at construction and are
 * only queried when get is called. The static helper makes the module call and turns a null result
 * into an exception.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProvider;
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideDeviceInfoProviderFactory implements Factory<DeviceInfoProvider> {
  private final Industry4Module module;

  private final Provider<IpAddressProvider> ipProvider;

  private final Provider<GatewayIDProvider> gatewayIDProvider;

  /**
   * Only stores its arguments. The module is not called and neither provider is touched until get.
   */
  public Industry4Module_ProvideDeviceInfoProviderFactory(Industry4Module module,
      Provider<IpAddressProvider> ipProvider, Provider<GatewayIDProvider> gatewayIDProvider) {
    this.module = module;
    this.ipProvider = ipProvider;
    this.gatewayIDProvider = gatewayIDProvider;
  }

  @Override
  public DeviceInfoProvider get() {
    // The IP address provider is fetched before the gateway ID provider because arguments are
    // evaluated left to right. Both are fetched again on every call.
    return provideDeviceInfoProvider(module, ipProvider.get(), gatewayIDProvider.get());
  }

  public static Industry4Module_ProvideDeviceInfoProviderFactory create(Industry4Module module,
      Provider<IpAddressProvider> ipProvider, Provider<GatewayIDProvider> gatewayIDProvider) {
    return new Industry4Module_ProvideDeviceInfoProviderFactory(module, ipProvider, gatewayIDProvider);
  }

  public static DeviceInfoProvider provideDeviceInfoProvider(Industry4Module instance,
      IpAddressProvider ipAddressProvider, GatewayIDProvider gatewayIDProvider) {
    // A null return from the module raises a NullPointerException carrying this message instead of
    // being passed on.
    return Preconditions.checkNotNull(instance.provideDeviceInfoProvider(ipAddressProvider, gatewayIDProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
