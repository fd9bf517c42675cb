/*
 * Shows the about screen. onCreate inflates the layout from getLayoutId, fixes the orientation,
 * fills in the version line and decides whether the send-data button appears. onResume rebuilds
 * the product and privacy links every time the screen returns. The layout id, the version view and
 * the version text come from overridable methods, so a subclass can change the layout and keep the
 * same flow.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class AboutActivity
    extends Activity
{
    /**
     * Built once for each activity instance and handed this activity. It is attached to the button
     * only when the automation setting is on.
     */
    private final View.OnClickListener SEND_DATA_CLICK_LISTENER = new SendDataClickListener(this);

    Button SEND_DATA_BUTTON;

    static final Logger logger = LoggerFactory.getLogger(AboutActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set UI
        setContentView(getLayoutId());
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        // About screen version
        getVersionView().setText(getVersionText(ActionCounter.getAppVersion(getApplicationContext())));
        
        SEND_DATA_BUTTON = this.findViewById(R.id.senddata);

        // The setting defaults to false, so the button stays hidden unless
        // "EnableSettingsForAutomation" is present and true.
        if (ConfigurationManager.getInstance().get("EnableSettingsForAutomation", Boolean.class, false).booleanValue())
        {
            SEND_DATA_BUTTON.setVisibility(View.VISIBLE);
            SEND_DATA_BUTTON.setOnClickListener(SEND_DATA_CLICK_LISTENER);
        }
        else
        {
            SEND_DATA_BUTTON.setVisibility(View.GONE);
        }

    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        setupLinks();
    }
    
    protected int getLayoutId()
    {
        return R.layout.about_layout;
    }

    protected TextView getVersionView()
    {
        return findViewById(R.id.about_version_textview);
    }

    protected String getVersionText(Object... args)
    {
        // args[0] must be a String or the cast fails. If the label resource reads "Version" and
        // args[0] is "2.1", the result is "Version 2.1".
        return getString(R.string.about_version) + " " + (String) args[0];
    }

    protected void setupLinks()
    {
        // product and privacy policy links
        Linkify.addLinks((TextView)findViewById(R.id.about_product_url_textview), Linkify.WEB_URLS);
        TextView textView = findViewById(R.id.TextView_privacy_link);
        // The privacy text is turned into a link in the color AppStateUtil gives for this
        // activity, and a click goes to a listener that holds this activity.
        TextLinkHelper.addLink(textView, getString(R.string.privacy_policy), AppStateUtil.getLinkColor(this), new PrivacyLinkClickListener(this));
    }
}
