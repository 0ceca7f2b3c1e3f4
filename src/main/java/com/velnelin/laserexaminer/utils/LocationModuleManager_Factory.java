/*
 * Dagger factory that builds a LocationModuleManager from a provided Context. get() builds a new
 * manager on every call and keeps no instance itself. newInstance lets callers build one from a
 * Context they already hold.
 */
package com.velnelin.laserexaminer.utils;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LocationModuleManager_Factory implements Factory<LocationModuleManager> {
  private final Provider<Context> contextProvider;

  public LocationModuleManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationModuleManager get() {
    return newInstance(contextProvider.get());
  }

  public static LocationModuleManager_Factory create(Provider<Context> contextProvider) {
    return new LocationModuleManager_Factory(contextProvider);
  }

  public static LocationModuleManager newInstance(Context context) {
    return new LocationModuleManager(context);
  }
}
