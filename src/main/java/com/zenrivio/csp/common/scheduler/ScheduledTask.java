package com.zenrivio.csp.common.scheduler;

/**
 * A task the CSP scheduler runs: every frequency seconds when repeating, else once when due (0
 * means at once, a negative frequency never). Tasks are counted by how many parts asked for them.
 */
public abstract class ScheduledTask {
    private final ETaskType taskType;
    private final long frequency;
    private final boolean repeating;
    private int runCount;
    private int refCount = 1;

    protected ScheduledTask(ETaskType taskType, long frequency, boolean repeating) {
        this.taskType = taskType;
        this.frequency = frequency;
        this.repeating = repeating;
    }

    public abstract ETaskStatus execute();

    public ETaskType getTaskType() {
        return taskType;
    }

    public String getTaskName() {
        return taskType.toString();
    }

    public long getFrequency() {
        return frequency;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public int getRunCount() {
        return runCount;
    }

    public void setRunCount(int runCount) {
        this.runCount = runCount;
    }

    public void incrementRefCount() {
        refCount++;
    }

    public int decrementRefCount() {
        return --refCount;
    }
}
