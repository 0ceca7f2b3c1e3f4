/*
 * Fills a SplashActivity's appUpdaterManager field. injectMembers asks the provider held since
 * construction for a value and passes it to the static setter, which writes the field directly. A
 * caller that already holds a manager can call that static setter alone and skip the provider.
 */
package com.velnelin.laserexaminer.app.splash;

import com.velnelin.laserexaminer.appUpdater.AppUpdaterManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a SplashActivity from the providers given at construction.
 */
public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  private final Provider<AppUpdaterManager> appUpdaterManagerProvider;

  public SplashActivity_MembersInjector(Provider<AppUpdaterManager> appUpdaterManagerProvider) {
    this.appUpdaterManagerProvider = appUpdaterManagerProvider;
  }

  public static MembersInjector<SplashActivity> create(Provider<AppUpdaterManager> appUpdaterManagerProvider) {
    return new SplashActivity_MembersInjector(appUpdaterManagerProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // The provider is asked once per call, so whether two activities share a manager depends on
    // that provider.
    injectAppUpdaterManager(instance, appUpdaterManagerProvider.get());
  }

  public static void injectAppUpdaterManager(SplashActivity instance, AppUpdaterManager appUpdaterManager) {
    instance.appUpdaterManager = appUpdaterManager;
  }
}
