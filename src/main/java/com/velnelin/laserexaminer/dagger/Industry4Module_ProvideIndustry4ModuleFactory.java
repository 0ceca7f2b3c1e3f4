/*
 * Supplies an Industry4Manager from Industry4Module.provideIndustry4Module, which combines four
 * inputs: a TexaIndustry4Gateway, a LaserExaminerConnectionWatcherImpl, a DeviceInfoProvider and a
 * GatewayIDProvider. Construction only stores the module and the four providers. get resolves them
 * in that order and passes them to the static helper, which calls the module and refuses a null
 * result. The connection watcher and device info types here match those supplied by the other
 * Industry4Module factories, but this class reaches them only through its providers.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway;
import com.velnelin.laserexaminer.industry4.Industry4Manager;
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcherImpl;
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProvider;
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideIndustry4ModuleFactory implements Factory<Industry4Manager> {
  private final Industry4Module module;

  /**
   * Gateway source; it is queried first on each get.
   */
  private final Provider<TexaIndustry4Gateway> gatewayProvider;

  /**
   * Declared as the concrete LaserExaminerConnectionWatcherImpl, so whatever binds this provider
   * must supply that class rather than an interface.
   */
  private final Provider<LaserExaminerConnectionWatcherImpl> connectionWatcherProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  private final Provider<GatewayIDProvider> gatewayIDProvider;

  /**
   * Argument order here must match create and the fields. Swapping two providers of different
   * types would not compile, but the four must still line up with the module method's parameters.
   */
  public Industry4Module_ProvideIndustry4ModuleFactory(Industry4Module module,
      Provider<TexaIndustry4Gateway> gatewayProvider,
      Provider<LaserExaminerConnectionWatcherImpl> connectionWatcherProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    this.module = module;
    this.gatewayProvider = gatewayProvider;
    this.connectionWatcherProvider = connectionWatcherProvider;
    this.deviceInfoProvider = deviceInfoProvider;
    this.gatewayIDProvider = gatewayIDProvider;
  }

  @Override
  public Industry4Manager get() {
    // Four providers are queried left to right, gateway first and gateway ID provider last. An
    // exception from any of them stops the call before the module runs. Nothing is cached, so
    // repeated calls resolve all four again.
    return provideIndustry4Module(
        module,
        gatewayProvider.get(),
        connectionWatcherProvider.get(),
        deviceInfoProvider.get(),
        gatewayIDProvider.get());
  }

  public static Industry4Module_ProvideIndustry4ModuleFactory create(Industry4Module module,
      Provider<TexaIndustry4Gateway> gatewayProvider,
      Provider<LaserExaminerConnectionWatcherImpl> connectionWatcherProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider,
      Provider<GatewayIDProvider> gatewayIDProvider) {
    return new Industry4Module_ProvideIndustry4ModuleFactory(module, gatewayProvider, connectionWatcherProvider, deviceInfoProvider, gatewayIDProvider);
  }

  public static Industry4Manager provideIndustry4Module(Industry4Module instance,
      TexaIndustry4Gateway gateway, LaserExaminerConnectionWatcherImpl connectionWatcher,
      DeviceInfoProvider deviceInfoProvider, GatewayIDProvider gatewayIDProvider) {
    // A null manager from the module raises a NullPointerException with this message, so get
    // always returns a non-null value or throws.
    return Preconditions.checkNotNull(instance.provideIndustry4Module(gateway, connectionWatcher, deviceInfoProvider, gatewayIDProvider), "Cannot return null from a non-@Nullable @Provides method");
  }
}
