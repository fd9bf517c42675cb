package com.renratro.android.app_assist.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renratro.android.app_assist.InstalledApp;
import com.renratro.android.app_assist.db.AppColumns;

/**
 * The app catalog: the apps AppEventService cataloged, with the rating and privacy categories the
 * server gave each, counted and listed by category for the privacy screens.
 */
public class AppAssistRepository extends SQLiteOpenHelper
{
    private static AppAssistRepository instance;
    private final Context appContext;

    private AppAssistRepository(Context context)
    {
        super(context.getApplicationContext(), "app_assist.db", null, 1);
        this.appContext = context.getApplicationContext();
    }

    public static synchronized AppAssistRepository getInstance(Context context)
    {
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppAssistRepository(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE " + AppColumns.TABLE + " (" + AppColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + AppColumns.PACKAGE_NAME + " TEXT UNIQUE NOT NULL, " + AppColumns.APP_NAME + " TEXT, "
                + AppColumns.HASH + " TEXT, " + AppColumns.CATEGORY + " TEXT, "
                + AppColumns.PRIVACY_IMPACT + " INTEGER DEFAULT 0, " + AppColumns.TRUSTED + " INTEGER DEFAULT 0, "
                + AppColumns.COMMUNICATION + " INTEGER DEFAULT 0, " + AppColumns.LOCATION + " INTEGER DEFAULT 0, "
                + AppColumns.IDENTITY + " INTEGER DEFAULT 0, " + AppColumns.RESOURCE + " INTEGER DEFAULT 0, "
                + AppColumns.GAMES + " INTEGER DEFAULT 0, " + AppColumns.NETWORKING + " INTEGER DEFAULT 0, "
                + AppColumns.NAVIGATION + " INTEGER DEFAULT 0, " + AppColumns.OTHER + " INTEGER DEFAULT 0, "
                + AppColumns.PRIVACY_FLAGGED + " INTEGER DEFAULT 0, " + AppColumns.REGISTERED_BY + " TEXT, "
                + AppColumns.RECHECKED + " INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    private static ContentValues values(InstalledApp app, String registeredBy)
    {
        ContentValues values = new ContentValues();
        values.put(AppColumns.PACKAGE_NAME, app.getAppUid());
        values.put(AppColumns.APP_NAME, app.getAppName());
        values.put(AppColumns.HASH, app.getHash());
        values.put(AppColumns.CATEGORY, app.getCategory());
        values.put(AppColumns.PRIVACY_IMPACT, app.getPrivacyImpact());
        values.put(AppColumns.TRUSTED, app.isTrusted() ? 1 : 0);
        values.put(AppColumns.COMMUNICATION, app.isCommunication() ? 1 : 0);
        values.put(AppColumns.LOCATION, app.isLocation() ? 1 : 0);
        values.put(AppColumns.IDENTITY, app.isIdentity() ? 1 : 0);
        values.put(AppColumns.RESOURCE, app.isResource() ? 1 : 0);
        values.put(AppColumns.GAMES, app.isGames() ? 1 : 0);
        values.put(AppColumns.NETWORKING, app.isNetworking() ? 1 : 0);
        values.put(AppColumns.NAVIGATION, app.isNavigation() ? 1 : 0);
        values.put(AppColumns.OTHER, app.isOther() ? 1 : 0);
        values.put(AppColumns.PRIVACY_FLAGGED, app.isPrivacyFlagged() ? 1 : 0);
        values.put(AppColumns.REGISTERED_BY, registeredBy);
        return values;
    }

    /** Catalogs the app, replacing a row already held for its package. */
    public void insertApp(InstalledApp app, String registeredBy)
    {
        getWritableDatabase().insertWithOnConflict(AppColumns.TABLE, null, values(app, registeredBy),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateApp(InstalledApp app, String registeredBy)
    {
        getWritableDatabase().update(AppColumns.TABLE, values(app, registeredBy), AppColumns.PACKAGE_NAME + " = ?",
                new String[]{app.getAppUid()});
    }

    /** Catalogs a package whose APK could not be read (no hash); fails on a package already held. */
    public void insertUnhashedApp(String packageName)
    {
        ContentValues values = new ContentValues();
        values.put(AppColumns.PACKAGE_NAME, packageName);
        getWritableDatabase().insertOrThrow(AppColumns.TABLE, null, values);
    }

    public void deleteApp(String packageName)
    {
        getWritableDatabase().delete(AppColumns.TABLE, AppColumns.PACKAGE_NAME + " = ?", new String[]{packageName});
    }

    public void markRechecked(String packageName)
    {
        ContentValues values = new ContentValues();
        values.put(AppColumns.RECHECKED, 1);
        getWritableDatabase().update(AppColumns.TABLE, values, AppColumns.PACKAGE_NAME + " = ?", new String[]{packageName});
    }

    /** The cataloged app of the package; null when none is held. */
    public InstalledApp getApp(String packageName)
    {
        Cursor cursor = getReadableDatabase().query(AppColumns.TABLE, null, AppColumns.PACKAGE_NAME + " = ?",
                new String[]{packageName}, null, null, null);
        try
        {
            return cursor.moveToFirst() ? toApp(cursor) : null;
        }
        finally
        {
            cursor.close();
        }
    }

    public InstalledApp getInstalledApp(String packageName)
    {
        return getApp(packageName);
    }

    /** The app of the cursor's current row. */
    public static InstalledApp toApp(Cursor cursor)
    {
        InstalledApp app = new InstalledApp(flag(cursor, AppColumns.TRUSTED), cursor.getInt(cursor.getColumnIndex(AppColumns.PRIVACY_IMPACT)),
                text(cursor, AppColumns.PACKAGE_NAME), text(cursor, AppColumns.APP_NAME));
        app.setHash(text(cursor, AppColumns.HASH));
        app.setCategory(text(cursor, AppColumns.CATEGORY));
        if (flag(cursor, AppColumns.COMMUNICATION)) app.markCommunication();
        if (flag(cursor, AppColumns.LOCATION)) app.markLocation();
        if (flag(cursor, AppColumns.IDENTITY)) app.markIdentity();
        if (flag(cursor, AppColumns.RESOURCE)) app.markResource();
        if (flag(cursor, AppColumns.GAMES)) app.markGames();
        if (flag(cursor, AppColumns.NETWORKING)) app.markNetworking();
        if (flag(cursor, AppColumns.NAVIGATION)) app.markNavigation();
        if (flag(cursor, AppColumns.OTHER)) app.markOther();
        if (flag(cursor, AppColumns.PRIVACY_FLAGGED)) app.markPrivacyFlagged();
        return app;
    }

    private static String text(Cursor cursor, String column)
    {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static boolean flag(Cursor cursor, String column)
    {
        return cursor.getInt(cursor.getColumnIndex(column)) != 0;
    }

    private Cursor query(String selection)
    {
        return getReadableDatabase().query(AppColumns.TABLE, null, selection, null, null, null, AppColumns.APP_NAME);
    }

    /** The apps held with their APK hash. */
    public Cursor getInstalledAppsCursor()
    {
        return query(AppColumns.HASH + " IS NOT NULL");
    }

    /** The apps held without a hash (their APK could not be read). */
    public Cursor getUserAppsCursor()
    {
        return query(AppColumns.HASH + " IS NULL");
    }

    /** The apps not checked again since they were cataloged. */
    public Cursor getStoredAppsCursor()
    {
        return query(AppColumns.RECHECKED + " = 0");
    }

    private Cursor inCategory(String column)
    {
        return query(column + " = 1");
    }

    private int countInCategory(String column)
    {
        Cursor cursor = inCategory(column);
        try
        {
            return cursor.getCount();
        }
        finally
        {
            cursor.close();
        }
    }

    public Cursor getCommunicationApps() { return inCategory(AppColumns.COMMUNICATION); }
    public Cursor getLocationApps() { return inCategory(AppColumns.LOCATION); }
    public Cursor getIdentityApps() { return inCategory(AppColumns.IDENTITY); }
    public Cursor getResourceApps() { return inCategory(AppColumns.RESOURCE); }
    public Cursor getGamesApps() { return inCategory(AppColumns.GAMES); }
    public Cursor getNetworkingApps() { return inCategory(AppColumns.NETWORKING); }
    public Cursor getNavigationApps() { return inCategory(AppColumns.NAVIGATION); }
    public Cursor getOtherApps() { return inCategory(AppColumns.OTHER); }

    public int getCommunicationAppsCount(Context context) { return countInCategory(AppColumns.COMMUNICATION); }
    public int getLocationAppsCount(Context context) { return countInCategory(AppColumns.LOCATION); }
    public int getIdentityAppsCount(Context context) { return countInCategory(AppColumns.IDENTITY); }
    public int getResourceAppsCount(Context context) { return countInCategory(AppColumns.RESOURCE); }
    public int getGamesAppsCount(Context context) { return countInCategory(AppColumns.GAMES); }
    public int getNetworkingAppsCount(Context context) { return countInCategory(AppColumns.NETWORKING); }
    public int getNavigationAppsCount(Context context) { return countInCategory(AppColumns.NAVIGATION); }
    public int getOtherAppsCount(Context context) { return countInCategory(AppColumns.OTHER); }
}
