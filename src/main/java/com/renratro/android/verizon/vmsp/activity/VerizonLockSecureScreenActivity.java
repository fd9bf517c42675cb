/*
 * Sets the secure lock screen layout after the base setup and applies the ScreenUtil orientation.
 * It then attaches an EmergencyButtonListener to that layout's emergency button.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.os.Bundle;
import android.view.View;

import com.renratro.android.lock.activity.LockSecureScreenActivity;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;

public class VerizonLockSecureScreenActivity extends LockSecureScreenActivity
{

    private View emergencyButton2;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so the lookup below searches this layout.
        setContentView(R.layout.lock_screen_secure);

        setRequestedOrientation(ScreenUtil.getOrientation(getApplicationContext()));

        emergencyButton2 = findViewById(R.id.phone_lock_emergency_button);
        emergencyButton2.setOnClickListener(new com.renratro.android.lock.activity.EmergencyButtonListener(this));
    }
}
