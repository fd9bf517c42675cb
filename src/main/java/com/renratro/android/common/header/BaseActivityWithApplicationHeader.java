package com.renratro.android.common.header;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.renratro.android.common.ResourceIds;
import com.renratro.android.common.activity.HelpActivity;
import com.renratro.android.common.activity.base.HomeActivity;
import com.renratro.android.common.view.ApplicationHeaderView;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.psscore.utils.ConfigurationManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Base for screens with the shared application header; handles its Home and Help icons.
 */
public abstract class BaseActivityWithApplicationHeader extends Activity {

    private static final Logger log = LoggerFactory.getLogger(BaseActivityWithApplicationHeader.class);

    /**
     * Does nothing when the current layout has no view with the application_header id, so call it
     * after setContentView. The logo comes from the "Branding" setting and is null when that key
     * is absent.
     */
    protected void updateHeader(boolean homeIconVisible, boolean dividerVisible, boolean helpIconVisible) {
        ApplicationHeaderView header = getApplicationHeaderView();

        if (header != null) {
            header.setHomeIconVisibility(homeIconVisible);
            header.setDividerVisibility(dividerVisible);
            header.setHelpIconVisibility(helpIconVisible);
            header.setHeaderLogo(ConfigurationManager.getInstance().get("Branding", String.class, null));
        }
    }

    /**
     * Keep the public void (View) signature if this is bound through android:onClick. The check
     * compares the exact runtime class, so a subclass of the help screen still opens a new help
     * screen.
     */
    public void clickHelpImage(View v) {
        log.info("User clicked Help icon");

        if (getHelpActivityClass() != null) {
            if (getHelpActivityClass().equals(this.getClass())) {
                log.info("Already on help screen! Ignoring click...");

            } else {
                // Zero transition animations here plus the NO_ANIMATION flag make the switch
                // without any transition.
                overridePendingTransition(0, 0);
                Intent intent = new Intent(this.getApplicationContext(), getHelpActivityClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // Activity.RESULT_OK is -1, and a negative request code means no result comes back
                // to onActivityResult.
                startActivityForResult(intent, Activity.RESULT_OK);
            }
        }
    }

    public void clickHomeImage(View v) {
        log.info("User clicked Home icon");
        Class<?> homeActivityClass = getHomeActivityClass();

        if (homeActivityClass != null) {
            if (homeActivityClass.equals(this.getClass())) {
                log.info("Already on home screen! Ignoring click...");

            } else {
                overridePendingTransition(0, 0);
                Intent intent = new Intent(this.getApplicationContext(), homeActivityClass);
                // CLEAR_TOP finishes the activities above an existing home instance instead of
                // stacking another home screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, Activity.RESULT_OK);
            }
        }
    }

    protected Class<?> getHomeActivityClass() {
        return ServiceLocator.getInstance().get(HomeActivity.class);
    }

    protected Class<?> getHelpActivityClass() {
        return ServiceLocator.getInstance().get(HelpActivity.class);
    }

    private ApplicationHeaderView getApplicationHeaderView() {
        return findViewById(ResourceIds.Id.application_header);
    }
}
