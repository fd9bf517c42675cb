/*
 * Builds ReportManagerImpl instances for Dagger from an Application and an AppStateManager taken
 * from two providers. create wraps the providers, and get resolves both on each call and hands
 * them to newInstance, which calls the constructor directly.
 */
package com.zenrivio.android.analytics.report;

import android.app.Application;

import com.android.mcafee.storage.AppStateManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ReportManagerImpl_Factory implements Factory<ReportManagerImpl> {
  private final Provider<Application> applicationProvider;

  private final Provider<AppStateManager> appStateManagerProvider;

  public ReportManagerImpl_Factory(Provider<Application> applicationProvider,
      Provider<AppStateManager> appStateManagerProvider) {
    this.applicationProvider = applicationProvider;
    this.appStateManagerProvider = appStateManagerProvider;
  }

  @Override
  public ReportManagerImpl get() {
    // Each call resolves both dependencies and constructs a new ReportManagerImpl; this factory
    // keeps no instance.
    return newInstance(applicationProvider.get(), appStateManagerProvider.get());
  }

  public static ReportManagerImpl_Factory create(Provider<Application> applicationProvider,
      Provider<AppStateManager> appStateManagerProvider) {
    return new ReportManagerImpl_Factory(applicationProvider, appStateManagerProvider);
  }

  // Usable without providers when both dependencies are already resolved; the arguments go to the
  // constructor in the same order.
  public static ReportManagerImpl newInstance(Application application,
      AppStateManager storageManager) {
    return new ReportManagerImpl(application, storageManager);
  }
}
