/*
 * Dagger module that supplies FeatureManager as VZFeatureManagerImpl, built from the
 * AppStateManager, Subscription and LedgerManager the graph provides.
 */
package com.zenrivio.verizon.dagger

import com.android.mcafee.features.FeatureManager
import com.android.mcafee.ledger.LedgerManager
import com.android.mcafee.storage.AppStateManager
import com.android.mcafee.subscription.Subscription
import com.zenrivio.verizon.features.VZFeatureManagerImpl

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

@Module()
class VZFeaturesModule {
    @Provides
    @Singleton
    fun provideFeatureManager(
        mAppStateManager: AppStateManager,
        subscription: Subscription,
        ledgerManager: LedgerManager
    ): FeatureManager {
        return VZFeatureManagerImpl(mAppStateManager, subscription, ledgerManager)
    }
}
