/*
 * Supplies the web-security help text for a preference category built on SaHelpPreferenceCategory.
 * buildHtmlHelp builds a loader from the application context stored by every constructor and loads
 * three messages from one help XML file. It joins them in order and parses them as HTML, using the
 * mode-flag call on API 24 and later.
 */
package com.zenrivio.verizon.help;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;

import com.zenrivio.android.mmssuite.SaHelpPreferenceCategory;
import com.zenrivio.help.HelpTextLoader;

public class VZWSaHelpPreferenceCategory extends SaHelpPreferenceCategory {

    private Context appContext =  null;

    public VZWSaHelpPreferenceCategory(Context context) {
        super(context);
        appContext = context.getApplicationContext();
    }

    public VZWSaHelpPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context.getApplicationContext();
    }

    public VZWSaHelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();
    }

    @Override
    protected CharSequence buildHtmlHelp() {
        HelpTextLoader html = new HelpTextLoader(appContext);
        StringBuilder sb = new StringBuilder();

        // The messages are appended with no separator, so any spacing or line breaks between the
        // three must come from the loaded HTML itself.
        sb.append(html.loadText("help_contextual_sa_wp.xml", "contextual-feature-web-security-msg"));
        sb.append(html.loadText("help_contextual_sa_wp.xml", "contextual-feature-web-security-msg2"));
        sb.append(html.loadText("help_contextual_sa_wp.xml", "contextual-feature-web-security-msg3"));
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(sb.toString());
        }
    }
}
