/*
 * Fills the Communication and GDPR API fields of a HomeActivity through Dagger's MembersInjector.
 * Two providers are stored at construction, and injectMembers asks each of them once per call, in
 * field order.
 */
package com.velnelin.laserexaminer.app.home;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.laserexaminer.gdpr.GdprAPI;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a HomeActivity from the providers given at construction.
 */
public final class HomeActivity_MembersInjector implements MembersInjector<HomeActivity> {
  private final Provider<Communication> communicationProvider;

  private final Provider<GdprAPI> gdprAPIProvider;

  public HomeActivity_MembersInjector(Provider<Communication> communicationProvider, Provider<GdprAPI> gdprAPIProvider) {
    this.communicationProvider = communicationProvider;
    this.gdprAPIProvider = gdprAPIProvider;
  }

  public static MembersInjector<HomeActivity> create(Provider<Communication> communicationProvider, Provider<GdprAPI> gdprAPIProvider) {
    return new HomeActivity_MembersInjector(communicationProvider, gdprAPIProvider);
  }

  @Override
  public void injectMembers(HomeActivity instance) {
    injectCommunication(instance, communicationProvider.get());
    injectGdprAPI(instance, gdprAPIProvider.get());
  }

  /**
   * Each setter assigns a field directly, so neither field can be private.
   */
  public static void injectCommunication(HomeActivity instance, Communication communication) {
    instance.communication = communication;
  }

  public static void injectGdprAPI(HomeActivity instance, GdprAPI gdprAPI) {
    instance.gdprAPI = gdprAPI;
  }
}
