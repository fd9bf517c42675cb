package com.ixsarix.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.managers.DeviceAdminManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Confirmation screen shown before uninstalling. Confirming either uninstalls at once or first
 * goes through the PIN screen. Cancelling returns to the dashboard, or to the caller when
 * GO_BACK_ON_CANCEL is set.
 */
public class UninstallActivity extends BaseActivity implements View.OnClickListener
{
	private final String logTag = "UninstallActivity";

	private Context context;
	private final int maxAttempts = 10;
	private final int maxRetries = 10;
	SettingsStore wsStorage;
    private boolean goBackOnCancel = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		

		setContentView(R.layout.uninstall);
		context = this;

        goBackOnCancel = getIntent().getBooleanExtra("GO_BACK_ON_CANCEL", false);
		
		wsStorage = SettingsStore.getInstance(context);
		if (DeviceAdminManager.getInstance(getApplicationContext()).isDeviceAdminEnabled())
		{
			boolean isEMainMenuSecurePhoneDisabled = !WSFeatureConfig.EMainMenu_SecurePhone.isEnabled(context);
			ConfigManager cm = ConfigManager.getInstance(context);
			boolean isFreeUnlimited =  cm.getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
			// With device admin on, the screen closes without asking if the app is not activated,
			// or if the secure-phone menu is off on a product that is not free-unlimited. Device
			// admin is dropped first.
			if(!wsStorage.isActivated() || (isEMainMenuSecurePhoneDisabled && !isFreeUnlimited))
			{
				Logger.debug(logTag, "onCreate device adming set and we are not active or in free mode");
				DeviceAdminManager.getInstance(getApplicationContext()).disableDeviceAdmin();
				// Uninstall starts here only when the secure-phone menu is off and the caller
				// asked to go back on cancel. Otherwise the screen just closes.
				if(isEMainMenuSecurePhoneDisabled && goBackOnCancel)
				{
					CommonPhoneUtils.uninstallApp(this);
				}
				finish();
				return;
			}

		}
		Button okBtn = findViewById(R.id.uninstallOKBtn);
		Button cancelBtn = findViewById(R.id.uninstallCancelBtn);
		
		okBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		killSettingsProcesses();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is swallowed unless the caller asked to return on cancel
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !goBackOnCancel)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onClick(View v) 
	{
		if (R.id.uninstallOKBtn == v.getId())
		{
			DeviceAdminManager devAdmin = DeviceAdminManager.getInstance(getApplicationContext());
			if (!com.ixsarix.dataStorage.DataStorage.getInstance(context).isPinRequired()) 
			{
				Logger.debug(logTag, "ws is disabled (pin feature is disabled)");
				devAdmin.disableDeviceAdmin();
				CommonPhoneUtils.uninstallApp(this);
			}
			else 
			{
				if (!devAdmin.isDeviceAdminEnabled())
				{
		            Logger.debug(logTag, "device admin is not enabled");
					// Request code 11 is handled in onCustomActivityResult. Result 1 closes the
					// screen and 999 continues.
					startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(getApplicationContext()), 11);
				}
				else
				{
		            Logger.debug(logTag, "device admin is enabled");
		            // With device admin still on, the PIN screen is skipped and the 999 result is
		            // fed in directly.
		            onCustomActivityResult(11, 999, null);
				}
			}
		}
		else if (R.id.uninstallCancelBtn == v.getId())
		{
			CommonPhoneUtils.setMonitorEnabled(false);
			killSettingsProcesses();
			startDashboard();
			finish();
		}
	}
	private void startDashboard() 
	{
        // With GO_BACK_ON_CANCEL set, no dashboard is started, so finishing returns to the caller.
        if(!(goBackOnCancel))
        {
            startActivity(
                IntentFactory.createIntentWithoutApplication(getApplicationContext(), "mcafee.vzwmms.intent.action.dashboard").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
	}
	
	private void killSettingsProcesses()
	{
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Below API 8, restartPackage is the only option. From API 8, killBackgroundProcesses is
		// used, which affects only background processes.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			am.restartPackage("com.android.settings");
			am.restartPackage("com.android.packageinstaller");
		}
		else
		{
			am.killBackgroundProcesses("com.android.settings");
			am.killBackgroundProcesses("com.android.packageinstaller");
		}
	}

	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) 
	{
		  // Any other result code for request 11 does nothing, and the screen stays open.
		  if (requestCode == 11) 
		  {
			   if (resultCode == 1) 
			   {
				finish();
			   } 
			   else if (resultCode == 999) 
			   {
				   if(DeviceAdminManager.getInstance(getApplicationContext()).isDeviceAdminEnabled())
				   {
					   CommonPhoneUtils.setMonitorEnabled(true);
					   Intent deviceAdminLockIntent = QuaveVexIntents.DEVICEADMIN_EXECUTE_LOCK.getIntentObj(context);
					   deviceAdminLockIntent.putExtra("isadb", 8);
					   context.sendBroadcast(deviceAdminLockIntent);
					   startDashboard();
					   finish();
				   }
				   else
				   {
					   CommonPhoneUtils.setMonitorEnabled(true);
					   CommonPhoneUtils.uninstallApp(this);
					   finish();
				   }
			   }
		   }
		  else
		  {
		   	super.onCustomActivityResult(requestCode, resultCode, data);
		  }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		return true;
	}
}
