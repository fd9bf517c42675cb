/*
 * Shows an upgrade screen that is either an optional invitation or, when the launching intent has
 * force_upgrade set to true, a mandatory upgrade without the close button or the later link.
 * updateViews rebuilds the whole screen from the current connection type and that extra, and it
 * runs on every resume and on each network change reported to the observer registered in onCreate.
 * Accept opens the stored download URL or this package's store page, while later and close report
 * a dismissal and finish. In forced mode, back relaunches the activity stack root instead of
 * finishing. A show counter is read in onCreate, capped, used as the report label and saved in
 * onStop.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.activitystack.ActivityStackTarget;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ImageView;
import com.zenrivio.commandService.NetworkUtils;
import com.ixsarix.dataStorage.DataStorage;

public class ForceUpgradeActivity extends BaseActivity implements ActivityPlugin, NetworkManager.NetworkObserver
{
    private static final String logTag = ForceUpgradeActivity.class.getSimpleName();
    /**
     * Times the screen has been shown: the stored count plus one, capped at 4; used for report
     * labels and written back in onStop.
     */
    private int showCounter;
    private TextView later, connectWifi, connectInternet;
    /**
     * Set to true only by updateViews when the force_upgrade extra is present and never set back
     * to false here; onBackPressed reads it.
     */
    private boolean forceUpgrade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.force_upgrade_layout);
        // Registers this activity for connectivity changes so the screen follows them; onDestroy
        // removes the registration.
        new NetworkChecker(getApplicationContext()).register(NetworkManager.Constraint.Any, this);
        showCounter = (DataStorage.getInstance(ForceUpgradeActivity.this)).getForceUpgradeCounter();
        if (Logger.isLoggable(logTag, Log.DEBUG))
            Logger.debug(logTag, "Counter: " + showCounter);
        // A stored 2 becomes 3, while a stored 3 or 4 becomes 4, so the value never exceeds 4 and
        // getCounterLabel turns 4 into ">3". Because onStop saves this value, each creation of the
        // activity raises the stored count by one until it reaches 4.
        if (showCounter < 4) showCounter++;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        new NetworkChecker(getApplicationContext()).unregister(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Reporting and rebuilding on every resume means that returning from the Wi-Fi or system
        // settings screen shows the new connection state.
        reportScreenView();
        updateViews();
    }

    /**
     * Finds the views and attaches every listener again on each call; setters replace the earlier
     * listeners, so repeated calls from onResume and the network callbacks do not stack them.
     */
    public void updateViews()
    {
        final Button acceptBtn = findViewById(R.id.accept_button);
        final CheckBox allowCellularData = findViewById(R.id.cellular_data_connection_checkbox);
        ImageView closeBtn = findViewById(R.id.force_upgrade_btn_close);
        // These three are kept in fields because setStateVisibility reads them, so it must not run
        // before they are assigned.
        later = findViewById(R.id.later);
        connectWifi = (TextView) findViewById(R.id.connect_to_wifi);
        connectInternet = (TextView) findViewById(R.id.connect_to_internet);
        TextView titleTextView = findViewById(R.id.force_upgrade_title);

        // Wi-Fi enables accept outright with the later link (state 1). Mobile data keeps accept
        // off until the cellular box is checked (state 2). With no connection the box is shown
        // greyed out and disabled, and the internet hint is shown (state 3).
        if (NetworkUtils.isWifiConnected(this))
        {
            allowCellularData.setVisibility(View.GONE);
            acceptBtn.setEnabled(true);
            setStateVisibility(1);
        }
        else if (NetworkUtils.isMobileDataConnected(this))
        {
            allowCellularData.setVisibility(View.VISIBLE);
            // The box is unchecked on every rebuild, so consent to use mobile data must be given
            // again after each resume or network change.
            allowCellularData.setChecked(false);
            allowCellularData.setEnabled(true);
            allowCellularData.setTextColor(Color.BLACK);
            acceptBtn.setEnabled(false);
            setStateVisibility(2);
            allowCellularData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Checking the box enables accept and shows the later link, but in forced mode
                    // it switches to state 0 so the later link stays hidden.
                    if (isChecked)
                    {
                        setStateVisibility(1);
                        acceptBtn.setEnabled(true);
                        Intent i = getIntent();
                        if (i.getBooleanExtra("force_upgrade", false))
                            setStateVisibility(0);
                    }
                    else
                    {
                        acceptBtn.setEnabled(false);
                        setStateVisibility(2);
                        Intent i = getIntent();
                        if (i.getBooleanExtra("force_upgrade", false))
                            setStateVisibility(2);
                    }
                }
            });
        }
        else
        {
            allowCellularData.setVisibility(View.VISIBLE);
            allowCellularData.setEnabled(false);
            allowCellularData.setTextColor(Color.GRAY);
            acceptBtn.setEnabled(false);
            setStateVisibility(3);
        }

        DataStorage dataStorage = DataStorage.getInstance(ForceUpgradeActivity.this);
        TextView filledWithData = findViewById(R.id.force_upgrade_message);
        Intent intent = getIntent();
        // This branch runs after the connection branch and overrides its state: where the
        // invitation shows state 1, the forced screen shows state 0.
        if (intent.getBooleanExtra("force_upgrade", false))
        {
            // The mandatory flag is stored again on every rebuild, matching the extra of the
            // intent that started the screen.
            dataStorage.setForceUpgradeMandatory(true);
            titleTextView.setText(getString(R.string.ws_force_upgrade_title));
            filledWithData.setText(getString(R.string.ws_force_upgrade_message));
            // INVISIBLE rather than GONE keeps the button's space in the layout while making it
            // unusable.
            closeBtn.setVisibility(View.INVISIBLE);
            if (NetworkUtils.isWifiConnected(this))
                setStateVisibility(0);
            else if (NetworkUtils.isMobileDataConnected(this))
            {
                // On the mobile path the box was just unchecked above, so this selects state 2
                // until the user checks it and the listener switches to state 0.
                if (allowCellularData.isChecked())
                    setStateVisibility(0);
                else
                    setStateVisibility(2);
            }
            else
                setStateVisibility(3);
            forceUpgrade = true;
        }
        else
        {
            dataStorage.setForceUpgradeMandatory(false);
            titleTextView.setText(getString(R.string.ws_force_upgrade_invitation_title));
            filledWithData.setText(getString(R.string.ws_force_upgrade_invitation_message));
            if (NetworkUtils.isWifiConnected(this))
                setStateVisibility(1);
            else if (NetworkUtils.isMobileDataConnected(this))
                setStateVisibility(2);
            else
                setStateVisibility(3);
        }

        acceptBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The label is the show count as text, for example "2", or ">3" once the count
                // reaches 4.
                String param = getCounterLabel();
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "NoOfInvites Accepted: " + param);
                reportAccepted(param);
                String downloadUrl = (DataStorage.getInstance(getApplicationContext())).getDownloadUrl();
                // A null or empty stored URL falls back to the store page for this package.
                if (TextUtils.isEmpty(downloadUrl))
                {
                    downloadUrl = "market://details?id=" + getPackageName();
                    if (Logger.isLoggable(logTag, Log.DEBUG))
                        Logger.debug(logTag, "Market URL: " + downloadUrl);
                }
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "Saved download URL: " + downloadUrl);
                try
                {
                    // If no activity handles the stored URL, a second try opens the store URL. If
                    // that also fails, both errors are logged and the screen stays open.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                }
                catch (ActivityNotFoundException e)
                {
                    String marketURL = "market://details?id=" + getPackageName();
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));
                    }
                    catch (ActivityNotFoundException e2)
                    {
                        if (Logger.isLoggable(logTag, Log.ERROR))
                            Logger.error(logTag, "Activitynotfound (Market URL): " + e2.getLocalizedMessage());
                    }
                    if (Logger.isLoggable(logTag, Log.ERROR))
                        Logger.error(logTag, "Activitynotfound (Invalid URL Exception): " + e.getLocalizedMessage());
                }
            }
        });

        later.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String param = getCounterLabel();
                reportDismissed(param);
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "NoOfInvites dismissed: " + param);
                // Later and close both finish with RESULT_OK after reporting a dismissal.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        connectInternet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // After the settings screen closes, onResume rebuilds the screen with the new
                // connection state.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });

        connectWifi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String param = getCounterLabel();
                reportDismissed(param);
                if (Logger.isLoggable(logTag, Log.DEBUG))
                    Logger.debug(logTag, "NoOfInvites dismissed: " + param);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // In forced mode, back does not finish this screen and returns to the stack root.
        // Otherwise it finishes with RESULT_OK but, unlike later and close, sends no dismissal
        // report.
        if (forceUpgrade)
        {
            ActivityStackLauncher launcher = new ActivityStackLauncher(getApplicationContext());
            launcher.launch(ActivityStackTarget.ROOT);
        }
        else
        {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onStop()
    {
        // onStop can run more than once per creation but saves the same value each time, so the
        // stored count grows by at most one per onCreate.
        super.onStop();
        (DataStorage.getInstance(this)).setForceUpgradeCounter(showCounter);
    }

    /**
     * Sends an accepted event only when the report session is enabled; it carries the show label
     * and, unlike the dismissal event, a desired field set to true.
     */
    private void reportAccepted(String param)
    {
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled())
        {
            Report event = ReportFactory.createReport("event");
            event.putField("event", "force_upgrade_conversion_accepted");
            event.putField("feature", "General");
            event.putField("category", "Lifecycle");
            event.putField("action", "Force Upgrade Accepted");
            event.putField("label", param);
            event.putField("interactive", String.valueOf(true));
            event.putField("userInitiated", String.valueOf(true));
            event.putField("desired", String.valueOf(true));
            session.send(event);
        }
    }

    /**
     * Sends the dismissal event only when the report session is enabled, with the same feature,
     * category and label fields as the accepted event.
     */
    private void reportDismissed(String param)
    {
        ReportSession session = new ReportSessionImpl(this);
        if (session.isEnabled())
        {
            Report event = ReportFactory.createReport("event");
            event.putField("event", "force_upgrade_conversion_dismissed");
            event.putField("feature", "General");
            event.putField("category", "Lifecycle");
            event.putField("action", "Force Upgrade Dismissed");
            event.putField("label", param);
            event.putField("interactive", String.valueOf(true));
            event.putField("userInitiated", String.valueOf(true));
            session.send(event);
        }
    }

    /**
     * Screen-view report sent on each resume, built with the application context and marked as not
     * user-initiated.
     */
    private void reportScreenView()
    {
        ReportSession session = new ReportSessionImpl(getApplicationContext());
        if (session.isEnabled())
        {
            Report report = ReportFactory.createReport("screen");
            report.putField("feature", "General");
            report.putField("screen", "Onboarding - Force Upgrade Conversion Screen");
            report.putField("userInitiated", "false");
            session.send(report);
        }
    }

    // 0: no hint, 1: "later" link, 2: connect to Wi-Fi hint, 3: connect to internet hint
    public void setStateVisibility(int i)
    {
        // Each call shows at most one of the three views and hides the others, and state 0 hides
        // all three.
        connectWifi.setVisibility(i == 2 ? View.VISIBLE : View.GONE);
        connectInternet.setVisibility(i == 3 ? View.VISIBLE : View.GONE);
        later.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNetworkAvailable()
    {
        // Losing or gaining a network both rebuild the screen, so the buttons and hints follow the
        // current connection.
        updateViews();
    }

    @Override
    public void onNetworkUnavailable()
    {
        updateViews();
    }

    private String getCounterLabel()
    {
        String label;
        // Only 4 can exceed 3 because onCreate caps the counter, so the label is always "1" to "3"
        // or ">3".
        if (showCounter > 3)
            label = ">3";
        else
            label = "" + showCounter;
        return label;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        item.getItemId();
        return true;
    }

}
