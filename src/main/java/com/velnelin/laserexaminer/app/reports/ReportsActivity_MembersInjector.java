/*
 * Fills the HTTP service and network monitor fields of a ReportsActivity through Dagger's
 * MembersInjector. Two providers are stored at construction, and injectMembers gets one object
 * from each of them per call.
 */
package com.velnelin.laserexaminer.app.reports;

import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a ReportsActivity from the providers given at construction.
 */
public final class ReportsActivity_MembersInjector implements MembersInjector<ReportsActivity> {
  private final Provider<HttpTexaService> httpTexaServiceProvider;

  private final Provider<NetworkConnectionStateMonitor> networkMonitorProvider;

  public ReportsActivity_MembersInjector(Provider<HttpTexaService> httpTexaServiceProvider, Provider<NetworkConnectionStateMonitor> networkMonitorProvider) {
    this.httpTexaServiceProvider = httpTexaServiceProvider;
    this.networkMonitorProvider = networkMonitorProvider;
  }

  public static MembersInjector<ReportsActivity> create(Provider<HttpTexaService> httpTexaServiceProvider, Provider<NetworkConnectionStateMonitor> networkMonitorProvider) {
    return new ReportsActivity_MembersInjector(httpTexaServiceProvider, networkMonitorProvider);
  }

  @Override
  public void injectMembers(ReportsActivity instance) {
    // The HTTP service is set before the network monitor. Whether repeated injections share these
    // objects depends on the providers.
    injectHttpTexaService(instance, httpTexaServiceProvider.get());
    injectNetworkMonitor(instance, networkMonitorProvider.get());
  }

  /**
   * Both setters assign the fields directly, so the fields cannot be private and the instance must
   * not be null.
   */
  public static void injectHttpTexaService(ReportsActivity instance, HttpTexaService httpTexaService) {
    instance.httpTexaService = httpTexaService;
  }

  public static void injectNetworkMonitor(ReportsActivity instance, NetworkConnectionStateMonitor networkMonitor) {
    instance.networkMonitor = networkMonitor;
  }
}
