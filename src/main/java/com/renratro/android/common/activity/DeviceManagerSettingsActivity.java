/*
 * Runs the device administrator step of setup. On creation it reads the launch extras, builds the
 * admin component from the receiver class resolved through ServiceLocator, and wires the activate
 * button. If the admin is already active, it either removes it when asked to deactivate, or marks
 * setup complete and moves straight on. Otherwise it waits in onActivityResult, records the
 * granted or refused outcome with the tracker, and calls launchNextActivity, which uses
 * launchSource to decide whether to open the next screen and always finishes this one. Subclasses
 * can replace the layout, button, next screen and text through the protected getters.
 */
package com.renratro.android.common.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.util.ActionCounter;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.receiver.DeviceManagerSettingsReceiver;
import com.renratro.android.common.ResourceIds;
import com.renratro.android.psscore.analytics.UITracker;
import com.renratro.android.psscore.analytics.UITrackerRepository;
import com.renratro.android.util.locator.ServiceLocator;

/**
 * Asks the user to activate the device administrator and then continues to the next activity.
 */
public class DeviceManagerSettingsActivity extends BaseActivityWithApplicationHeader
{

    DevicePolicyManager devicePolicyManager;
    ActivityManager activityManager;
    ComponentName adminComponent;
    Button activateButton;
    /**
     * Passed unchanged as the newUser extra of the next activity's intent.
     */
    protected boolean newUser = false;
    /**
     * Starts as setupComplete, but onCreate overwrites it with the launch-source extra, which is
     * null when that extra is absent. launchNextActivity treats null and setupComplete alike, so
     * only some other value stops the next screen from opening.
     */
    private String launchSource = "setupComplete";

    /**
     * Obtained in the constructor, before onCreate, and used only to record the permission
     * outcome.
     */
    final UITracker tracker;

    protected AppSettings setupState;

    public DeviceManagerSettingsActivity() {
        tracker = UITrackerRepository.Instance.getTracker(this);
    }

    protected int getLayoutId()
    {
        return ResourceIds.Layout.layout_device_admin_screen;
    }

    protected Button getActivateButton()
    {
        return this.findViewById(ResourceIds.Id.ViewAndActivate);
    }

    protected Class<?> getNextActivityClass()
    {
        return ServiceLocator.getInstance().resolve(HomeActivity.class);
    }

    protected int getActivateTextId()
    {
        return ResourceIds.Str.device_admin_text_activate;
    }

    /**
     * Created during construction with a reference to this activity; onCreate attaches it to the
     * activate button.
     */
    private View.OnClickListener activateClickListener = new ActivateClickListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean deactivateAdmin = false;

        // Both flags stay false when the intent does not carry these extras.
        if ((null != getIntent()))
        {
            newUser = this.getIntent().getBooleanExtra("newUser", false);
            deactivateAdmin = this.getIntent().getBooleanExtra("deactivateAdmin", false);
        }

        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        Class adminReceiverClass = ServiceLocator.getInstance().resolve(DeviceManagerSettingsReceiver.class);
        // Identifies the admin receiver whose active state is checked here and in
        // updateActivateButton, and which is removed on deactivation.
        adminComponent = new ComponentName(this, adminReceiverClass);
        this.setContentView(getLayoutId());

        this.updateHeader(false, false, false);

        activateButton = getActivateButton();
        activateButton.setOnClickListener(activateClickListener);

        setupState = AppSettings.getInstance(getApplicationContext());

        if (null != getIntent())
        {
            launchSource = getIntent().getStringExtra("com.renratro.android.extra.deviceadmin.launch.source");
        }

        // Only an already active admin triggers immediate action; with no active admin the screen
        // stays up until the user presses the button.
        if (devicePolicyManager.isAdminActive(adminComponent))
        {
            if (deactivateAdmin)
            {
                // Deactivation keeps this screen open instead of moving on.
                devicePolicyManager.removeActiveAdmin(adminComponent);
            }
            else
            {
                // Device administrator permission is already granted; continue to the next screen.
                setupState.setSetupComplete(true);
                launchNextActivity();
                // Runs after launchNextActivity has called finish; finish does not end this
                // method, so the action count is still reset.
                startSetup(getApplicationContext());
            }
        }

    }

    void updateActivateButton()
    {
        // The button is enabled only while the admin is inactive, and onResume reruns this so the
        // button follows any change made while the activity was paused.
        if (devicePolicyManager.isAdminActive(adminComponent))
        {
            activateButton.setEnabled(false);
        }
        else
        {
            activateButton.setEnabled(true);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateActivateButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Request code 1 is the only one tracked, and both a granted and a refused result for it
        // lead on to the next screen.
        if (requestCode == 1)
        {
            String operation = null;

            if (resultCode == Activity.RESULT_OK)
            {
                operation = "DeviceAdminPermissionGranted";

            }
            else
            {
                operation = "DeviceAdminPermissionRefused";
            }

            tracker.onAction(operation);
            launchNextActivity();

        }

        // This is checked regardless of the request code, so any cancelled result calls the
        // onDeclined hook, which is empty here but can be overridden.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            onDeclined();
        }

        finish();
    }

    protected void onDeclined()
    {
    }

    protected void launchNextActivity()
    {
        Class nextActivityClass = getNextActivityClass();

        // Example: a null or setupComplete launchSource with a resolved HomeActivity class starts
        // that class. Any other source, or a null class, only finishes this screen.
        if (((launchSource == null) || ("setupComplete".equals(launchSource))) && (nextActivityClass != null))
        {
            // launch the next activity
            Intent setupActivityIntent = new Intent(this.getApplicationContext(), nextActivityClass);
            setupActivityIntent.putExtra("newUser", newUser);

            startActivity(setupActivityIntent);
        }

        finish();
    }
    
    public void startSetup(Context param)
    {
        ActionCounter.resetActionCount(param);
    }

}
