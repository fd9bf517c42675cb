/*
 * Builds ExternalDependencyProviderImpl objects for dependency injection. The factory keeps three
 * providers that it receives at construction. Each get() call resolves all three and passes them
 * to newInstance, which calls the constructor. create is the static way to build the factory.
 * newInstance lets a caller build an instance from dependencies that are already resolved.
 */
package com.zenrivio.dws.provider;

import com.android.mcafee.providers.ConfigManager;
import com.android.mcafee.providers.UserInfoProvider;
import com.android.mcafee.storage.AppStateManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExternalDependencyProviderImpl_Factory implements Factory<ExternalDependencyProviderImpl> {
  private final Provider<AppStateManager> appStateManagerProvider;

  private final Provider<ConfigManager> configManagerProvider;

  private final Provider<UserInfoProvider> userInfoProvider;

  public ExternalDependencyProviderImpl_Factory(Provider<AppStateManager> appStateManagerProvider,
      Provider<ConfigManager> configManagerProvider,
      Provider<UserInfoProvider> userInfoProvider) {
    this.appStateManagerProvider = appStateManagerProvider;
    this.configManagerProvider = configManagerProvider;
    this.userInfoProvider = userInfoProvider;
  }

  @Override
  public ExternalDependencyProviderImpl get() {
    // The three providers are resolved in constructor-argument order on every call. Each get()
    // therefore returns a new ExternalDependencyProviderImpl, although the dependencies it
    // receives are only as fresh as each provider makes them.
    return newInstance(appStateManagerProvider.get(), configManagerProvider.get(), userInfoProvider.get());
  }

  public static ExternalDependencyProviderImpl_Factory create(
      Provider<AppStateManager> appStateManagerProvider,
      Provider<ConfigManager> configManagerProvider, Provider<UserInfoProvider> userInfoProvider) {
    return new ExternalDependencyProviderImpl_Factory(appStateManagerProvider, configManagerProvider, userInfoProvider);
  }

  public static ExternalDependencyProviderImpl newInstance(AppStateManager appStateManager,
      ConfigManager configManager, UserInfoProvider userInfoProvider) {
    return new ExternalDependencyProviderImpl(appStateManager, configManager, userInfoProvider);
  }
}
