/*
 * Extends the base feature manager so that a second JSON definition, read through
 * mAppStateManager, can change or add feature entries after the base class fills featureMap. Only
 * names that mapVzFeatures recognizes take part, and their details come from the overridden
 * getFeatureDetail.
 */
package com.zenrivio.verizon.features

import com.android.mcafee.features.Feature
import com.android.mcafee.features.FeatureDetails
import com.android.mcafee.features.FeatureManagerImplNew
import com.android.mcafee.features.FeaturesData
import com.android.mcafee.ledger.LedgerManager
import com.android.mcafee.storage.AppStateManager
import com.android.mcafee.subscription.Subscription

import java.util.HashMap

class VZFeatureManagerImpl(
    private val appStateManager: AppStateManager,
    private val mSubscription: Subscription,
    private val ledgerManager: LedgerManager
) : FeatureManagerImplNew(appStateManager, mSubscription, ledgerManager) {

    /**
     * super must run first, because the merge below assumes featureMap already holds the base
     * entries and lets the JSON win over them.
     */
    override fun initializeProductDefinition() {
        super.initializeProductDefinition()
        val vzFeatures = mapVzFeatures(parseProductDefinition(mAppStateManager.vzFeatureJSON))
        for (feature in vzFeatures.keys) {
            if (featureMap.containsKey(feature)) {
                val existingFeature: FeatureDetails? = featureMap.get(feature)
                val incomingFeature: FeatureDetails? = vzFeatures.get(feature)
                // For a feature already present, only visible and status are copied. Example: base
                // VPN has visible=false and status="disabled", and the JSON gives true and
                // "enabled"; VPN ends up visible and enabled, with its other details unchanged.
                if (existingFeature != null && incomingFeature != null) {
                    existingFeature.visible = incomingFeature.visible
                    existingFeature.status = incomingFeature.status
                }
            } else {
                // The key comes from vzFeatures.keys, so the lookup finds a value.
                featureMap.put(feature, vzFeatures[feature]!!)
            }

        }

    }

    /**
     * Convert List<FeaturesData> to Map<Feature, FeatureDetails>
     * @param vzFeatures List to maps
     * @return <Feature, FeatureDetails> map
     */
    private fun mapVzFeatures(vzFeatures: List<FeaturesData>): kotlin.collections.Map<Feature, FeatureDetails> {
        // Names are trimmed and compared case-sensitively against three constants. Any other name
        // is dropped, and a repeated name replaces the earlier entry.
        val vzFeatureMap: MutableMap<Feature, FeatureDetails> = HashMap()

        for (featuresData in vzFeatures) {
            val featureName = featuresData.name.trim()
            if (featureName == EMAIL_MONITORING) {
                vzFeatureMap.put(
                    Feature.EMAIL_MONITORING,
                    getFeatureDetail(featuresData)
                )
            } else if (featureName == VPN) {
                vzFeatureMap.put(
                    Feature.VPN, getFeatureDetail(featuresData)
                )
            } else if (featureName == SECURITY_ADVISOR) {
                vzFeatureMap.put(
                    Feature.SECURITY_ADVISOR, getFeatureDetail(featuresData)
                )
            }
        }
        return vzFeatureMap
    }

    /**
     * Starts from the base details, then overrides only the fields present in the JSON. Status
     * "TRUE" or "true" becomes "enabled", any other string such as "disabled" is kept as given,
     * and null leaves the base value.
     */
    override fun getFeatureDetail(featuresData: FeaturesData): FeatureDetails {
        val mFeatureDetails: FeatureDetails = super.getFeatureDetail(featuresData)
        val visible = featuresData.visible
        if (visible != null) {
            mFeatureDetails.visible = visible
        }
        val status = featuresData.status
        if (status != null) {
            if (status.equals("true", ignoreCase = true)) mFeatureDetails.status =
                "enabled"
            else mFeatureDetails.status = status
        }
        return mFeatureDetails
    }

    fun getAppStateManager(): AppStateManager {
        return appStateManager
    }

    fun getLedgerManager(): LedgerManager {
        return ledgerManager
    }

    fun getMSubscription(): Subscription {
        return mSubscription
    }

}
