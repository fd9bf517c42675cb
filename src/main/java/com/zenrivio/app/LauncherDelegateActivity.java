/*
 * Forwards the extras this activity was started with to the splash screen intent, nested under the
 * key "Bundle". It then finishes itself whether or not that launch succeeded.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsarix.utils.QuaveVexIntents;

public class LauncherDelegateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        try {
            startActivity(getSplashIntent().putExtra("Bundle", b).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        catch (Exception ignored) {}
        finish();
    }
    
    /**
     * Subclasses can override this to send the forwarded extras to a different start screen.
     */
    protected Intent getSplashIntent() {
        return QuaveVexIntents.SHOW_SPLASH.getIntentObj(this);
    }
}
