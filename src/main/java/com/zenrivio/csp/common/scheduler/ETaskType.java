/*
 * Names the scheduler's task types, each carrying a string that toString returns and equalsName
 * compares against. CspScheduledTaskManager matches its tasks by this string.
 */
package com.zenrivio.csp.common.scheduler;

public enum ETaskType {
    DA_UPLOAD_TASK("DAUploadTask"),
    INSTRUMENTATION_TASK("InstrumentationTask"),
    CHANNEL_TASK("ChannelTask"),
    ENROLLMENT_TASK("EnrollmentTask"),
    ENROLLMENT_DATA_UPLOAD_TASK("EnrollmentDataUploadTask");

    String taskName;

    ETaskType(String value) {
        this.taskName = value;
    }
    /**
     * The comparison is case-sensitive, and null returns false.
     */
    public boolean equalsName(String otherName) {
        if (otherName == null) {
            return false;
        }
        else {
            return taskName.equals(otherName);
        }
    }
    @Override
    public String toString() {
        return this.taskName;
    }
}
