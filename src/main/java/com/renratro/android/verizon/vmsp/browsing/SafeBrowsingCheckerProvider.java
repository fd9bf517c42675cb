package com.renratro.android.verizon.vmsp.browsing;

import android.content.Context;

import com.renratro.android.app.settings.AppCatalogPrefs;
import com.renratro.android.safebrowsing.UrlChecker;
import com.renratro.android.safebrowsing.UrlVerdict;

/**
 * The checker the accessibility service asks: the reputation server, signed with the catalog
 * credentials of the settings (no verdict while they are missing).
 */
public final class SafeBrowsingCheckerProvider
{
    private static final SafeBrowsingChecker checker = new SafeBrowsingChecker()
    {
        @Override
        public UrlVerdict checkUrl(Context context, String url)
        {
            AppCatalogPrefs settings = AppCatalogPrefs.getInstance(context);
            if (null == settings.getApiKey() || null == settings.getApiSecret())
            {
                return null;
            }
            return UrlChecker.getInstance().check(url, settings.getApiKey(), settings.getApiSecret());
        }
    };

    private SafeBrowsingCheckerProvider()
    {
    }

    public static SafeBrowsingChecker getChecker()
    {
        return checker;
    }
}
