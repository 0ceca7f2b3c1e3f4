/*
 * Fills three fields of a FirmwareFragment through Dagger's MembersInjector: the Communication,
 * the firmware manager and the Rx helper. The constructor or create stores one provider for each
 * field. injectMembers then calls each provider once and hands the result to the matching static
 * inject method, which assigns it.
 */
package com.velnelin.laserexaminer.app.firmware;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.laserexaminer.rx.LaserExaminerRx;
import com.velnelin.laserexaminerlib.core.FirmwareManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a FirmwareFragment from the providers given at construction.
 */
public final class FirmwareFragment_MembersInjector implements MembersInjector<FirmwareFragment> {
  private final Provider<Communication> communicationProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  private final Provider<LaserExaminerRx> laserExaminerRxProvider;

  public FirmwareFragment_MembersInjector(Provider<Communication> communicationProvider, Provider<FirmwareManager> firmwareManagerProvider, Provider<LaserExaminerRx> laserExaminerRxProvider) {
    this.communicationProvider = communicationProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
    this.laserExaminerRxProvider = laserExaminerRxProvider;
  }

  public static MembersInjector<FirmwareFragment> create(Provider<Communication> communicationProvider, Provider<FirmwareManager> firmwareManagerProvider, Provider<LaserExaminerRx> laserExaminerRxProvider) {
    return new FirmwareFragment_MembersInjector(communicationProvider, firmwareManagerProvider, laserExaminerRxProvider);
  }

  @Override
  public void injectMembers(FirmwareFragment instance) {
    // The providers are asked in this order on every call, and whether they return new or shared
    // objects depends on the providers.
    injectCommunication(instance, communicationProvider.get());
    injectFirmwareManager(instance, firmwareManagerProvider.get());
    injectLaserExaminerRx(instance, laserExaminerRxProvider.get());
  }

  /**
   * Each of these static setters assigns the field directly, so the fields cannot be private and
   * the instance must not be null.
   */
  public static void injectCommunication(FirmwareFragment instance, Communication communication) {
    instance.communication = communication;
  }

  public static void injectFirmwareManager(FirmwareFragment instance, FirmwareManager firmwareManager) {
    instance.firmwareManager = firmwareManager;
  }

  public static void injectLaserExaminerRx(FirmwareFragment instance, LaserExaminerRx laserExaminerRx) {
    instance.laserExaminerRx = laserExaminerRx;
  }
}
