/*
 * Names the five reports a query can ask for; ReportQuerier.collect matches a request against
 * these strings exactly.
 */
package com.renratro.android.pss.reporting;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The names of the reports a query can collect.
 */
public final class ReportNames
{
    public static final String OVERVIEW = "overview";
    public static final String ACCELEROMETER = "accelerometer";
    public static final String SETTINGS = "settings";
    public static final String STORAGE = "storage";
    public static final String WIFI = "wifi";

    private ReportNames()
    {
    }

    public static ArrayList<String> getAll()
    {
        // A new modifiable list on each call, in this order rather than the field order.
        return new ArrayList<String>(Arrays.asList(OVERVIEW, SETTINGS, ACCELEROMETER, STORAGE, WIFI));
    }
}
