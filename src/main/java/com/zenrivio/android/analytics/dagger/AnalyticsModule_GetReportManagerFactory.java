/*
 * Supplies a ReportManager to Dagger by calling AnalyticsModule.getReportManager with an
 * Application and an AppStateManager taken from two providers. The static create method wraps the
 * module and both providers. get asks both providers for their values and passes them to the
 * static getReportManager, which makes the module call and refuses a null result.
 */
package com.zenrivio.android.analytics.dagger;

import android.app.Application;

import com.android.mcafee.storage.AppStateManager;
import com.zenrivio.android.analytics.report.ReportManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AnalyticsModule_GetReportManagerFactory implements Factory<ReportManager> {
  private final AnalyticsModule module;

  private final Provider<Application> applicationProvider;

  private final Provider<AppStateManager> appStateManagerProvider;

  public AnalyticsModule_GetReportManagerFactory(AnalyticsModule module,
      Provider<Application> applicationProvider, Provider<AppStateManager> appStateManagerProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.appStateManagerProvider = appStateManagerProvider;
  }

  @Override
  public ReportManager get() {
    // Nothing is cached here: each call asks both providers again and calls the module method
    // again, so any reuse of one ReportManager has to come from the module method or from scoping
    // around this factory.
    return getReportManager(module, applicationProvider.get(), appStateManagerProvider.get());
  }

  public static AnalyticsModule_GetReportManagerFactory create(AnalyticsModule module,
      Provider<Application> applicationProvider, Provider<AppStateManager> appStateManagerProvider) {
    return new AnalyticsModule_GetReportManagerFactory(module, applicationProvider, appStateManagerProvider);
  }

  public static ReportManager getReportManager(AnalyticsModule instance, Application application,
      AppStateManager storageManager) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // callers never receive a null ReportManager from this path.
    return Preconditions.checkNotNullFromProvides(instance.getReportManager(application, storageManager));
  }
}
