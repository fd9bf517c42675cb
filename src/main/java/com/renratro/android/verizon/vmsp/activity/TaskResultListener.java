package com.renratro.android.verizon.vmsp.activity;

/**
 * A screen told the outcome of the upgrade task (a TaskResult code).
 */
public interface TaskResultListener
{
    void onTaskResult(int resultCode);
}
