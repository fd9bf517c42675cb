/*
 * Overrides goHome on the lock-finished screen so it marks the lock as finished in VerizonAppPrefs
 * and then closes this activity.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;

import com.renratro.android.lock.activity.LockFinishedActivity;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

public class VerizonLockFinishedActivity extends LockFinishedActivity
{
    @Override
    protected void goHome()
    {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        
        ((VerizonAppPrefs) VerizonAppPrefs.getInstance(this)).setLockFinished(true);
        finish();
    }

}
