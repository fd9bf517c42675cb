/*
 * Runs a periodic background check, scheduled under job id 1000, that reports an inactive status
 * while the account is not activated. The schedule function starts the work and must be called
 * before any run happens. Each run reads the activation flag from SettingsStore. While it is
 * false, ActivationStatusUpdater receives false; once it is true, the worker cancels its own job.
 */
package com.zenrivio.verizon.preeula

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.zenrivio.commandService.BaseWSWorker
import com.zenrivio.utils.JobScheduler2
import com.zenrivio.android.logging.Logger
import com.zenrivio.wsstorage.SettingsStore

class VZProtectAppActivationCheckWorker (
    private val context: Context,
    workerParameters: WorkerParameters
    ) : BaseWSWorker(context, workerParameters) {

    companion object {
        fun schedule(context: Context) {
            // Skips scheduling when job 1000 already exists, so repeated calls never queue
            // duplicates. The period 2592000000 ms is 30 × 86,400,000 ms per day.
            if (!isJobScheduled(context, 1000)) {
                // Runs every 30 days
                JobScheduler2.schedulePeriodicWork(context,
                    VZProtectAppActivationCheckWorker::class.java,
                    1000,
                    false,
                    true,
                    2592000000L)

                Logger.log("VZProtect",
                    "Periodic worker scheduled VZProtect (JobId = 1000, Period = 2592000000)"
                )
            } else {
                Logger.log("VZProtect", "Job Id 1000 is already scheduled")
            }
        }

        private fun isJobScheduled(context: Context, jobId: Int): Boolean {
            // findWork is keyed by string, so the numeric id 1000 is looked up as "1000".
            return JobScheduler2.findWork(context, jobId.toString())
        }

    }

    private val activationStatusUpdater = ActivationStatusUpdater(context)
    override fun doWork(): ListenableWorker.Result {
        Logger.log("VZProtect", "Started worker : doWork() - ${VZProtectAppActivationCheckWorker::class.simpleName}")
        val isAccountLinked = SettingsStore.getInstance(context).isActivated()
        if (!isAccountLinked) {
            // Repeats on every 30-day run for as long as the account stays unlinked.
            activationStatusUpdater.updateActivationStatus(false)
        } else {
            // After activation the periodic job is removed, and only another schedule call
            // recreates it.
            cancelWorker()
        }
        // Reports success in both branches, so WorkManager does not retry the run.
        return ListenableWorker.Result.success()
    }

    private fun cancelWorker() {
        Logger.log("VZProtect", "Cancelling worker - ${VZProtectAppActivationCheckWorker::class.simpleName}")
        JobScheduler2.cancel(context, 1000)
    }
}
