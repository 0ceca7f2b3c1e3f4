/*
 * Supplies an AppUpdaterManager by handing a Context, resolved on each get, to
 * LEModule.provideAppUpdaterManager. The static helper turns a null result into an exception.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.laserexaminer.appUpdater.AppUpdaterManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LEModule_ProvideAppUpdaterManagerFactory implements Factory<AppUpdaterManager> {
  private final LEModule module;

  private final Provider<Context> contextProvider;

  /**
   * Stores the module and the Context provider without calling either.
   */
  public LEModule_ProvideAppUpdaterManagerFactory(LEModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdaterManager get() {
    // The Context provider is queried on every call, and the result is not kept here.
    return provideAppUpdaterManager(module, contextProvider.get());
  }

  public static LEModule_ProvideAppUpdaterManagerFactory create(LEModule module,
      Provider<Context> contextProvider) {
    return new LEModule_ProvideAppUpdaterManagerFactory(module, contextProvider);
  }

  public static AppUpdaterManager provideAppUpdaterManager(LEModule instance, Context context) {
    // A null manager from the module becomes a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideAppUpdaterManager(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
