/*
 * Starts the emergency dialer activity from the given activity through the dialer's DIAL action,
 * whatever view was clicked.
 */
package com.renratro.android.lock.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * The lock screens' emergency button: opens the emergency dialer.
 */
public class EmergencyButtonListener implements View.OnClickListener
{
    private final Activity activity;

    public EmergencyButtonListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        activity.startActivity(new Intent("com.android.phone.EmergencyDialer.DIAL"));
    }
}
