/*
 * Adapts the alarm-finished screen. It applies the ScreenUtil orientation after the base setup and
 * keeps requestNoTitle empty so no title request is made. goHome records in VerizonAppPrefs that
 * the alarm finished and then closes this activity.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.renratro.android.alarm.activity.AlarmFinishedActivity;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vmsp.common.VerizonAppPrefs;

public class VerizonAlarmFinishedActivity extends AlarmFinishedActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
    }

    @Override
    protected void requestNoTitle()
    {
    }

    @Override
    protected void goHome()
    {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        
        ((VerizonAppPrefs) VerizonAppPrefs.getInstance(this)).setAlarmFinished(true);
        finish();
    }

    @Override
    protected Button getMainMenuButton()
    {
        // No main menu button is given to the base class.
        return null;
    }
}
