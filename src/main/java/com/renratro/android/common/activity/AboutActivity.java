/*
 * Shows the about screen: after base setup it hides the window title, inflates the layout from
 * getLayoutId, sets up the header and fills the version view with the app version. It then shows
 * the URL from AppStrings. Subclasses can swap the layout, version view and action button through
 * the protected getters, and only a non-null button gets the click listener.
 */
package com.renratro.android.common.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.util.AppStrings;
import com.renratro.psscore.utils.ConfigurationManager;

/**
 * Displays the application version and the about URL.
 */
public class AboutActivity extends BaseActivityWithApplicationHeader {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());

        // Show the header, with the help icon if configured.
        updateHeader(true, true, ConfigurationManager.getInstance().get("Android_AboutActivity_ShouldShowHelpIcon",
                Boolean.class, true));

        String version = ActionCounter.getAppVersion(this);
        getVersionView().setText(formatVersion(version));

        Button actionButton = getActionButton();
        if (null != actionButton) {
            actionButton.setOnClickListener(new AboutClickListener(this));
        }
        
        // set url
        showUrl();
    }

    protected void showUrl()
    {
        String url = AppStrings.getUrl(this);
        ((TextView) findViewById(ResourceIds.Id.url)).setText(url);
    }
    
    /**
     * Only the first argument is used: for version "1.2" the result is the about_screen_version
     * string, a space, then "1.2".
     */
    protected String formatVersion(Object ... object) {
        return getString(ResourceIds.Str.about_screen_version) + " " + object[0];
    }

    protected int getLayoutId()
    {
        return ResourceIds.Layout.layout_about;
    }

    protected TextView getVersionView()
    {
        return (TextView) findViewById(ResourceIds.Id.version);
    }
    
    /**
     * Returns null here, so no click listener is attached; a subclass returns its own button to
     * get one.
     */
    protected Button getActionButton()
    {
        return null;
    }
}
