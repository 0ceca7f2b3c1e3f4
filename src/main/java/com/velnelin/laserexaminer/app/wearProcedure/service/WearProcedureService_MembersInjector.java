/*
 * Writes five dependencies into a WearProcedureService: a Communication into mCommunication, a
 * LaserExaminerRx, a MirroringManager into the field named laserExaminerManager, an
 * HttpTexaService and a FirmwareManager. injectMembers pulls one value from each stored Provider
 * and passes it to the matching static setter. DaggerLEComponent calls those static setters
 * directly with its own cached providers. The assignments are direct field writes, so the service
 * fields must be reachable from this package.
 */
package com.velnelin.laserexaminer.app.wearProcedure.service;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.laserexaminer.rx.LaserExaminerRx;
import com.velnelin.laserexaminerlib.core.FirmwareManager;
import com.velnelin.laserexaminerlib.core.MirroringManager;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WearProcedureService_MembersInjector implements MembersInjector<WearProcedureService> {
  private final Provider<Communication> mCommunicationProvider;

  private final Provider<LaserExaminerRx> laserExaminerRxProvider;

  private final Provider<MirroringManager> laserExaminerManagerProvider;

  private final Provider<HttpTexaService> httpTexaServiceProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  /**
   * Stores the providers without resolving them; values are produced only when injectMembers runs.
   * The parameter order is the order create forwards, which differs from the WearProcedureActivity
   * injector.
   */
  public WearProcedureService_MembersInjector(Provider<Communication> mCommunicationProvider,
      Provider<LaserExaminerRx> laserExaminerRxProvider,
      Provider<MirroringManager> laserExaminerManagerProvider,
      Provider<HttpTexaService> httpTexaServiceProvider,
      Provider<FirmwareManager> firmwareManagerProvider) {
    this.mCommunicationProvider = mCommunicationProvider;
    this.laserExaminerRxProvider = laserExaminerRxProvider;
    this.laserExaminerManagerProvider = laserExaminerManagerProvider;
    this.httpTexaServiceProvider = httpTexaServiceProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
  }

  public static MembersInjector<WearProcedureService> create(
      Provider<Communication> mCommunicationProvider,
      Provider<LaserExaminerRx> laserExaminerRxProvider,
      Provider<MirroringManager> laserExaminerManagerProvider,
      Provider<HttpTexaService> httpTexaServiceProvider,
      Provider<FirmwareManager> firmwareManagerProvider) {
    return new WearProcedureService_MembersInjector(mCommunicationProvider, laserExaminerRxProvider, laserExaminerManagerProvider, httpTexaServiceProvider, firmwareManagerProvider);
  }

  @Override
  public void injectMembers(WearProcedureService instance) {
    injectMCommunication(instance, mCommunicationProvider.get());
    injectLaserExaminerRx(instance, laserExaminerRxProvider.get());
    injectLaserExaminerManager(instance, laserExaminerManagerProvider.get());
    injectHttpTexaService(instance, httpTexaServiceProvider.get());
    injectFirmwareManager(instance, firmwareManagerProvider.get());
  }

  public static void injectMCommunication(WearProcedureService instance,
      Communication mCommunication) {
    instance.mCommunication = mCommunication;
  }

  public static void injectLaserExaminerRx(WearProcedureService instance,
      LaserExaminerRx laserExaminerRx) {
    instance.laserExaminerRx = laserExaminerRx;
  }

  /**
   * In DaggerLEComponent this MirroringManager comes from the same cached provider that
   * OnboardBaseActivity and LaserExaminerRx draw on, so all three share one instance per
   * component.
   */
  public static void injectLaserExaminerManager(WearProcedureService instance,
      MirroringManager laserExaminerManager) {
    instance.laserExaminerManager = laserExaminerManager;
  }

  public static void injectHttpTexaService(WearProcedureService instance,
      HttpTexaService httpTexaService) {
    instance.httpTexaService = httpTexaService;
  }

  public static void injectFirmwareManager(WearProcedureService instance,
      FirmwareManager firmwareManager) {
    // No null check; a null argument is stored as is and replaces any earlier value.
    instance.firmwareManager = firmwareManager;
  }
}
