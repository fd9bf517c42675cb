/*
 * Extends the sound alarm screen. It applies the ScreenUtil orientation after the base setup and
 * overrides requestNoTitle with an empty body so no title request is made.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;

import com.renratro.android.alarm.activity.SoundAlarmActivity;
import com.renratro.android.util.util.ScreenUtil;

public class VerizonSoundAlarmActivity extends SoundAlarmActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));
    }

    @Override
    protected void requestNoTitle()
    {
    }
}
