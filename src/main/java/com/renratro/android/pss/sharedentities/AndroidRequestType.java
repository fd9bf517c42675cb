package com.renratro.android.pss.sharedentities;

/**
 * The kinds of push request the support data service sends, by the number in their "RequestType".
 */
public enum AndroidRequestType
{
    InAppNotification(120),
    QueryReports(210);

    private final int value;

    AndroidRequestType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /** The type of the given number; an unknown number throws. */
    public static AndroidRequestType fromValue(int value)
    {
        for (AndroidRequestType type : values())
        {
            if (type.value == value)
            {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown request type: " + value);
    }
}
