package com.zenrivio.csp.common.scheduler;

/**
 * How a scheduled task's run ended.
 */
public enum ETaskStatus {
    TaskSucceeded,
    TaskFailed,
    TaskDBError,
    NetworkError,
    TaskRemove
}
