/*
 * Supplies a NetworkConnectionStateMonitor from LEModule alone. get() calls the static method,
 * which calls the module and turns a null result into a NullPointerException with the given
 * message. The module builds the monitor from its application, so each get() yields a new one.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Factory for NetworkConnectionStateMonitor, with no inputs beyond the module.
 */
public final class LEModule_ProvideNetworkConnectionStateMonitor$app_texaProductionReleaseFactory implements Factory<NetworkConnectionStateMonitor> {
  private final LEModule module;

  public LEModule_ProvideNetworkConnectionStateMonitor$app_texaProductionReleaseFactory(
      LEModule module) {
    // The module is the only input, so create needs no providers.
    this.module = module;
  }

  @Override
  public NetworkConnectionStateMonitor get() {
    return provideNetworkConnectionStateMonitor$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideNetworkConnectionStateMonitor$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideNetworkConnectionStateMonitor$app_texaProductionReleaseFactory(module);
  }

  public static NetworkConnectionStateMonitor provideNetworkConnectionStateMonitor$app_texaProductionRelease(
      LEModule instance) {
    return Preconditions.checkNotNull(instance.provideNetworkConnectionStateMonitor$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
