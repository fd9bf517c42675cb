/*
 * Screen where the user approves the protection upgrade price before the upgrade button can be
 * used. onCreate fills in the premium, deductible and claim texts and the details link. It keeps
 * the upgrade button disabled and covered by a shield view until the approval checkbox is ticked,
 * and onCheckedChanged toggles both. As a TaskResultListener, the activity receives a result code
 * in onTaskResult, which opens a failure or success dialog, or posts a notification when the
 * screen is not in the foreground. onResume and onPause bracket the visible time, which is
 * reported to analytics while a preference flag is pending.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.NotificationUtil;
import com.renratro.android.verizon.vmsp.common.AppStateUtil;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;
import com.renratro.android.verizon.vmsp.dialog.UpgradeFailureDialog;
import com.renratro.android.verizon.vmsp.dialog.UpgradeSuccessfulDialog;
import com.renratro.android.verizon.vmsp.task.TaskResult;
import com.renratro.android.app.prefs.AnalyticsTracker;
import com.renratro.android.verizon.vmsp.view.TextLinkHelper;

public class HandsetProtectionAcceptanceActivity extends Activity implements CompoundButton.OnCheckedChangeListener, TaskResultListener {
    protected long pauseTime;
    /**
     * True only between onResume and onPause; onTaskResult uses it to choose between showing the
     * success dialog and posting a notification.
     */
    private boolean resumed = false;
    private RelativeLayout upgradeButton;
    private CheckBox approvalCheckBox;
    private View shieldView;
    protected long resumeTime;
    private VerizonAppPrefs prefs;
    ProgressDialog progressDialog;
    /**
     * When true, onPause skips the analytics report; onResume resets it to false on every return
     * to the screen.
     */
    boolean skipPauseTracking = false;
    /**
     * Built during field initialization with this activity, so it exists before onCreate attaches
     * it to the upgrade button.
     */
    private View.OnClickListener upgradeClickListener = new UpgradeClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.handset_protection_acceptance_layout);
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
        prefs = (VerizonAppPrefs) VerizonAppPrefs.getInstance(this.getApplicationContext());

        TextLinkHelper.addLink(
                (TextView) findViewById(R.id.handset_protection_acceptance_viewfull_text_view),
                getString(R.string.handset_protection_acceptance_viewfull),
                AppStateUtil.getLinkColor(this),
                new ViewFullDetailsClickListener(this));

        upgradeButton = (RelativeLayout) findViewById(R.id.handset_protection_acceptance_upgrade_button);
        upgradeButton.setOnClickListener(upgradeClickListener);
        // The button starts disabled, and only onCheckedChanged enables it, so the checkbox must
        // be ticked before an upgrade click is accepted.
        upgradeButton.setEnabled(false);

        // The shield covers the upgrade button until the price approval is checked
        shieldView = findViewById(R.id.button_shield);
        shieldView.setVisibility(View.VISIBLE);

        approvalCheckBox = (CheckBox) findViewById(R.id.pgrade_price_approval_checkbox);
        approvalCheckBox.setOnCheckedChangeListener(this);

        TextView approvalCheckBoxTextView = (TextView) findViewById(R.id.pgrade_price_approval_textview);
        // The premium price from SubscriptionUtil is formatted into the checkbox label, so the
        // user approves the same price the premium text shows.
        approvalCheckBoxTextView.setText(getString(R.string.upgrade_price_approval_checkbox_text, SubscriptionUtil.getPremiumPrice(this
                .getApplicationContext())));

        // Must run after prefs is assigned above, because the deductible and claim texts are read
        // from prefs.
        populatePriceTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        resumeTime = System.currentTimeMillis();
        skipPauseTracking = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any showing progress dialog is closed when the screen loses the foreground, so it does
        // not stay attached while hidden.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        resumed = false;
        // The report is skipped when skipPauseTracking is set, and otherwise sent only while the
        // pending flag is true.
        if (!skipPauseTracking) {
            // The flag is cleared before tracking, so each setting of the flag yields one report.
            // The duration is pauseTime minus resumeTime: resumed at 10000 ms and paused at 25000
            // ms reports 15000.
            if (prefs.isUpgradePriceApprovalTrackingPending()) {
                pauseTime = System.currentTimeMillis();
                prefs.setUpgradePriceApprovalTrackingPending(false);
                AnalyticsTracker.getInstance(this.getApplicationContext()).trackScreenTime("tracking.com.renratro.vms.UpgradePriceAppovalScreen",
                        false, pauseTime - resumeTime);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the approval checkbox drives the button; events from any other compound button are
        // ignored.
        if (buttonView == approvalCheckBox) {
            upgradeButton.setEnabled(isChecked);
            upgradeButton.setClickable(isChecked);
            // Unchecking disables the button again and brings the shield back over it.
            shieldView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }

    }

    private void populatePriceTexts() {
        TextView premiumTextView = (TextView) findViewById(R.id.handset_protection_acceptance_premium_textview);
        String premiumText = getString(R.string.handset_protection_acceptance_premium,
                SubscriptionUtil.getPremiumPrice(this.getApplicationContext()));
        // The offset passed is the position just after the first colon. For "Premium: 5", the
        // colon is at index 7, so 8 is passed. With no colon, indexOf gives -1 and 0 is passed.
        AppStateUtil.applyTextStyle(this, premiumTextView, premiumText, premiumText.indexOf(":") + 1, 1);

        TextView deductibleTextView = (TextView) findViewById(R.id.handset_protection_acceptance_deductible_textview);
        String deductibleText = getString(R.string.handset_protection_acceptance_deductible, prefs.getDeductible());
        AppStateUtil.applyTextStyle(this, deductibleTextView, deductibleText, deductibleText.indexOf(":") + 1, 1);

        TextView claimTextView = (TextView) findViewById(R.id.handset_protection_acceptance_claim_textview);
        String claimText = getString(R.string.handset_protection_acceptance_claim, prefs.getClaimAmount());
        AppStateUtil.applyTextStyle(this, claimTextView, claimText, claimText.indexOf(":") + 1, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a success result closes this screen, passing success on to the caller; other
        // results leave it open, and the request code is not checked.
        if (resultCode == TaskResult.RESULT_SUCCESS) {
            setResult(TaskResult.RESULT_SUCCESS);
            finish();
        }
    }

    @Override
    public void onTaskResult(int resultCode) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The three failure codes all lead to the failure dialog; any code not matched here only
        // dismisses the progress dialog.
        if (resultCode == TaskResult.RESULT_FAILED || resultCode == TaskResult.RESULT_ERROR || resultCode == TaskResult.RESULT_NOT_COMPLETED) {
            startActivityForResult(new Intent(this, UpgradeFailureDialog.class), TaskResult.REQUEST_CODE);
        } else if (resultCode == TaskResult.RESULT_SUCCESS) {
            // In the background, a notification is posted with fixed arguments and the result is
            // set without finishing, so the caller receives it when this activity later finishes.
            if (!resumed) {
                NotificationUtil
                        .showNotification(this.getApplicationContext(), -269488145, 4, null);
                setResult(resultCode);
            } else {
                // Both dialogs are started with the same request code, so their outcome returns
                // through onActivityResult.
                startActivityForResult(new Intent(this, UpgradeSuccessfulDialog.class),
                        TaskResult.REQUEST_CODE);
            }
        }
    }
}
