/*
 * Shows the main help menu. The eight topic views are looked up after the layout is set, and all
 * share one HelpClickListener built with this activity. The header's help icon follows the
 * Android_HelpActivity_ShouldShowHelpIcon configuration key, defaulting to true. A result code of
 * 101 from a launched activity is passed back up and closes this screen.
 */
package com.renratro.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

public class HelpActivity extends BaseActivityWithApplicationHeader
{
    private View helpOverview;
    private View helpSecurity;
    private View helpSync;
    private View helpLocation;
    private View helpAppAssist;
    private View helpSupport;
    private View helpWebsite;
    private View helpAbout;

    /**
     * Created during construction, before onCreate, and reused by every topic view.
     */
    private View.OnClickListener clickListener = new HelpClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());

        ConfigurationManager configManager = ConfigurationManager.getInstance();
        
        // Show the header, with the help icon if configured.
        this.updateHeader(true, true, configManager.get("Android_HelpActivity_ShouldShowHelpIcon",
                Boolean.class, true));
        // Must follow setContentView, since findViewById finds nothing until the layout is
        // inflated and the listener calls would then throw NullPointerException.
        bindViews();
    }

    @Override
    public Class<?> getHelpActivityClass()
    {
        return HelpActivity.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent launchedIntent)
    {
        // Result 101 unwinds the stack: this screen sets 101 as its own result and finishes, so
        // its caller sees the same code; any other result keeps it open.
        if (101 == resultCode)
        {
            this.setResult(101);
            finish();
        }
    }

    /**
     * Bind the view objects before using them.
     */
    private void bindViews()
    {
        helpOverview = findViewById(ResourceIds.Id.help_app_overview);
        helpSecurity = findViewById(ResourceIds.Id.help_security);
        helpSync = findViewById(ResourceIds.Id.help_sync);
        helpLocation = findViewById(ResourceIds.Id.help_location);
        helpAppAssist = findViewById(ResourceIds.Id.help_app_assist);
        helpSupport = findViewById(ResourceIds.Id.help_support);
        helpWebsite = findViewById(ResourceIds.Id.help_website);
        helpAbout = findViewById(ResourceIds.Id.help_about);

        // bind listeners
        helpOverview.setOnClickListener(clickListener);
        helpSecurity.setOnClickListener(clickListener);
        helpSync.setOnClickListener(clickListener);
        helpLocation.setOnClickListener(clickListener);
        helpAppAssist.setOnClickListener(clickListener);
        helpSupport.setOnClickListener(clickListener);
        helpWebsite.setOnClickListener(clickListener);
        helpAbout.setOnClickListener(clickListener);
    }

    /**
     * Resolved through ServiceLocator rather than referenced directly, so the class used is
     * whatever the locator returns for HelpDetailsActivity.
     */
    protected Class<?> getHelpDetailsActivityClass()
    {
        return ServiceLocator.getInstance().resolve(HelpDetailsActivity.class);
    }

    private int getLayoutId()
    {
        return ResourceIds.Layout.layout_mainhelp;
    }

}
