/*
 * Builds identity analytics events and sends each one through the report session as an "event"
 * report. Tracker.event returns at once when the session is off. Otherwise it fills the report
 * with the event name, the fixed feature and category "Identity", and each non-null caller field.
 * Each track method sends one event with a single campaign field.
 */
package com.zenrivio.identity.analytics

import android.content.Context
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.report.reporting.ReportFactory

/**
 * Identity monitoring's analytics events, sent as "event" reports through the report session.
 */
object IdentityAnalytics {
    @JvmField
    val tracker = Tracker()

    class Tracker {
        /** Sends one event; fields with a null value are left out. */
        fun event(context: Context, event: String, fields: Map<String, String?>) {
            val session = ReportSessionImpl(context)
            // When reporting is off, no report is built or sent.
            if (!session.isEnabled()) {
                return
            }
            val report = ReportFactory.createReport("event")
            report.putField("event", event)
            report.putField("feature", "Identity")
            report.putField("category", "Identity")
            for ((name, value) in fields) {
                if (value != null) report.putField(name, value)
            }
            session.send(report)
        }

        fun trackCampaignId(context: Context, campaignId: String) {
            event(context, "identity_campaign", mapOf("Product_CampaignId" to campaignId))
        }

        fun trackAppsFlyerCid(context: Context, cid: String) {
            event(context, "identity_appsflyer_cid", mapOf("Product_AppsFlyerCid" to cid))
        }

        fun trackAppsFlyerCampaign(context: Context, campaign: String) {
            event(context, "identity_appsflyer_campaign", mapOf("Product_AppsFlyerCampaign" to campaign))
        }
    }
}
