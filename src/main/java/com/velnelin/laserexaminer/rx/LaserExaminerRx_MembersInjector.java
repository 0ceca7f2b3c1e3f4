/*
 * Dagger members injector that fills the mirroringManager and firmwareManager fields of a
 * LaserExaminerRx. injectMembers takes one value from each provider per call and assigns it. The
 * static inject methods let a caller set a single field directly. The target fields must be
 * visible to this package for the assignments to compile.
 */
package com.velnelin.laserexaminer.rx;

import com.velnelin.laserexaminerlib.core.FirmwareManager;
import com.velnelin.laserexaminerlib.core.MirroringManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LaserExaminerRx_MembersInjector implements MembersInjector<LaserExaminerRx> {
  private final Provider<MirroringManager> mirroringManagerProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  public LaserExaminerRx_MembersInjector(Provider<MirroringManager> mirroringManagerProvider,
      Provider<FirmwareManager> firmwareManagerProvider) {
    this.mirroringManagerProvider = mirroringManagerProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
  }

  public static MembersInjector<LaserExaminerRx> create(
      Provider<MirroringManager> mirroringManagerProvider,
      Provider<FirmwareManager> firmwareManagerProvider) {
    return new LaserExaminerRx_MembersInjector(mirroringManagerProvider, firmwareManagerProvider);
  }

  @Override
  public void injectMembers(LaserExaminerRx instance) {
    // Each injectMembers call asks the providers again, so whether instances are shared depends on
    // how the providers are scoped.
    injectMirroringManager(instance, mirroringManagerProvider.get());
    injectFirmwareManager(instance, firmwareManagerProvider.get());
  }

  public static void injectMirroringManager(LaserExaminerRx instance,
      MirroringManager mirroringManager) {
    instance.mirroringManager = mirroringManager;
  }

  public static void injectFirmwareManager(LaserExaminerRx instance,
      FirmwareManager firmwareManager) {
    instance.firmwareManager = firmwareManager;
  }
}
