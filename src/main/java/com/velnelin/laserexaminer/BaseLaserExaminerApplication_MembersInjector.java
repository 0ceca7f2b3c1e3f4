/*
 * Fills the gateway field of a BaseLaserExaminerApplication through Dagger's MembersInjector. The
 * constructor or create keeps the provider, and injectMembers asks it for a gateway on each call
 * and writes that gateway into the instance.
 */
package com.velnelin.laserexaminer;

import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields of a BaseLaserExaminerApplication from the providers given at construction.
 */
public final class BaseLaserExaminerApplication_MembersInjector implements MembersInjector<BaseLaserExaminerApplication> {
  private final Provider<TexaIndustry4Gateway> gatewayProvider;

  public BaseLaserExaminerApplication_MembersInjector(Provider<TexaIndustry4Gateway> gatewayProvider) {
    this.gatewayProvider = gatewayProvider;
  }

  public static MembersInjector<BaseLaserExaminerApplication> create(Provider<TexaIndustry4Gateway> gatewayProvider) {
    return new BaseLaserExaminerApplication_MembersInjector(gatewayProvider);
  }

  @Override
  public void injectMembers(BaseLaserExaminerApplication instance) {
    // Whether each call gets a new gateway or a shared one depends on the provider.
    injectGateway(instance, gatewayProvider.get());
  }

  /**
   * Assigns the field directly, so that field cannot be private and the instance must not be null.
   */
  public static void injectGateway(BaseLaserExaminerApplication instance, TexaIndustry4Gateway gateway) {
    instance.gateway = gateway;
  }
}
