/*
 * Writes five dependencies into a WearProcedureActivity: a Communication, an HttpTexaService, a
 * LaserExaminerRx, a NetworkConnectionStateMonitor and an Industry4Manager. An instance keeps one
 * Provider per dependency. In injectMembers it asks each Provider for a value and hands it to the
 * matching static setter. The static setters also work on their own with ready-made values, which
 * is how DaggerLEComponent fills the activity. Each setter writes the field directly, so the
 * activity must expose these fields to this package.
 */
package com.velnelin.laserexaminer.app.wearProcedure;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.laserexaminer.industry4.Industry4Manager;
import com.velnelin.laserexaminer.rx.LaserExaminerRx;
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WearProcedureActivity_MembersInjector implements MembersInjector<WearProcedureActivity> {
  private final Provider<Communication> communicationProvider;

  private final Provider<HttpTexaService> httpTexaServiceProvider;

  private final Provider<LaserExaminerRx> laserExaminerRxProvider;

  private final Provider<NetworkConnectionStateMonitor> networkConnectionStateMonitorProvider;

  private final Provider<Industry4Manager> industry4ManagerProvider;

  /**
   * Only stores the providers and resolves none of them. Nothing is built until injectMembers
   * calls get(), so creating the injector has no effect on the dependencies themselves.
   */
  public WearProcedureActivity_MembersInjector(
      Provider<Communication> communicationProvider,
      Provider<HttpTexaService> httpTexaServiceProvider,
      Provider<LaserExaminerRx> laserExaminerRxProvider,
      Provider<NetworkConnectionStateMonitor> networkConnectionStateMonitorProvider,
      Provider<Industry4Manager> industry4ManagerProvider) {
    this.communicationProvider = communicationProvider;
    this.httpTexaServiceProvider = httpTexaServiceProvider;
    this.laserExaminerRxProvider = laserExaminerRxProvider;
    this.networkConnectionStateMonitorProvider = networkConnectionStateMonitorProvider;
    this.industry4ManagerProvider = industry4ManagerProvider;
  }

  public static MembersInjector<WearProcedureActivity> create(
      Provider<Communication> communicationProvider,
      Provider<HttpTexaService> httpTexaServiceProvider,
      Provider<LaserExaminerRx> laserExaminerRxProvider,
      Provider<NetworkConnectionStateMonitor> networkConnectionStateMonitorProvider,
      Provider<Industry4Manager> industry4ManagerProvider) {
    return new WearProcedureActivity_MembersInjector(communicationProvider, httpTexaServiceProvider, laserExaminerRxProvider, networkConnectionStateMonitorProvider, industry4ManagerProvider);
  }

  @Override
  public void injectMembers(WearProcedureActivity instance) {
    injectCommunication(instance, communicationProvider.get());
    injectHttpTexaService(instance, httpTexaServiceProvider.get());
    injectLaserExaminerRx(instance, laserExaminerRxProvider.get());
    injectNetworkConnectionStateMonitor(instance, networkConnectionStateMonitorProvider.get());
    injectIndustry4Manager(instance, industry4ManagerProvider.get());
  }

  public static void injectCommunication(WearProcedureActivity instance,
      Communication communication) {
    // Plain assignment with no null check: passing null leaves the field null, and a second call
    // replaces the earlier value.
    instance.communication = communication;
  }

  public static void injectHttpTexaService(WearProcedureActivity instance,
      HttpTexaService httpTexaService) {
    instance.httpTexaService = httpTexaService;
  }

  public static void injectLaserExaminerRx(WearProcedureActivity instance,
      LaserExaminerRx laserExaminerRx) {
    instance.laserExaminerRx = laserExaminerRx;
  }

  public static void injectNetworkConnectionStateMonitor(WearProcedureActivity instance,
      NetworkConnectionStateMonitor networkConnectionStateMonitor) {
    instance.networkConnectionStateMonitor = networkConnectionStateMonitor;
  }

  public static void injectIndustry4Manager(WearProcedureActivity instance,
      Industry4Manager industry4Manager) {
    instance.industry4Manager = industry4Manager;
  }
}
