/*
 * Reads and writes the support settings in the app_preferences shared preferences file through one
 * shared instance per application context. Writes use apply, so memory holds the new value at once
 * while the disk write follows later.
 */
package com.renratro.android.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The support settings: the user's supporter (name, e-mail, picture, id), the tech pros' id, and
 * whether quick questions from screenshots are offered.
 */
public class AppPreferences
{
    private static AppPreferences instance;
    private final Context appContext;
    private final SharedPreferences prefs;

    private AppPreferences(Context context)
    {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context)
    {
        // The instance is rebuilt only when none exists yet or the caller's application context is
        // a different object from the cached one; the check compares references, not equals.
        if (instance == null || instance.appContext != context.getApplicationContext())
        {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean isQuickQuestionDisabled()
    {
        return prefs.getBoolean("quick_question_disabled", false);
    }

    public void setQuickQuestionDisabled(boolean disabled)
    {
        prefs.edit().putBoolean("quick_question_disabled", disabled).apply();
    }

    public String getSupporterName()
    {
        return prefs.getString("supporter_name", null);
    }

    public String getSupporterEmail()
    {
        return prefs.getString("supporter_email", "");
    }

    public String getSupporterImageUrl()
    {
        return prefs.getString("supporter_image_url", null);
    }

    /**
     * Unset ids read as -1 for the supporter and -2 for the tech pro, so an unset supporter id
     * never equals an unset tech pro id.
     */
    public int getSupporterId()
    {
        return prefs.getInt("supporter_id", -1);
    }

    public int getTechProId()
    {
        return prefs.getInt("tech_pro_id", -2);
    }
}
