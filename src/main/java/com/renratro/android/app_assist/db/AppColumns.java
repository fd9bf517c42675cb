package com.renratro.android.app_assist.db;

/**
 * The columns of the app catalog table: one row per cataloged app.
 */
public final class AppColumns
{
    public static final String TABLE = "apps";
    public static final String ID = "_id";
    public static final String PACKAGE_NAME = "package_name";
    public static final String APP_NAME = "app_name";
    public static final String HASH = "hash";
    public static final String CATEGORY = "category";
    public static final String PRIVACY_IMPACT = "privacy_impact";
    public static final String TRUSTED = "trusted";
    public static final String COMMUNICATION = "communication";
    public static final String LOCATION = "location";
    public static final String IDENTITY = "identity";
    public static final String RESOURCE = "resource";
    public static final String GAMES = "games";
    public static final String NETWORKING = "networking";
    public static final String NAVIGATION = "navigation";
    public static final String OTHER = "other";
    public static final String PRIVACY_FLAGGED = "privacy_flagged";
    /** The name of the program that cataloged the row. */
    public static final String REGISTERED_BY = "registered_by";
    /** 1 once the row was checked again after an app update. */
    public static final String RECHECKED = "rechecked";

    private AppColumns()
    {
    }
}
