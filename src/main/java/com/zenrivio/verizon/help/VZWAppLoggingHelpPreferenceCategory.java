/*
 * Turns two app-logging help messages into styled text for a preference category's help.
 * buildHtmlHelp loads both entries, in order, from the same help XML file through a loader built
 * from the application context that every constructor stores. It then joins them and parses the
 * result as HTML.
 */
package com.zenrivio.verizon.help;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.help.HelpTextLoader;
import com.zenrivio.preference.HelpPreferenceCategory;

public class VZWAppLoggingHelpPreferenceCategory extends HelpPreferenceCategory {

    private Context appContext = null;

    public VZWAppLoggingHelpPreferenceCategory(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    public VZWAppLoggingHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public VZWAppLoggingHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence buildHtmlHelp() {
        HelpTextLoader html = new HelpTextLoader(appContext);
        StringBuilder sb = new StringBuilder();
        sb.append(html.loadText("help_contextual_app_logging.xml", "contextual-app-logging-msg"));
        sb.append(html.loadText("help_contextual_app_logging.xml", "contextual-app-logging-msg2"));
        // The two-argument Html.fromHtml exists only from API 24. FROM_HTML_MODE_LEGACY keeps the
        // parsing of the one-argument call used on older releases.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(sb.toString());
        }
    }
}
