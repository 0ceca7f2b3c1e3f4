/*
 * Supplies an HttpTexaService from LEModule.provideHttpTexaService$app_texaProductionRelease,
 * which needs no inputs. get delegates to the static helper, which rejects a null result by
 * throwing.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideHttpTexaService$app_texaProductionReleaseFactory implements Factory<HttpTexaService> {
  private final LEModule module;

  public LEModule_ProvideHttpTexaService$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public HttpTexaService get() {
    // Reaches the module on every call, so whether one service instance is reused depends on the
    // module alone.
    return provideHttpTexaService$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideHttpTexaService$app_texaProductionReleaseFactory create(
      LEModule module) {
    return new LEModule_ProvideHttpTexaService$app_texaProductionReleaseFactory(module);
  }

  public static HttpTexaService provideHttpTexaService$app_texaProductionRelease(LEModule instance) {
    // Throws a NullPointerException with this message if the module returns null.
    return Preconditions.checkNotNull(instance.provideHttpTexaService$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
