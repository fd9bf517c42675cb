/*
 * Reads the platform's unused-app-restriction status, reports it as a user attribute and an
 * analytics event, and shows a settings dialog no more than once per waiting period.
 * onWirelessFlow stores the settings object and asks PackageManagerCompat for the status as a
 * future. handleHibernationStatus turns the status into a label, sends it on a background thread,
 * and then either finishes the task or opens the dialog. The dialog's callbacks finish the task,
 * and opening settings also starts a new status check.
 */
package com.zenrivio.fragments

import androidx.core.content.ContextCompat
import androidx.core.content.PackageManagerCompat
import com.google.common.util.concurrent.ListenableFuture
import com.elmetor.analytics.api.Track
import com.zenrivio.activities.identity.dialogs.AppHibernationSettingDialog
import com.zenrivio.android.concurrent.BackgroundExecutor
import com.zenrivio.android.partner.analytics.AnalyticsHelper
import com.zenrivio.android.logging.Logger as MessagingLogger
import com.zenrivio.report.Report
import com.zenrivio.report.ReportSession
import com.zenrivio.report.ReportSessionImpl
import com.zenrivio.android.logging.Logger
import com.zenrivio.verizon.settings.VerizonSettings
import com.quavevex.suite.R

class VZWHibernationFragment : VerizonTaskFragment(), AppHibernationSettingDialog.DialogListener {

    companion object {
        private val TAG3: String = VZWHibernationFragment::class.java.simpleName
    }

    /**
     * Set in onWirelessFlow. Because it is lateinit, it must be set before a status result reaches
     * handleHibernationStatus, which reads the last-shown timestamp from it.
     */
    private lateinit var partnerStateManager: VerizonSettings

    override fun onWirelessFlow() {
        Logger.debug(TAG3, "Executing Hibernation task")
        partnerStateManager = VerizonSettings.getInstance(context)
        scheduleStatusCheck()
    }

    private fun scheduleStatusCheck() {
        val statusCheckFuture = PackageManagerCompat.getUnusedAppRestrictionsStatus(requireContext())
        // The listener runs on the main executor after the future completes, so future.get() in
        // onStatusFuture returns without blocking.
        statusCheckFuture.addListener(
            { this.onStatusFuture(this, statusCheckFuture) },
            ContextCompat.getMainExecutor(requireContext()))
    }

    private fun onStatusFuture(fragment: VZWHibernationFragment, future: ListenableFuture<Int>) {
        // If the future failed, get rethrows the failure, and nothing here catches it.
        val status = (future.get()) as Int
        fragment.handleHibernationStatus(status)
    }

    private fun handleHibernationStatus(status: Int) {
        var statusStr =  getString(R.string.hibernation_default)
        try {
            // fromValue may throw for a status it does not map. In that case the catch keeps the
            // default label, so an unmapped status is still logged and reported.
            statusStr =  HibernationStatus.fromValue(status).toString()
        } catch (ex: Exception) {
            // unknown value: keep the default label
        }
        Logger.debug(TAG3, "Hibernation Status : " + status + " - " + statusStr)
        sendUserAttribute(statusStr)
        if (status == 0 || status == 1 || status == 2) { // error, feature not available or disabled
            finishTask()
        } else {
            // If the dialog was last shown three days ago, the difference is below the limit and
            // the task just finishes.
            val lastShownTimestamp = partnerStateManager.getAutoRevokeTimestamp()
            // seven days in milliseconds
            if ((System.currentTimeMillis() - lastShownTimestamp) > 604800000L) {
                showSettingsDialog()
            } else {
                Logger.debug(TAG3, "Seven days time period is not yet over")
                finishTask()
            }
        }
    }

    private fun sendUserAttribute(status: String) {
        val fragment = this
        // Tracking and report sending run off the main thread. The captured fragment supplies the
        // context, which is null if the fragment has detached by the time this runs.
        BackgroundExecutor.execute {
            setUserAttribute(status, fragment)
        }
    }


    private fun setUserAttribute(autoRevokePermissionStatus: String, fragment: VZWHibernationFragment) {
        Logger.debug(TAG3, "Trying to set attribute auto_revoke_permission_status = $autoRevokePermissionStatus")
        Track.userAttribute().add("auto_revoke_permission_status", autoRevokePermissionStatus).finish()
        fragment.reportAutoRevokeEvent(autoRevokePermissionStatus);
    }

    private fun showSettingsDialog() {
        AppHibernationSettingDialog.show11(childFragmentManager, this)
        // The time is saved when the dialog opens, so the next check measures from this moment.
        VerizonSettings.getInstance(context).setAutoRevokeTimestamp(System.currentTimeMillis())
    }

    override fun onClosed() {
        finishTask()
    }

    override fun onSettingsOpened() {
        // Checks again after the user visits settings, so the new status is reported. The task
        // still finishes right away without waiting for that result.
        scheduleStatusCheck()
        finishTask()
    }


    private fun reportAutoRevokeEvent(label: String) {
        val session: ReportSession = ReportSessionImpl(context)
        // When the session is disabled, no event is built or sent.
        if (session.isEnabled()) {
            val item: Report = AnalyticsHelper.createEvent(context)
            item.putField("event", "auto_revoke_permission_status")
            item.putField("label", label)
            item.putField("trigger", "AppLaunch")
            item.putField("category", "Application")
            item.putField("feature", "General")
            item.putField("interactive", "false")
            item.putField("userInitiated", "false")
            item.putField("desired", "false")
            item.putField("feature", "AutoRevokePermission");
            session.send(item)
            if (MessagingLogger.isLoggable(TAG3, 3)) {
                MessagingLogger.debug(TAG3, "AutoRevokePermissionStatusEvent $item")
            }
        }
    }
}
