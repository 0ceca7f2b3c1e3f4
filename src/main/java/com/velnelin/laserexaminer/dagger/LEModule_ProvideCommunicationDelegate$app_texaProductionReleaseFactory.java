/*
 * Supplies a CommunicationDelegate by calling
 * LEModule.provideCommunicationDelegate$app_texaProductionRelease with no arguments. get and the
 * static helper share that single path, and the helper throws if the module returns null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.carelib.communication.CommunicationDelegate;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideCommunicationDelegate$app_texaProductionReleaseFactory implements Factory<CommunicationDelegate> {
  private final LEModule module;

  public LEModule_ProvideCommunicationDelegate$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public CommunicationDelegate get() {
    // Each call reaches the module again, and any reuse of the delegate depends on the module
    // method.
    return provideCommunicationDelegate$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideCommunicationDelegate$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideCommunicationDelegate$app_texaProductionReleaseFactory(module);
  }

  public static CommunicationDelegate provideCommunicationDelegate$app_texaProductionRelease(LEModule instance) {
    // A null delegate raises a NullPointerException carrying this message.
    return Preconditions.checkNotNull(instance.provideCommunicationDelegate$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
