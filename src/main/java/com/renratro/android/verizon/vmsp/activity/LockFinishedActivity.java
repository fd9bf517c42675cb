/*
 * Lock-finished screen from the shared lock package, adding only the app's orientation setting
 * after the parent's onCreate.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;

import com.renratro.android.util.util.ScreenUtil;

public class LockFinishedActivity extends com.renratro.android.lock.activity.LockFinishedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
    }
}
