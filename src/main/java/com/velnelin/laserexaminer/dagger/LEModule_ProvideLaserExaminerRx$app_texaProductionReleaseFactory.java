/*
 * Supplies a LaserExaminerRx by calling LEModule.provideLaserExaminerRx$app_texaProductionRelease
 * with no arguments. get forwards to the static helper, which throws when the module returns null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminer.rx.LaserExaminerRx;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideLaserExaminerRx$app_texaProductionReleaseFactory implements Factory<LaserExaminerRx> {
  private final LEModule module;

  public LEModule_ProvideLaserExaminerRx$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public LaserExaminerRx get() {
    // No value is cached here, so each call asks the module again for its LaserExaminerRx.
    return provideLaserExaminerRx$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideLaserExaminerRx$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideLaserExaminerRx$app_texaProductionReleaseFactory(module);
  }

  public static LaserExaminerRx provideLaserExaminerRx$app_texaProductionRelease(LEModule instance) {
    // A null result becomes a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(instance.provideLaserExaminerRx$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
