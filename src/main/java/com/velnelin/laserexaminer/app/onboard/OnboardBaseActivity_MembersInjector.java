/*
 * Fills six fields of an OnboardBaseActivity through Dagger's MembersInjector: the Communication,
 * the HTTP service, the mirroring and firmware managers, the Rx helper and the location module
 * manager. The constructor or create stores one provider for each field. injectMembers gets one
 * object from each provider and passes it to the matching static inject method.
 */
package com.velnelin.laserexaminer.app.onboard;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.laserexaminer.rx.LaserExaminerRx;
import com.velnelin.laserexaminer.utils.LocationModuleManager;
import com.velnelin.laserexaminerlib.core.FirmwareManager;
import com.velnelin.laserexaminerlib.core.MirroringManager;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a OnboardBaseActivity from the providers given at construction.
 */
public final class OnboardBaseActivity_MembersInjector implements MembersInjector<OnboardBaseActivity> {
  private final Provider<Communication> communicationProvider;

  private final Provider<HttpTexaService> httpTexaServiceProvider;

  private final Provider<MirroringManager> mirroringManagerProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  private final Provider<LaserExaminerRx> laserExaminerRxProvider;

  private final Provider<LocationModuleManager> locationManagerProvider;

  /**
   * The arguments must follow this exact order, because the six providers have distinct types and
   * each is bound to its own field.
   */
  public OnboardBaseActivity_MembersInjector(Provider<Communication> communicationProvider, Provider<HttpTexaService> httpTexaServiceProvider, Provider<MirroringManager> mirroringManagerProvider, Provider<FirmwareManager> firmwareManagerProvider, Provider<LaserExaminerRx> laserExaminerRxProvider, Provider<LocationModuleManager> locationManagerProvider) {
    this.communicationProvider = communicationProvider;
    this.httpTexaServiceProvider = httpTexaServiceProvider;
    this.mirroringManagerProvider = mirroringManagerProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
    this.laserExaminerRxProvider = laserExaminerRxProvider;
    this.locationManagerProvider = locationManagerProvider;
  }

  public static MembersInjector<OnboardBaseActivity> create(Provider<Communication> communicationProvider, Provider<HttpTexaService> httpTexaServiceProvider, Provider<MirroringManager> mirroringManagerProvider, Provider<FirmwareManager> firmwareManagerProvider, Provider<LaserExaminerRx> laserExaminerRxProvider, Provider<LocationModuleManager> locationManagerProvider) {
    return new OnboardBaseActivity_MembersInjector(communicationProvider, httpTexaServiceProvider, mirroringManagerProvider, firmwareManagerProvider, laserExaminerRxProvider, locationManagerProvider);
  }

  @Override
  public void injectMembers(OnboardBaseActivity instance) {
    // Each provider is asked once per call, in this order. If a provider throws, the fields listed
    // after it stay unset.
    injectCommunication(instance, communicationProvider.get());
    injectHttpTexaService(instance, httpTexaServiceProvider.get());
    injectMirroringManager(instance, mirroringManagerProvider.get());
    injectFirmwareManager(instance, firmwareManagerProvider.get());
    injectLaserExaminerRx(instance, laserExaminerRxProvider.get());
    injectLocationManager(instance, locationManagerProvider.get());
  }

  /**
   * These setters assign the fields directly, so the fields cannot be private and the instance
   * must not be null. Called on their own, they let one field be set without the others.
   */
  public static void injectCommunication(OnboardBaseActivity instance, Communication communication) {
    instance.communication = communication;
  }

  public static void injectHttpTexaService(OnboardBaseActivity instance, HttpTexaService httpTexaService) {
    instance.httpTexaService = httpTexaService;
  }

  public static void injectMirroringManager(OnboardBaseActivity instance, MirroringManager mirroringManager) {
    instance.mirroringManager = mirroringManager;
  }

  public static void injectFirmwareManager(OnboardBaseActivity instance, FirmwareManager firmwareManager) {
    instance.firmwareManager = firmwareManager;
  }

  public static void injectLaserExaminerRx(OnboardBaseActivity instance, LaserExaminerRx laserExaminerRx) {
    instance.laserExaminerRx = laserExaminerRx;
  }

  /**
   * The field is named locationManager, although it holds a LocationModuleManager.
   */
  public static void injectLocationManager(OnboardBaseActivity instance, LocationModuleManager locationManager) {
    instance.locationManager = locationManager;
  }
}
