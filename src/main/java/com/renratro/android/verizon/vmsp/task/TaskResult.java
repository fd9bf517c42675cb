package com.renratro.android.verizon.vmsp.task;

/**
 * Result codes of the upgrade task and of the screens that pass its outcome back, and the request
 * codes those screens are started with.
 */
public final class TaskResult
{
    public static final int RESULT_SUCCESS = 10;
    public static final int RESULT_FAILED = 11;
    public static final int RESULT_ERROR = 12;
    public static final int RESULT_NOT_COMPLETED = 13;
    public static final int RESULT_RETRY = 14;
    public static final int RESULT_REFRESH = 15;
    public static final int RESULT_SYNC = 16;
    public static final int RESULT_FINISH = 17;
    public static final int REQUEST_CODE = 100;
    public static final int REQUEST_UPGRADE = 101;

    private TaskResult()
    {
    }
}
