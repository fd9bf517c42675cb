package com.renratro.android.util.enums;

/**
 * How often the automatic backup runs; exchanged with the server by its name.
 */
public enum AutoSyncFrequency
{
    NEVER, DAILY, WEEKLY, FORTNIGHTLY, MONTHLY;

    public static String getAutoSyncFrequency(AutoSyncFrequency frequency)
    {
        return (frequency == null ? NEVER : frequency).name();
    }

    /** The frequency of that name; an unknown or missing name is NEVER. */
    public static AutoSyncFrequency getAutoSyncFrequency(String name)
    {
        for (AutoSyncFrequency frequency : values())
        {
            if (frequency.name().equalsIgnoreCase(name))
            {
                return frequency;
            }
        }
        return NEVER;
    }

    /** The frequency at that place of the frequency list (daily, weekly, never). */
    public static AutoSyncFrequency generateAutoSyncFrequencyFromIndex(int index)
    {
        return index == 0 ? DAILY : index == 1 ? WEEKLY : NEVER;
    }
}
