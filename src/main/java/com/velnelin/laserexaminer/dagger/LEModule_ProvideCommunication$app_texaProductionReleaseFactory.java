/*
 * Supplies a Communication from LEModule.provideCommunication$app_texaProductionRelease, built
 * from a CommunicationDelegate and a DeviceFilter. The two providers are stored at construction
 * and resolved only inside get, which passes their values to the static helper. The helper checks
 * only the returned Communication for null. The DeviceFilter argument is passed through unchecked,
 * and the DeviceFilter factory in this package can return null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.carelib.communication.CommunicationDelegate;
import com.velnelin.carelib.communication.DeviceFilter;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LEModule_ProvideCommunication$app_texaProductionReleaseFactory implements Factory<Communication> {
  private final LEModule module;

  private final Provider<CommunicationDelegate> communicationDelegateProvider;

  /**
   * The filter obtained from this provider may be null when it comes from
   * LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory, because that factory applies no
   * null check.
   */
  private final Provider<DeviceFilter> deviceFilterProvider;

  public LEModule_ProvideCommunication$app_texaProductionReleaseFactory(LEModule module,
      Provider<CommunicationDelegate> communicationDelegateProvider,
      Provider<DeviceFilter> deviceFilterProvider) {
    this.module = module;
    this.communicationDelegateProvider = communicationDelegateProvider;
    this.deviceFilterProvider = deviceFilterProvider;
  }

  @Override
  public Communication get() {
    // The delegate is resolved before the filter, and both are fetched again on each call.
    return provideCommunication$app_texaProductionRelease(
        module,
        communicationDelegateProvider.get(),
        deviceFilterProvider.get());
  }

  public static LEModule_ProvideCommunication$app_texaProductionReleaseFactory create(
      LEModule module,
      Provider<CommunicationDelegate> communicationDelegateProvider,
      Provider<DeviceFilter> deviceFilterProvider) {
    return new LEModule_ProvideCommunication$app_texaProductionReleaseFactory(
        module, communicationDelegateProvider, deviceFilterProvider);
  }

  public static Communication provideCommunication$app_texaProductionRelease(LEModule instance,
      CommunicationDelegate communicationDelegate, DeviceFilter deviceFilter) {
    // Only the module's return value is checked, and a null one throws a NullPointerException with
    // the message below.
    return Preconditions.checkNotNull(instance.provideCommunication$app_texaProductionRelease(communicationDelegate, deviceFilter), "Cannot return null from a non-@Nullable @Provides method");
  }
}
