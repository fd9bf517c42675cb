/*
 * Asks the user for VPN permission and reports the outcome to a ResultReceiver carried in the
 * launching intent. startVpnPermissionActivity puts the receiver into the extras. onCreate
 * launches the system consent intent from VpnService.prepare, and onActivityResult reads the
 * receiver back to send RESULT_OK or RESULT_CANCELED. Both paths record analytics steps.
 */
package com.lanrinor.sdk.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.os.ResultReceiver
import com.lanrinor.sdk.analytics.PolarAnalyticsController
import com.lanrinor.sdk.client.TBLog

class VpnPermissionActivity : Activity() {
    companion object {
        private const val VPN_PERMISSION_REQUEST_CODE = 7824
        private const val KEY_RECEIVER = "KEY_RECEIVER"

        /**
         * VpnService.prepare returns null when permission is already granted, and otherwise the
         * system consent intent.
         */
        fun prepareVpnService(context: Context) : Intent? {
            return VpnService.prepare(context)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this activity; the receiver
         * travels as a Parcelable extra and may be null.
         */
        fun startVpnPermissionActivity(context: Context, permissionReceiver: PermissionResultReceiver?) {
            context.startActivity(
                Intent(context, VpnPermissionActivity::class.java)
                    .putExtra(KEY_RECEIVER, permissionReceiver)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun finish() {
        super.finish()
        // Zero animation resources remove the exit transition when the activity closes.
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val receiver: ResultReceiver? =
            intent.getParcelableExtra(KEY_RECEIVER)

        if (receiver != null) {
            // The request code and RESULT_OK must both match, so a dismissed consent dialog
            // (RESULT_CANCELED) reports failure.
            if (requestCode == VPN_PERMISSION_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
                PolarAnalyticsController.endOfUserAuthorizationStep(true)
                receiver.send(Activity.RESULT_OK, Bundle())
            } else {
                PolarAnalyticsController.endOfUserAuthorizationStep(false)
                receiver.send(Activity.RESULT_CANCELED, Bundle())
            }
        } else {
            // Without a receiver, the caller cannot be told the result, so analytics records
            // failure and the error is only logged.
            PolarAnalyticsController.endOfUserAuthorizationStep(false)
            TBLog.e("VpnPermissionActivity", "ResultReceiver is null, thus no Activity result can be sent.")
        }
        // The activity finishes on every path once a result has arrived.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK step ends before the consent prompt appears; the authorization step is closed
        // later in onActivityResult.
        PolarAnalyticsController.endOfSdkStep()

        // Ask the user for VPN permission if it has not been granted yet.
        prepareVpnService(this)?.let { intent ->
            startActivityForResult(intent, VPN_PERMISSION_REQUEST_CODE)
        }
    }
}
