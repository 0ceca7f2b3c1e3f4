/*
 * Supplies a Context from LEModule.provideContext$app_texaProductionRelease, with no further
 * inputs. get forwards to the static helper, which throws on a null result.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LEModule_ProvideContext$app_texaProductionReleaseFactory implements Factory<Context> {
  private final LEModule module;

  public LEModule_ProvideContext$app_texaProductionReleaseFactory(LEModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    // Asks the module on every call, so the returned Context is whatever the module yields at that
    // moment.
    return provideContext$app_texaProductionRelease(module);
  }

  public static LEModule_ProvideContext$app_texaProductionReleaseFactory create(LEModule module) {
    return new LEModule_ProvideContext$app_texaProductionReleaseFactory(module);
  }

  public static Context provideContext$app_texaProductionRelease(LEModule instance) {
    // Turns a null Context into a NullPointerException with this message.
    return Preconditions.checkNotNull(instance.provideContext$app_texaProductionRelease(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
