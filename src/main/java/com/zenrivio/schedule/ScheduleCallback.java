package com.zenrivio.schedule;

/**
 * A reminder tells the scheduler that it is done (the trigger sets the next time) or wants to run
 * again after a delay.
 */
public interface ScheduleCallback {
    void onFinish();

    void onPostpone(long delay);
}
