/*
 * Displays the protection package chart, with the upgrade price filled into the button label and
 * the cost header, and reports to analytics how long the chart is viewed. onResume stamps
 * resumeTime and, if the prefs say an app update is required, opens the update dialog for a
 * result. onActivityResult then closes this screen, passing RESULT_FINISH on to the caller when
 * the dialog returns it. onPause reports the viewing time while the prefs' track flag is set, and
 * a back press reports an exit with the time since the last resume.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.ActionBarHandler;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.AppUpdateRequiredDialog;
import com.renratro.android.verizon.vmsp.task.TaskResult;
import com.renratro.android.app.prefs.AnalyticsTracker;

/**
 * Shows the protection package chart and the upgrade offer
 */
public class UpgradeTMPActivity extends Activity
{
    protected long resumeTime;
    protected long pauseTime;
    Button upgradeButton;
    LinearLayout featureDetailsDropdown;
    TextView featureDetailsExpand;
    /**
     * Cleared on each resume; while it is false, onPause may send the chart duration.
     */
    boolean trackingStarted = false;

    private VerizonAppPrefs appPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.protection_package_chart);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        appPrefs = (VerizonAppPrefs)VerizonAppPrefs.getInstance(getApplicationContext());
        

        // The same price string is formatted into both the button label and the cost header
        // strings.
        String subscription = SubscriptionUtil.getUpgradePrice(getApplicationContext());

        upgradeButton = (Button)findViewById(R.id.upgrade_button);
        upgradeButton.setOnClickListener(upgradeClickListener);
        upgradeButton.setText(getString(R.string.tmp_upgrade_button_unlock, subscription));

        TextView upgradeDesc = (TextView)findViewById(R.id.tmp_upgrade_cost_header_textview);
        upgradeDesc.setText(getString(R.string.tmp_upgrade_cost_header,subscription));

        featureDetailsExpand = (TextView)findViewById(R.id.feature_details_expand);
        featureDetailsDropdown = (LinearLayout)findViewById(R.id.feature_details_dropdown);
        featureDetailsExpand.setOnClickListener(new FeatureDetailsClickListener(this));
    }

    /**
     * Field initializers run during construction, so this listener already exists when onCreate
     * attaches it to the button.
     */
    private View.OnClickListener upgradeClickListener = new UpgradeButtonClickListener(this);

    @Override
    protected void onResume() {
        super.onResume();

        resumeTime = System.currentTimeMillis();
        trackingStarted = false;

        VerizonAppPrefs appPrefs = (VerizonAppPrefs)VerizonAppPrefs.getInstance(getApplicationContext());
        if (appPrefs.isUpdateRequired())
        {
            // Request code 4 is never checked in onActivityResult; only the result code decides
            // what happens.
            startActivityForResult(new Intent(getApplicationContext(), AppUpdateRequiredDialog.class), 4);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reporting clears the track flag, so the duration is sent only until something sets the
        // flag again; e.g. resume at 10,000 ms and pause at 25,000 ms reports 15,000 ms.
        if(!trackingStarted && appPrefs.shouldTrackFeatureChart()){
            pauseTime = System.currentTimeMillis();
            appPrefs.setTrackFeatureChart(false);
            AnalyticsTracker.getInstance(getApplicationContext()).trackScreenDuration("tracking.com.renratro.vms.ProtectionFeatureChart", false, pauseTime - resumeTime);
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Measured from the last resume, so time spent before an earlier pause is not counted.
        AnalyticsTracker.getInstance(getApplicationContext()).trackScreenExit("tracking.com.renratro.vms.ProtectionFeatureChart", System.currentTimeMillis() - resumeTime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == TaskResult.RESULT_FINISH)
        {
            // Registers null for the action bar handler before passing RESULT_FINISH back to the
            // caller.
            ServiceLocator.getInstance().register(ActionBarHandler.class, null);
            setResult(TaskResult.RESULT_FINISH);
            finish();
        }
        else if (resultCode == RESULT_OK)
        {
            // A plain RESULT_OK closes only this screen; any other result code leaves it open.
            finish();
        }
    }
}
