/*
 * Supplies a DeviceFilter by calling LEModule.provideDeviceFilter$app_texaProductionRelease.
 * Unlike the other factories here, the static helper returns the module's result directly, so get
 * may return null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.carelib.communication.DeviceFilter;

import dagger.internal.Factory;

public final class LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory implements Factory<DeviceFilter> {
  private final LEModule module;

  public LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public DeviceFilter get() {
    // Forwards to the static helper on each call, with no caching.
    return provideDeviceFilter$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory(module);
  }

  public static DeviceFilter provideDeviceFilter$app_texaProductionRelease(LEModule instance) {
    // No null check is applied, so a null filter from the module reaches the caller unchanged.
    return instance.provideDeviceFilter$app_texaProductionRelease();
  }
}
