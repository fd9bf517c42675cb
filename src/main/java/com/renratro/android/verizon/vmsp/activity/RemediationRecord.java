package com.renratro.android.verizon.vmsp.activity;

/**
 * What was done to a threat: data type (1 file, 2 application, 3 message), action (1 removed,
 * 2 ignored), the infected object's name and the time (ms).
 */
public class RemediationRecord
{
    public final int dataType;
    public final int actionCode;
    public final String objectName;
    public final long timestamp;

    public RemediationRecord(int dataType, int actionCode, String objectName, long timestamp)
    {
        this.dataType = dataType;
        this.actionCode = actionCode;
        this.objectName = objectName;
        this.timestamp = timestamp;
    }
}
