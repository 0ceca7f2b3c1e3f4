/*
 * Supplies a FirmwareManager from LEModule.provideLeFirmwareManager$app_texaProductionRelease,
 * which takes no inputs. get delegates to the static helper, which throws if the module returns
 * null.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminerlib.core.FirmwareManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideLeFirmwareManager$app_texaProductionReleaseFactory implements Factory<FirmwareManager> {
  private final LEModule module;

  public LEModule_ProvideLeFirmwareManager$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public FirmwareManager get() {
    // The module is called on every invocation, and this class holds no FirmwareManager between
    // calls.
    return provideLeFirmwareManager$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideLeFirmwareManager$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideLeFirmwareManager$app_texaProductionReleaseFactory(module);
  }

  public static FirmwareManager provideLeFirmwareManager$app_texaProductionRelease(LEModule instance) {
    // checkNotNull throws a NullPointerException with this message when the module yields null.
    return Preconditions.checkNotNull(instance.provideLeFirmwareManager$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
