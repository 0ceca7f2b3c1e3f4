/*
 * Supplies a MirroringManager. get() first asks the HttpTexaService provider for a service, then
 * calls LEModule's method, which builds a new manager on each call. The static method lets a
 * caller pass in a service it already has. It turns a null return from the module into a
 * NullPointerException carrying the given message.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.laserexaminerlib.core.MirroringManager;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for MirroringManager from LEModule, built from the HttpTexaService binding.
 */
public final class LEModule_ProvideLeMirroringManager$app_texaProductionReleaseFactory implements Factory<MirroringManager> {
  private final LEModule module;

  private final Provider<HttpTexaService> httpTexaServiceProvider;

  public LEModule_ProvideLeMirroringManager$app_texaProductionReleaseFactory(LEModule module,
      Provider<HttpTexaService> httpTexaServiceProvider) {
    this.module = module;
    this.httpTexaServiceProvider = httpTexaServiceProvider;
  }

  @Override
  public MirroringManager get() {
    // The service is fetched before the module call, so a failure in that provider stops the
    // manager from being built.
    return provideLeMirroringManager$app_texaProductionRelease(module, httpTexaServiceProvider.get());
  }

  public static LEModule_ProvideLeMirroringManager$app_texaProductionReleaseFactory create(
      LEModule module, Provider<HttpTexaService> httpTexaServiceProvider) {
    return new LEModule_ProvideLeMirroringManager$app_texaProductionReleaseFactory(module, httpTexaServiceProvider);
  }

  public static MirroringManager provideLeMirroringManager$app_texaProductionRelease(
      LEModule instance, HttpTexaService httpTexaService) {
    return Preconditions.checkNotNull(instance.provideLeMirroringManager$app_texaProductionRelease(httpTexaService), "Cannot return null from a non-@Nullable @Provides method");
  }
}
