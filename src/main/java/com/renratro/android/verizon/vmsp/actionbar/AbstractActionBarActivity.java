/*
 * Base activity for the app's action-bar screens. It fixes the screen orientation on create,
 * finishes on start when the close extra is set, and builds and routes the options menu. The call
 * item either opens the TMP upgrade screen or records the choice, logs analytics and dials
 * support. Help, settings and about open their own screens, and the home icon acts as back.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SettingsKeys;
import com.renratro.android.mts.stats.ProblemChoiceRecorder;
import com.renratro.android.mts.util.AccountUtil;
import com.renratro.android.psscore.analytics.Analytics;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.activity.AboutActivity;
import com.renratro.android.verizon.vmsp.activity.ConsolidatedSettingsActivity;
import com.renratro.android.verizon.vmsp.activity.HelpActivity;
import com.renratro.android.verizon.vmsp.activity.UpgradeTMPActivity;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.psscore.analytics.AnalyticsDispatcher;

public abstract class AbstractActionBarActivity extends FragmentActivity {
    /**
     * One dispatcher per activity instance, under the "ApplicationBar" name; only the call-support
     * branch uses it.
     */
    private AnalyticsDispatcher dispatcher = Analytics.Instance.createDispatcher("ApplicationBar");

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // The extra defaults to false, so only intents that set it close the activity, and the
        // check repeats on every start.
        if (intent != null && intent.getBooleanExtra("com.renratro.android.extra.main.app.close", false)) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vsp_main_activity_actions, menu);

        // With a full or a TMP subscription the item stays visible; only when neither is held is
        // it hidden.
        if (!SubscriptionUtil.hasFullSubscription(this) && !SubscriptionUtil.hasTmpSubscription(this)) {
            menu.findItem(R.id.action_call).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_call) {
            // Without a TMP subscription, offer the upgrade instead of calling support.
            if (SubscriptionUtil.hasFullSubscription(this) && !SubscriptionUtil.hasTmpSubscription(this)) {
                startActivity((new Intent(this, UpgradeTMPActivity.class)));
            }
            else {
                // Reached with a TMP subscription; the choice is recorded against the account
                // identifier before the event is sent and the call placed.
                ProblemChoiceRecorder.getInstance(getApplicationContext()).record(AppSettings.getInstance(getApplicationContext()).getAccountIdentifier());

                dispatcher.dispatch("Click_CallSupportButton");

                // An empty string is passed when no support number has been saved.
                AccountUtil.placeCall(this, false, AppSettings.getInstance(getApplicationContext())
                    .getString(SettingsKeys.getSupportNumberKey(), ""));
            }
        }
        else if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        }
        else if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(getApplicationContext(), ConsolidatedSettingsActivity.class));
        }
        else if (item.getItemId() == R.id.action_about) {
            // Whatever class the service locator holds under the AboutActivity key is launched.
            Class aboutCls = ServiceLocator.getInstance()
                .get(AboutActivity.class);
            startActivity(new Intent(getApplicationContext(), aboutCls));
        }
        // home icon
        else if (item.getItemId() == android.R.id.home) {
            // Calls FragmentActivity's back handling directly, so a subclass override such as the
            // support-tab handling in MainActionBarActivity is skipped for the home icon.
            super.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
