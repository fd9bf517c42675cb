/*
 * Holds what CoreWorkerManager needs to schedule one job: the worker class, tag, periodic flag,
 * interval in seconds and optional input data.
 */
package com.zenrivio.solnovik.worker.core

import androidx.work.Data
import androidx.work.ListenableWorker

data class WorkerBuilder(
    var tag: String,
    var workerClass: Class<out ListenableWorker>,
    val isPeriodic: Boolean = false,
    val intervalTimeInSeconds: Long,
    var flexIntervalTimeInSeconds: Long? = null,
    var inputData: Data? = null
)
