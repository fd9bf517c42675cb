/*
 * Implements the scheduler manager by delegating scheduling and task queries to a
 * ScheduleExecutor, and completion and cancellation of running work to NotifiedExecutionManager. A
 * scheduling request is routed by its schedule type to the matching executor method. Cancellation
 * first looks up the affected tasks, then cancels them in the executor, and finally tells the
 * notified execution manager to stop each one that is in progress.
 */
package com.zenrivio.scheduler

import android.content.Context

import com.zenrivio.android.debug.McLog
import com.zenrivio.scheduler.fw.ScheduleExecutor
import com.zenrivio.scheduler.fw.executors.NotifiedExecutionManager
import com.zenrivio.sdk.scheduler.OneTimeScheduleContinuationParallelRequest
import com.zenrivio.sdk.scheduler.OneTimeScheduleContinuationRequest
import com.zenrivio.sdk.scheduler.OneTimeScheduleRequest
import com.zenrivio.sdk.scheduler.PeriodicScheduleRequest
import com.zenrivio.sdk.scheduler.Request
import com.zenrivio.sdk.scheduler.ScheduleManager
import com.zenrivio.sdk.scheduler.ScheduleType
import com.zenrivio.sdk.scheduler.TaskDetail
import com.zenrivio.sdk.scheduler.TaskInfo
import com.zenrivio.sdk.scheduler.TaskResult
import com.zenrivio.sdk.scheduler.TaskToCancel

internal class ScheduleManagerImpl(
    mContext: Context,
    private val mNotifiedExecutionManager: NotifiedExecutionManager,
    private val mScheduleManager: ScheduleExecutor
) : ScheduleManager {
    companion object {
        private const val TAG = "OS_ManagerImpl"
    }

    /**
     * Handle the scheduling request for all types of the tasks.
     *
     */
    override fun scheduleRequest(scheduleRequest: Request) {
        McLog.d(TAG, "scheduleRequest is invoked")
        // Each branch casts the request to its subclass; a request whose reported type does not
        // match its class throws ClassCastException.
        when (scheduleRequest.getScheduleType()) {
            ScheduleType.PERIODIC -> {
                mScheduleManager.schedulePeriodicRequest(scheduleRequest as PeriodicScheduleRequest)
            }
            ScheduleType.ONE_TIME -> {
                mScheduleManager.scheduleOneTimeRequest(scheduleRequest as OneTimeScheduleRequest)
            }
            ScheduleType.ONE_TIME_CONTINUATION -> {
                mScheduleManager.scheduleOneTimeContinuationRequest(scheduleRequest as OneTimeScheduleContinuationRequest)
            }
            ScheduleType.ONE_TIME_CONTINUATION_WITH_PARALLEL -> {
                mScheduleManager.scheduleOneTimeContinuationParallelRequest(scheduleRequest as OneTimeScheduleContinuationParallelRequest)
            }
        }
    }

    override fun onTaskCompleted(taskResult: TaskResult) {
        McLog.d(TAG, "onTaskCompleted is invoked for $taskResult")
        // Completion results go only to the notified execution manager, not to the executor.
        mNotifiedExecutionManager.onTaskCompletionStateReceived(taskResult)
    }

    override fun getTaskInfoUniqueTask(uniqueTaskName: String): List<TaskInfo> {
        return mScheduleManager.getWorkInfoUniqueTask(uniqueTaskName)
    }

    override fun getTaskInfoByTag(tag: String): List<TaskInfo> {
        return mScheduleManager.getWorkInfoByTag(tag)
    }

    override fun cancel(taskToCancel: TaskToCancel) {
        var taskInfoList: List<TaskInfo>? = null;
        // A valid tag takes precedence over a unique work name; if neither is valid, nothing is
        // cancelled and taskInfoList stays null.
        when {
            taskToCancel.getHasValidTag() -> {
                val tag = taskToCancel.getByTag()
                // Throws NullPointerException if the tag is reported valid but is null.
                tag!!
                McLog.i(TAG, "Cancelling task by tag:$tag")
                // Task info is looked up before the cancel call, so each listed task can also be
                // stopped in the running executor afterwards.
                taskInfoList = getTaskInfoByTag(tag)
                mScheduleManager.cancelByTag(tag)
            }
            taskToCancel.getHasValidUniqueWork() -> {
                val uniqueWorkName = taskToCancel.getByUniqueWork()
                uniqueWorkName!!
                McLog.i(TAG, "Cancelling task by uniqueWork:$uniqueWorkName")
                taskInfoList = getTaskInfoUniqueTask(uniqueWorkName)
                mScheduleManager.cancelByUniqueWork(uniqueWorkName)
            }
        }
        if (taskInfoList != null) {
            cancelProgressingTasks(taskInfoList)
        }
    }

    private fun cancelProgressingTasks(taskInfoList: List<TaskInfo>) {
        for (taskInfo in taskInfoList) {
            // Only the task UUID is filled in; it is what names the task to stop.
            val taskDetail = TaskDetail(null, taskInfo.getUuidAsString(), "");
            McLog.d(TAG, "Cancelling from Running executor:$taskDetail")
            mNotifiedExecutionManager.cancelProgressingTask(taskDetail)
        }
    }
}
