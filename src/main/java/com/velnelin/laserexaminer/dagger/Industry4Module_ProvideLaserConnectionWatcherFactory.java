/*
 * Supplies a LaserExaminerConnectionWatcherImpl by passing a TexaIndustry4Gateway, fetched on each
 * get, to Industry4Module.provideLaserConnectionWatcher. The static helper makes the module call
 * and throws on a null result.
 */
package com.velnelin.laserexaminer.dagger;

import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway;
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcherImpl;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class Industry4Module_ProvideLaserConnectionWatcherFactory implements Factory<LaserExaminerConnectionWatcherImpl> {
  private final Industry4Module module;

  /**
   * Gateway source read on each get. The watcher is built from whatever gateway this provider
   * returns at that moment.
   */
  private final Provider<TexaIndustry4Gateway> gatewayProvider;

  public Industry4Module_ProvideLaserConnectionWatcherFactory(Industry4Module module,
      Provider<TexaIndustry4Gateway> gatewayProvider) {
    this.module = module;
    this.gatewayProvider = gatewayProvider;
  }

  @Override
  public LaserExaminerConnectionWatcherImpl get() {
    // Resolves the gateway first; if that throws, the module method is not called.
    return provideLaserConnectionWatcher(module, gatewayProvider.get());
  }

  public static Industry4Module_ProvideLaserConnectionWatcherFactory create(
      Industry4Module module, Provider<TexaIndustry4Gateway> gatewayProvider) {
    return new Industry4Module_ProvideLaserConnectionWatcherFactory(module, gatewayProvider);
  }

  public static LaserExaminerConnectionWatcherImpl provideLaserConnectionWatcher(
      Industry4Module instance, TexaIndustry4Gateway gateway) {
    // Throws a NullPointerException with the message below when the module returns no watcher.
    return Preconditions.checkNotNull(instance.provideLaserConnectionWatcher(gateway), "Cannot return null from a non-@Nullable @Provides method");
  }
}
