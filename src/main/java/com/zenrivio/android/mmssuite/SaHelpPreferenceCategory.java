/*
 * Builds the contextual help HTML for a preference category by picking sections from a help XML
 * file according to the category's key. Each constructor stores the application context, and
 * buildHtmlHelp later uses it to create the license and help-text loaders. The chosen sections are
 * joined and parsed into styled text.
 */
package com.zenrivio.android.mmssuite;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.preference.HelpPreferenceCategory;
import com.zenrivio.sa.resources.R;

public class SaHelpPreferenceCategory extends HelpPreferenceCategory {

    private Context applicationContext = null;

    public SaHelpPreferenceCategory(Context context) {
        super(context);
        applicationContext = context.getApplicationContext();
        String title = (String)getTitle();
        String key = getKey();

    }

    public SaHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        applicationContext = context.getApplicationContext();
    }

    public SaHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applicationContext = context.getApplicationContext();
        
		String title = (String)getTitle();
        String key = getKey();
    }

    @Override
    protected CharSequence buildHtmlHelp() {

        LicenseManager fcs = new LicenseManager(applicationContext);
        String key = this.getKey();
        fcs.setFeatureName(applicationContext.getString(R.string.feature_sa));

        HelpTextLoader htl = new HelpTextLoader(applicationContext);

        StringBuilder html = new StringBuilder();

        // Keys are matched without regard to case. The protection key gets two sections, first the
        // description and then web security. A key that matches neither branch leaves the builder
        // empty, so an empty styled text is returned.
        if (key.equalsIgnoreCase("sa_pref_protection_settings_key")) {

            html.append(htl.loadText("help_contextual_sa_wp.xml",
                    "contextual-feature-sa-desc"));
            html.append(htl.loadText("help_contextual_sa_wp.xml",
            "contextual-feature-web-security"));
        } else if (key.equalsIgnoreCase("sa_pref_wifi_protection_settings_key")) {

            html.append(htl.loadText("help_contextual_sa_wp.xml",
                    "contextual-feature-wifi-security"));
        }

        // The joined raw HTML is parsed only once, after every section has been appended.
        return Html.fromHtml(html.toString());
    }
    

}
