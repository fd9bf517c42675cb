/*
 * Builds ExternalDataProviderImpl instances for Dagger by passing a LedgerManager from its
 * provider to the constructor. get asks the provider on each call, so each call produces a new
 * object.
 */
package com.zenrivio.android.analytics.providers;

import com.android.mcafee.ledger.LedgerManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;

import javax.inject.Provider;

@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ExternalDataProviderImpl_Factory implements Factory<ExternalDataProviderImpl> {
  private final Provider<LedgerManager> ledgerManagerProvider;

  public ExternalDataProviderImpl_Factory(Provider<LedgerManager> ledgerManagerProvider) {
    this.ledgerManagerProvider = ledgerManagerProvider;
  }

  @Override
  public ExternalDataProviderImpl get() {
    return newInstance(ledgerManagerProvider.get());
  }

  public static ExternalDataProviderImpl_Factory create(
      Provider<LedgerManager> ledgerManagerProvider) {
    return new ExternalDataProviderImpl_Factory(ledgerManagerProvider);
  }

  // Static entry point that takes an already resolved LedgerManager, for callers that hold the
  // dependency without a provider.
  public static ExternalDataProviderImpl newInstance(LedgerManager ledgerManager) {
    return new ExternalDataProviderImpl(ledgerManager);
  }
}
