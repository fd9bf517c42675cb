package com.renratro.android.lock.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.DeviceInfo;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.lock.R;
import com.renratro.android.lock.control.LockActivator;
import com.renratro.android.util.locator.ServiceLocator;

public class NativeLockMessageActivity extends Activity 
{
    // ----------------------------------------------
    // Member Variables
    // ----------------------------------------------
    private AppSettings appSettings;
    // -- UI --
    private Button unlockButton;
    protected TextView generalParagraph;
    private View emergencyButton;
    // -- UI ID's --
    int emergencyButtonId;
    private int unlockButtonId;
    
    private View.OnClickListener clickListener = new NativeLockClickListener(this);
    boolean deviceManagerReceiverDisabled = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestNoTitleBar();
        setContentView(getLayoutId());

        appSettings = AppSettings.getInstance(getApplicationContext());
        // check if we should still be here (device lock)
        int appSetting = appSettings.getDeviceState();
        // 0x1000 is 4096, so this tests whether that single flag bit is set. When it is cleared,
        // the lock no longer applies and the activity closes before any views are wired.
        if ((appSetting & 0x1000) != 4096) {
            finish();
            return;
        }
        
        // some devices only get the turn-screen-on flag
        DeviceInfo di = DeviceInfo.get(getApplicationContext());
        
        // Window flags depend on the device. Some devices get only the turn-screen-on flag and not
        // show-when-locked or dismiss-keyguard.
        if(di.useTurnScreenOnOnly()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        unlockButtonId = getUnlockButtonId();
        emergencyButtonId = getEmergencyButtonId();
        // set custom message, if exists
        generalParagraph = getGeneralParagraphView();
        // A subclass may return null from getGeneralParagraphView to have no paragraph.
        if (null != generalParagraph) {
            // The paragraph is shown only when a lock message is set. getMessage is formatted into
            // the resource given by getParagraphStringId.
            if (appSettings.getLockMessage() != null) {
                int stringId = getParagraphStringId();
                String s = getString(stringId, new Object[] { getMessage() });   
                generalParagraph.setVisibility(View.VISIBLE);      
                generalParagraph.setText(s);
            } else {
                generalParagraph.setVisibility(View.GONE);
            }
        }
        // Button lookups run only for positive ids.
        if (unlockButtonId > 0) {
            unlockButton = findViewById(unlockButtonId);
        }

        if (emergencyButtonId > 0) {
        	emergencyButton = findViewById(emergencyButtonId);
        }
        
        // intialize
		unlockButton.setOnClickListener(clickListener);
		emergencyButton.setOnClickListener(clickListener);
    }

    protected void requestNoTitleBar() 
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected String getMessage() 
    {
        return appSettings.getLockMessage();
    }
    
    /**
     * Does nothing while deviceManagerReceiverDisabled is true. onPause, onStop and onDestroy all
     * call it, so it can run several times in one teardown.
     */
    final void enableDeviceManagerReceiver() 
    {
        if (!deviceManagerReceiverDisabled) {
            Class<?> cls = ServiceLocator.getInstance().getImplClass(DeviceManagerSettingsReceiver.class);
            Context context = getApplicationContext();
            LockActivator.enableReceiver(context, cls);
        }
    }

    @Override
    protected void onPause() 
    {
        enableDeviceManagerReceiver();
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // check if we should still be here (device lock)
            int appSetting = appSettings.getDeviceState();
            // The same bit test runs on every resume. The activity stays open only while the bit
            // is still set.
            if ((appSetting & 0x1000) != 4096) {
                    finish();
            } else {
        // enable back of DeviceManagerSettingsReceiver
            deviceManagerReceiverDisabled = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // stop the lock
        enableDeviceManagerReceiver();
        Context context = getApplicationContext();
        // Leaving the foreground stops the lock. onDestroy repeats this because a finish() called
        // from onCreate reaches onDestroy without onStop.
        LockActivator.stopLock(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop the lock
        enableDeviceManagerReceiver();
        Context context = getApplicationContext();
        LockActivator.stopLock(context);
    }

    //
    // -- defaults are set to show parent resource; children can override them --
    //

    protected int getLayoutId() 
    {
        return R.layout.layout_phone_native_lock_message;
    }

    protected int getUnlockButtonId() 
    {
        return R.id.phone_native_lock_unlock_button;
    }

    protected int getEmergencyButtonId()
    {
        return R.id.phone_native_lock_emergency_button;
    }

    protected TextView getGeneralParagraphView() 
    {
        return findViewById(R.id.phone_native_lock_general_paragraph);
    }

    protected int getParagraphStringId() 
    {
        return R.string.phone_lock_general_paragraph;
    }
    
    
}
