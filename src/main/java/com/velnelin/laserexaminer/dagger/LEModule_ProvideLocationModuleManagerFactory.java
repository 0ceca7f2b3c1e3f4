/*
 * Supplies a LocationModuleManager. Each get() asks the Context provider for a Context and passes
 * it to LEModule's method, which builds a new manager per call. The static method is the path both
 * routes share, and it turns a null return into a NullPointerException with the given message.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.laserexaminer.utils.LocationModuleManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Factory for LocationModuleManager from LEModule, built from a Context.
 */
public final class LEModule_ProvideLocationModuleManagerFactory implements Factory<LocationModuleManager> {
  private final LEModule module;

  private final Provider<Context> contextProvider;

  public LEModule_ProvideLocationModuleManagerFactory(LEModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LocationModuleManager get() {
    // A Context is requested on every call; with LEModule's binding it is always the application.
    return provideLocationModuleManager(module, contextProvider.get());
  }

  public static LEModule_ProvideLocationModuleManagerFactory create(LEModule module,
      Provider<Context> contextProvider) {
    return new LEModule_ProvideLocationModuleManagerFactory(module, contextProvider);
  }

  public static LocationModuleManager provideLocationModuleManager(LEModule instance,
      Context context) {
    return Preconditions.checkNotNull(instance.provideLocationModuleManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
