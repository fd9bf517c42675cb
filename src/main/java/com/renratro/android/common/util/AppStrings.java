package com.renratro.android.common.util;

import android.content.Context;

import com.renratro.android.common.config.AppConfiguration;
import com.renratro.android.util.factory.ServiceFactory;

/**
 * Texts of the program that come from its resources or its configuration.
 */
public final class AppStrings
{
    private AppStrings()
    {
    }

    public static String getString(Context context, int id)
    {
        return context.getString(id);
    }

    /** Lets the links of the view's (HTML) text be followed. */
    public static void prepareTextView(android.app.Activity activity, android.widget.TextView view)
    {
        view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
    }

    /** The program's web site (configuration "website_url"). */
    public static String getUrl(Context context)
    {
        return ServiceFactory.getInstance().get(AppConfiguration.class).getProperty("website_url");
    }
}
