/*
 * A WorkManager worker that publishes a fixed heartbeat analytics event through Command on each
 * run and then reports success; it reads no input data.
 */
package com.zenrivio.android.analytics.utils

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.eventsbus.Command
import com.zenrivio.android.analytics.event.SendAnalyticsEvent

import java.util.HashMap

class ScheduledWorker(private val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private fun sendHeartbeat() {
        val event = HashMap<String, Any>().apply {
            put("hit_event_id", "pps_heartbeat")
            put("event", "pps_heartbeat")
            put("hit_category_0", "heartbeat")
            put("hit_feature", "life_cycle")
            put("hit_type", "event")
            // Zero marks the heartbeat as non-interactive, while the screen hits default to 1.
            put("hit_engagement_interactive", 0)
            put("hit_action", "heartbeat")
            put("hit_trigger", "scheduled")
        }

        Command.publish(SendAnalyticsEvent(event))
    }

    override fun doWork(): Result {
        sendHeartbeat()
        // Success is returned without checking the publish, so a run that reaches this line is not
        // retried.
        return Result.success()
    }

}
