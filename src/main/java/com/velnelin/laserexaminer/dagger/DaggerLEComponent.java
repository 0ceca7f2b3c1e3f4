/*
 * Builds the object graph for the app and fills the dependency fields of its activities, service,
 * fragment, application and LaserExaminerRx. The Builder collects an LEModule, which is required,
 * and an Industry4Module, which has a default. The constructor runs initialize once, wiring module
 * factories into providers in dependency order. Every provider except the Context one is wrapped
 * in DoubleCheck, so each object is created on first request and then reused by every injection
 * from this component. Each inject overload forwards to a private helper that pulls values from
 * those providers and assigns them through the target's static MembersInjector setters.
 */
package com.velnelin.laserexaminer.dagger;

import android.content.Context;

import com.velnelin.carelib.communication.Communication;
import com.velnelin.carelib.communication.CommunicationDelegate;
import com.velnelin.carelib.communication.DeviceFilter;
import com.velnelin.cloud.industry4.authenticator.IAuthenticator;
import com.velnelin.cloud.industry4.dataPublisher.IIndustry4ConnectionFactory;
import com.velnelin.cloud.industry4.gateway.TexaIndustry4Gateway;
import com.velnelin.laserexaminer.BaseLaserExaminerApplication;
import com.velnelin.laserexaminer.BaseLaserExaminerApplication_MembersInjector;
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment;
import com.velnelin.laserexaminer.app.firmware.FirmwareFragment_MembersInjector;
import com.velnelin.laserexaminer.app.home.HomeActivity;
import com.velnelin.laserexaminer.app.home.HomeActivity_MembersInjector;
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity;
import com.velnelin.laserexaminer.app.onboard.OnboardBaseActivity_MembersInjector;
import com.velnelin.laserexaminer.app.reports.ReportsActivity;
import com.velnelin.laserexaminer.app.reports.ReportsActivity_MembersInjector;
import com.velnelin.laserexaminer.app.settings.DeviceSettingsActivity;
import com.velnelin.laserexaminer.app.splash.SplashActivity;
import com.velnelin.laserexaminer.app.splash.SplashActivity_MembersInjector;
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity;
import com.velnelin.laserexaminer.app.wearProcedure.WearProcedureActivity_MembersInjector;
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService;
import com.velnelin.laserexaminer.app.wearProcedure.service.WearProcedureService_MembersInjector;
import com.velnelin.laserexaminer.appUpdater.AppUpdaterManager;
import com.velnelin.laserexaminer.gdpr.GdprAPI;
import com.velnelin.laserexaminer.industry4.Industry4Manager;
import com.velnelin.laserexaminer.industry4.connectionWatcher.LaserExaminerConnectionWatcherImpl;
import com.velnelin.laserexaminer.industry4.deviceInfo.DeviceInfoProvider;
import com.velnelin.laserexaminer.industry4.gatewayID.GatewayIDProvider;
import com.velnelin.laserexaminer.industry4.ipAddress.IpAddressProvider;
import com.velnelin.laserexaminer.rx.LaserExaminerRx;
import com.velnelin.laserexaminer.rx.LaserExaminerRx_MembersInjector;
import com.velnelin.laserexaminer.utils.LocationModuleManager;
import com.velnelin.laserexaminer.utils.NetworkConnectionStateMonitor;
import com.velnelin.laserexaminerlib.core.FirmwareManager;
import com.velnelin.laserexaminerlib.core.MirroringManager;
import com.velnelin.laserexaminerlib.web.HttpTexaService;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerLEComponent implements LEComponent {
  /**
   * Each get() calls the module's context method again, and dependants receive this raw provider
   * rather than a cached value.
   */
  private Provider<Context> provideContext$app_texaProductionReleaseProvider;

  private Provider<AppUpdaterManager> provideAppUpdaterManagerProvider;

  private Provider<CommunicationDelegate> provideCommunicationDelegate$app_texaProductionReleaseProvider;

  private Provider<DeviceFilter> provideDeviceFilter$app_texaProductionReleaseProvider;

  private Provider<Communication> provideCommunication$app_texaProductionReleaseProvider;

  private Provider<GdprAPI> provideGdpr$app_texaProductionReleaseProvider;

  private Provider<HttpTexaService> provideHttpTexaService$app_texaProductionReleaseProvider;

  private Provider<MirroringManager> provideLeMirroringManager$app_texaProductionReleaseProvider;

  private Provider<FirmwareManager> provideLeFirmwareManager$app_texaProductionReleaseProvider;

  private Provider<LaserExaminerRx> provideLaserExaminerRx$app_texaProductionReleaseProvider;

  private Provider<LocationModuleManager> provideLocationModuleManagerProvider;

  private Provider<NetworkConnectionStateMonitor> provideNetworkConnectionStateMonitor$app_texaProductionReleaseProvider;

  private Provider<IAuthenticator> provideAuthenticatorProvider;

  private Provider<GatewayIDProvider> provideGatewayIDProvider;

  private Provider<IIndustry4ConnectionFactory> provideDataPublisherFactoryProvider;

  private Provider<DeviceInfoProvider> provideDeviceInfoProvider;

  private Provider<IpAddressProvider> provideIPProvider;

  private Provider<TexaIndustry4Gateway> provideGatewayProvider;

  private Provider<LaserExaminerConnectionWatcherImpl> provideLaserConnectionWatcherProvider;

  /**
   * Holds the Industry4Manager. It is the last provider assigned in initialize because it depends
   * on four other providers.
   */
  private Provider<Industry4Manager> provideIndustry4ModuleProvider;

  /**
   * Private, so components are made only through Builder.build, which ensures both modules are
   * non-null before initialize runs.
   */
  private DaggerLEComponent(LEModule lEModuleParam, Industry4Module industry4ModuleParam) {
    initialize(lEModuleParam, industry4ModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final LEModule lEModuleParam, final Industry4Module industry4ModuleParam) {
    this.provideContext$app_texaProductionReleaseProvider = LEModule_ProvideContext$app_texaProductionReleaseFactory.create(lEModuleParam);
    this.provideAppUpdaterManagerProvider = DoubleCheck.provider(LEModule_ProvideAppUpdaterManagerFactory.create(lEModuleParam, provideContext$app_texaProductionReleaseProvider));
    this.provideCommunicationDelegate$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideCommunicationDelegate$app_texaProductionReleaseFactory.create(lEModuleParam));
    this.provideDeviceFilter$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideDeviceFilter$app_texaProductionReleaseFactory.create(lEModuleParam));
    // Communication needs the delegate and the device filter, so both are assigned just above. All
    // three are cached, so every target that receives a Communication gets the same object.
    this.provideCommunication$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideCommunication$app_texaProductionReleaseFactory.create(lEModuleParam, provideCommunicationDelegate$app_texaProductionReleaseProvider, provideDeviceFilter$app_texaProductionReleaseProvider));
    this.provideGdpr$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideGdpr$app_texaProductionReleaseFactory.create(lEModuleParam));
    this.provideHttpTexaService$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideHttpTexaService$app_texaProductionReleaseFactory.create(lEModuleParam));
    // MirroringManager's factory is given the cached HttpTexaService provider.
    // OnboardBaseActivity, WearProcedureActivity, WearProcedureService and ReportsActivity draw
    // their HttpTexaService from that same provider.
    this.provideLeMirroringManager$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideLeMirroringManager$app_texaProductionReleaseFactory.create(lEModuleParam, provideHttpTexaService$app_texaProductionReleaseProvider));
    this.provideLeFirmwareManager$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideLeFirmwareManager$app_texaProductionReleaseFactory.create(lEModuleParam));
    // The module builds this LaserExaminerRx with no other providers in its factory arguments. The
    // inject(LaserExaminerRx) overload is the route that supplies mirroring and firmware managers
    // to a LaserExaminerRx.
    this.provideLaserExaminerRx$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideLaserExaminerRx$app_texaProductionReleaseFactory.create(lEModuleParam));
    // Among the targets here, only OnboardBaseActivity receives this LocationModuleManager.
    this.provideLocationModuleManagerProvider = DoubleCheck.provider(LEModule_ProvideLocationModuleManagerFactory.create(lEModuleParam, provideContext$app_texaProductionReleaseProvider));
    this.provideNetworkConnectionStateMonitor$app_texaProductionReleaseProvider = DoubleCheck.provider(LEModule_ProvideNetworkConnectionStateMonitor$app_texaProductionReleaseFactory.create(lEModuleParam));
    this.provideAuthenticatorProvider = DoubleCheck.provider(Industry4Module_ProvideAuthenticatorFactory.create(industry4ModuleParam, provideContext$app_texaProductionReleaseProvider));
    this.provideGatewayIDProvider = DoubleCheck.provider(Industry4Module_ProvideGatewayIDProviderFactory.create(industry4ModuleParam, provideContext$app_texaProductionReleaseProvider));
    // This is the Industry4 chain. The authenticator and gateway ID feed the data publisher
    // factory, which together with the gateway ID feeds the gateway. The gateway then feeds the
    // connection watcher, and with the device info it feeds the Industry4Manager.
    this.provideDataPublisherFactoryProvider = DoubleCheck.provider(Industry4Module_ProvideDataPublisherFactoryFactory.create(industry4ModuleParam, provideContext$app_texaProductionReleaseProvider, provideAuthenticatorProvider, provideGatewayIDProvider));
    this.provideGatewayProvider = DoubleCheck.provider(Industry4Module_ProvideGatewayFactory.create(industry4ModuleParam, provideContext$app_texaProductionReleaseProvider, provideDataPublisherFactoryProvider, provideGatewayIDProvider));
    this.provideLaserConnectionWatcherProvider = DoubleCheck.provider(Industry4Module_ProvideLaserConnectionWatcherFactory.create(industry4ModuleParam, provideGatewayProvider));
    // Must stay before the next line, which captures provideIPProvider for the device info
    // factory.
    this.provideIPProvider = DoubleCheck.provider(Industry4Module_ProvideIPProviderFactory.create(industry4ModuleParam, provideContext$app_texaProductionReleaseProvider));
    this.provideDeviceInfoProvider = DoubleCheck.provider(Industry4Module_ProvideDeviceInfoProviderFactory.create(industry4ModuleParam, provideIPProvider, provideGatewayIDProvider));
    // The gateway provider passed here is the same cached one BaseLaserExaminerApplication
    // receives its gateway from. So at most one gateway exists per component, no matter which of
    // the two is injected first.
    this.provideIndustry4ModuleProvider = DoubleCheck.provider(Industry4Module_ProvideIndustry4ModuleFactory.create(industry4ModuleParam, provideGatewayProvider, provideLaserConnectionWatcherProvider, provideDeviceInfoProvider, provideGatewayIDProvider));
  }

  /**
   * Each inject overload forwards to a private helper. The helpers call the targets' static
   * MembersInjector setters with this component's providers instead of creating MembersInjector
   * instances.
   */
  @Override
  public void inject(SplashActivity target) {
    injectSplashActivity(target);
  }

  @Override
  public void inject(HomeActivity target) {
    injectHomeActivity(target);
  }

  @Override
  public void inject(OnboardBaseActivity target) {
    injectOnboardBaseActivity(target);
  }

  @Override
  public void inject(WearProcedureActivity target) {
    injectWearProcedureActivity(target);
  }

  @Override
  public void inject(WearProcedureService target) {
    injectWearProcedureService(target);
  }

  @Override
  public void inject(LaserExaminerRx target) {
    injectLaserExaminerRx(target);
  }

  @Override
  public void inject(ReportsActivity target) {
    injectReportsActivity(target);
  }

  @Override
  public void inject(BaseLaserExaminerApplication target) {
    injectBaseLaserExaminerApplication(target);
  }

  @Override
  public void inject(FirmwareFragment target) {
    injectFirmwareFragment(target);
  }

  private SplashActivity injectSplashActivity(SplashActivity instance) {
    // Builds the AppUpdaterManager on the first splash injection if nothing built it earlier;
    // later injections reuse it.
    SplashActivity_MembersInjector.injectAppUpdaterManager(instance, provideAppUpdaterManagerProvider.get());
    return instance;
  }

  private HomeActivity injectHomeActivity(HomeActivity instance) {
    // HomeActivity shares its Communication with OnboardBaseActivity, WearProcedureActivity,
    // WearProcedureService and FirmwareFragment, since all of them read the same cached provider.
    HomeActivity_MembersInjector.injectCommunication(instance, provideCommunication$app_texaProductionReleaseProvider.get());
    HomeActivity_MembersInjector.injectGdprAPI(instance, provideGdpr$app_texaProductionReleaseProvider.get());
    return instance;
  }

  private OnboardBaseActivity injectOnboardBaseActivity(OnboardBaseActivity instance) {
    // Six fields are set in a fixed order; a provider that throws leaves the later fields of the
    // activity unset.
    OnboardBaseActivity_MembersInjector.injectCommunication(instance, provideCommunication$app_texaProductionReleaseProvider.get());
    OnboardBaseActivity_MembersInjector.injectHttpTexaService(instance, provideHttpTexaService$app_texaProductionReleaseProvider.get());
    OnboardBaseActivity_MembersInjector.injectMirroringManager(instance, provideLeMirroringManager$app_texaProductionReleaseProvider.get());
    OnboardBaseActivity_MembersInjector.injectFirmwareManager(instance, provideLeFirmwareManager$app_texaProductionReleaseProvider.get());
    OnboardBaseActivity_MembersInjector.injectLaserExaminerRx(instance, provideLaserExaminerRx$app_texaProductionReleaseProvider.get());
    OnboardBaseActivity_MembersInjector.injectLocationManager(instance, provideLocationModuleManagerProvider.get());
    return instance;
  }

  private WearProcedureActivity injectWearProcedureActivity(WearProcedureActivity instance) {
    // Same order as WearProcedureActivity_MembersInjector.injectMembers. The Industry4Manager
    // comes from provideIndustry4ModuleProvider.
    WearProcedureActivity_MembersInjector.injectCommunication(instance, provideCommunication$app_texaProductionReleaseProvider.get());
    WearProcedureActivity_MembersInjector.injectHttpTexaService(instance, provideHttpTexaService$app_texaProductionReleaseProvider.get());
    WearProcedureActivity_MembersInjector.injectLaserExaminerRx(instance, provideLaserExaminerRx$app_texaProductionReleaseProvider.get());
    WearProcedureActivity_MembersInjector.injectNetworkConnectionStateMonitor(instance, provideNetworkConnectionStateMonitor$app_texaProductionReleaseProvider.get());
    WearProcedureActivity_MembersInjector.injectIndustry4Manager(instance, provideIndustry4ModuleProvider.get());
    return instance;
  }

  private WearProcedureService injectWearProcedureService(WearProcedureService instance) {
    // The service's mCommunication and laserExaminerManager fields receive the shared
    // Communication and MirroringManager, matching what the activities above are given.
    WearProcedureService_MembersInjector.injectMCommunication(instance, provideCommunication$app_texaProductionReleaseProvider.get());
    WearProcedureService_MembersInjector.injectLaserExaminerRx(instance, provideLaserExaminerRx$app_texaProductionReleaseProvider.get());
    WearProcedureService_MembersInjector.injectLaserExaminerManager(instance, provideLeMirroringManager$app_texaProductionReleaseProvider.get());
    WearProcedureService_MembersInjector.injectHttpTexaService(instance, provideHttpTexaService$app_texaProductionReleaseProvider.get());
    WearProcedureService_MembersInjector.injectFirmwareManager(instance, provideLeFirmwareManager$app_texaProductionReleaseProvider.get());
    return instance;
  }

  private LaserExaminerRx injectLaserExaminerRx(LaserExaminerRx instance) {
    // Only the target passed in is filled. The instance cached in the LaserExaminerRx provider is
    // not touched unless that same object is the target.
    LaserExaminerRx_MembersInjector.injectMirroringManager(instance, provideLeMirroringManager$app_texaProductionReleaseProvider.get());
    LaserExaminerRx_MembersInjector.injectFirmwareManager(instance, provideLeFirmwareManager$app_texaProductionReleaseProvider.get());
    return instance;
  }

  private ReportsActivity injectReportsActivity(ReportsActivity instance) {
    ReportsActivity_MembersInjector.injectHttpTexaService(instance, provideHttpTexaService$app_texaProductionReleaseProvider.get());
    // ReportsActivity gets the same NetworkConnectionStateMonitor instance as
    // WearProcedureActivity.
    ReportsActivity_MembersInjector.injectNetworkMonitor(instance, provideNetworkConnectionStateMonitor$app_texaProductionReleaseProvider.get());
    return instance;
  }

  private BaseLaserExaminerApplication injectBaseLaserExaminerApplication(
      BaseLaserExaminerApplication instance) {
    // The application receives the same cached TexaIndustry4Gateway that the connection watcher
    // and Industry4Manager factories were wired to in initialize.
    BaseLaserExaminerApplication_MembersInjector.injectGateway(instance, provideGatewayProvider.get());
    return instance;
  }

  private FirmwareFragment injectFirmwareFragment(FirmwareFragment instance) {
    // FirmwareFragment shares its FirmwareManager with the OnboardBaseActivity,
    // WearProcedureService and LaserExaminerRx injections.
    FirmwareFragment_MembersInjector.injectCommunication(instance, provideCommunication$app_texaProductionReleaseProvider.get());
    FirmwareFragment_MembersInjector.injectFirmwareManager(instance, provideLeFirmwareManager$app_texaProductionReleaseProvider.get());
    FirmwareFragment_MembersInjector.injectLaserExaminerRx(instance, provideLaserExaminerRx$app_texaProductionReleaseProvider.get());
    return instance;
  }

  @Override
  public void inject(DeviceSettingsActivity deviceSettingsActivity) {
  }

  /**
   * Collects modules for build(). The setters may be called in any order and more than once, with
   * the last value winning.
   */
  public static final class Builder {
    private LEModule lEModule;

    private Industry4Module industry4Module;

    private Builder() {
    }

    public Builder lEModule(LEModule lEModule) {
      // Rejects null with a NullPointerException, so a module that has been set cannot be cleared
      // back to null.
      this.lEModule = Preconditions.checkNotNull(lEModule);
      return this;
    }

    public Builder industry4Module(Industry4Module industry4Module) {
      this.industry4Module = Preconditions.checkNotNull(industry4Module);
      return this;
    }

    public LEComponent build() {
      // Throws IllegalStateException when lEModule was never set, since it has no default. An
      // unset industry4Module is replaced by a new Industry4Module made with its no-argument
      // constructor.
      Preconditions.checkBuilderRequirement(lEModule, LEModule.class);
      if (industry4Module == null) {
        this.industry4Module = new Industry4Module();
      }
      // The modules are passed once into initialize, so later setter calls on this Builder do not
      // affect the built component. Calling build() again makes an independent component with its
      // own DoubleCheck caches.
      return new DaggerLEComponent(lEModule, industry4Module);
    }
  }
}
