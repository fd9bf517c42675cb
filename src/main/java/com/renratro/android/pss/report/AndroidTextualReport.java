package com.renratro.android.pss.report;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.TimeZone;

public abstract class AndroidTextualReport extends SharedEntity {
    private static final long serialVersionUID = -6009602518034889990L;

    /**
     * Raw offset in milliseconds, taken when the object is created; daylight saving time is not
     * included.
     */
    public int TimeZoneOffset = TimeZone.getDefault().getRawOffset();
    public String Data;
}
