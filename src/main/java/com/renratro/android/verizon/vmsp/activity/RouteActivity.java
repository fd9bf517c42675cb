package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity;
import com.renratro.android.verizon.vmsp.activity.optimize.StorageActivity;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Deep-link router. The URI host picks the screen to open, and the activity always finishes
 * itself.
 */
public class RouteActivity extends Activity {
    private Logger logger = LoggerFactory.getLogger(RouteActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("Started Route Activity");
        Intent intent = null;
        Uri uri = getIntent().getData();
        String action = uri.getHost();
        // A URI with no host opens the home activity without a tab extra.
        if(action == null) {
            intent = createDefaultIntent();
        } else {
            // The path is only logged. Routing uses the host alone.
            String path = uri.getPath();

            // discard leading slash
            if(path.startsWith("/"))
                path = path.substring(1);

            logger.info("Attempting to handle action: " + action + ", path: " + path);

            switch (action) {
                case "batterytips":
                    intent = new Intent(this, BatteryTipsActivity.class);
                    break;
                case "storage":
                    intent = new Intent(this, StorageActivity.class);
                    break;

                // Opens the main screen on tab 0 and asks it to start a chat session.
                case  "launch-chat" :
                    intent = new Intent(getApplicationContext(), MainActionBarActivity.class);
                    intent.putExtra("launch_specific_tab", 0);
                    intent.putExtra("startChatSession", true);
                    break;
                case "call-support":
                    // Places the support call directly. The intent stays null, so no other
                    // activity starts.
                    refreshAccountState();
                    break;
                default:
                    logger.error("Failed to fine use for action: " + action);
                    // An unknown host opens nothing.
                    finish();
                    break;
            }
        }
        if(intent != null) {
            startActivity(intent);
        }
        logger.info("RouteActivity is finishing");
        finish();
    }

    private void refreshAccountState() {
        String mdn = AppSettings.getInstance(getApplicationContext()).getString(
                SettingsKeys.getSupportNumberKey(), "");

        AccountUtil.placeCall(getApplicationContext(), false, mdn);

    }

    private Intent createDefaultIntent() {
        // Integer.MIN_VALUE means "no tab", so the tab extra is left out.
        return createIntentForTab(Integer.MIN_VALUE);
    }

    private Intent createIntentForTab(int tab) {
        // The home activity class is resolved at runtime through ServiceLocator.
        Intent intent = new Intent(this, ServiceLocator.getInstance().resolve(HomeActivity.class));
        if(tab != Integer.MIN_VALUE) {
            intent.putExtra("com.renratro.android.extralaunch.specific.tab", tab);
        }
        return intent;
    }
}
