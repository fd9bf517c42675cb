/*
 * Single-button confirmation shown after a successful upgrade. Each time it is created it records
 * a success with AnalyticsTracker. It uses its own results layout instead of the base template and
 * closes through UpgradeSuccessCloseListener. The back key is swallowed.
 */
package com.renratro.android.verizon.vmsp.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.renratro.android.verizon.vms.R;
import com.renratro.android.app.prefs.AnalyticsTracker;

public class UpgradeSuccessfulDialog extends BaseDialogWithSingleAction
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs on every onCreate, so recreating the activity records another success.
        AnalyticsTracker.getInstance(getApplicationContext()).trackSuccess();        
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // True for back, which consumes it; every other key returns false without reaching super.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }

    @Override
    public View.OnClickListener getActionListener()
    {
        return closeListener;
    }
    
    
    @Override
    public int getTitleResId()
    {
        return R.string.upgrade_successful;
    }
    
    @Override
    public int getDescResId()
    {
        return R.string.upgrade_successful_message;
    }
    
    @Override
    public int getLayoutId() {
        // This layout must still contain dialog_title, dialog_desc and button_ok, because the base
        // onCreate looks up all three.
        return R.layout.handset_protection_acceptance_results_dialog;
    }

    /**
     * Created at construction, before the base onCreate calls getActionListener.
     */
    private final View.OnClickListener closeListener = new UpgradeSuccessCloseListener(this);
}
