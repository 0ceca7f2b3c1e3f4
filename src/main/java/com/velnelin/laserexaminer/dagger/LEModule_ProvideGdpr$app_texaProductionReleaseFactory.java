/*
 * Supplies a GdprAPI by calling LEModule.provideGdpr$app_texaProductionRelease with no arguments.
 * get forwards to the static helper, which throws if the module returns null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminer.gdpr.GdprAPI;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideGdpr$app_texaProductionReleaseFactory implements Factory<GdprAPI> {
  private final LEModule module;

  public LEModule_ProvideGdpr$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public GdprAPI get() {
    // Each call goes to the module again, and this class keeps no instance of its own.
    return provideGdpr$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideGdpr$app_texaProductionReleaseFactory create(LEModule module) {
    return new LEModule_ProvideGdpr$app_texaProductionReleaseFactory(module);
  }

  public static GdprAPI provideGdpr$app_texaProductionRelease(LEModule instance) {
    // A null GdprAPI becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(instance.provideGdpr$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
