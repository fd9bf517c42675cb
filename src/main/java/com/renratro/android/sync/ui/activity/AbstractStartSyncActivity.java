package com.renratro.android.sync.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;

import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.app.settings.SyncSettings;
import com.renratro.android.common.activity.interfaces.ISyncSettingsActivity;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.service.beans.SyncService;
import com.renratro.android.common.util.SyncConditionUtil;
import com.renratro.android.common.util.SyncUtil;
import com.renratro.android.servicecommon.ama.util.NetworkUtil;
import com.renratro.android.sync.R;
import com.renratro.android.sync.models.SyncResults;
import com.renratro.android.util.locator.ServiceLocator;
import com.renratro.android.util.util.BatteryUtil;
import com.renratro.android.util.util.DialogHelper;
import com.renratro.android.util.util.ServiceUtil;

/**
 * Start screen that gates a sync on battery and network. If the service is already running, the
 * sync starts at once. Otherwise the order is: wait for a battery broadcast, then check the
 * battery, then check the network, then call startSync.
 */
public class AbstractStartSyncActivity extends BaseActivityWithApplicationHeader {
    
    //Booleans to track if settings dialogs (network/battery) are enabled. These can be 
    //disabled at various points in the sync. For example, should the user choose to continue
    //sync on low battery, we will disable battery dialogs so as not to show them again
    protected boolean batteryDialogsEnabled = true; 
    /**
     * Besides being passed to the progress activity, this flag decides whether a cancel finishes
     * this screen and whether confirming opens the settings screen.
     */
    protected boolean networkDialogsEnabled = true;    
    
    //The required battery level indicating that sync should proceed
    private int batteryThreshold = -1;
    
    /**
     * Created lazily by getDialogHelper. Every dialog goes through this one instance, so dismiss()
     * closes whichever dialog is showing.
     */
    private DialogHelper dialogHelper;
    
    //Battery listener
    private BroadcastReceiver batteryReceiver;

	//Returns the progress activity that runs the sync
	protected Class<?> getApplicationHeaderView() {
		return ServiceLocator.getInstance().lookup(AbstractSyncProgressActivity.class);
	}
	
    //Override to return the Start Sync button
    protected Button getStartButton() { 
        //Note: override this in subclass
        return null; 
    }    
    
    //Override to return the required battery level for the activity
    protected int getRequiredConditions() { 
        // Returning 0 or less means no battery condition, so tryStartSync registers no battery
        // receiver.
        return SyncConditionUtil.getRequiredBatteryLevel(true, true, true);
    }
    
    //Method will be called after the sync is cancelled
    protected final void onSyncCancelled(SyncResults.SyncCancellationReason cancelReason) {
        getDialogHelper().dismiss();
        
        // Undoes the disable done in tryStartSync so the user can try again.
        if (getStartButton() != null) {
            getStartButton().setEnabled(true);
        }
        
        // While network dialogs are still enabled, a cancel closes this screen; otherwise the
        // screen stays open.
        if (networkDialogsEnabled) {
            finish();
        } 
    }
    
    //Method will be called if the user chooses to continue sync on a low battery
    protected final void onBatteryContinue() {
        getDialogHelper().dismiss();    
        
        //No need to check battery: disable dialogs
        batteryDialogsEnabled = false;
        
        // The battery dialog was already answered, so only the network check remains before the
        // sync starts.
        checkNetworkAndStart(batteryThreshold);
    }
    
    //Method will be called if the user confirms a dialog
    protected final void onDialogConfirm() {
        getDialogHelper().dismiss();
        
        if (networkDialogsEnabled) {
            openSyncSettings();
            finish();
        } else {
            //Disable dialogs and kick off sync
            networkDialogsEnabled = false;
            
            startSync(batteryThreshold);
        }
    }
    
    /**
     * Binds the start sync button
     */
    protected void bindStartButton() {
        if (getStartButton() != null) {
            getStartButton().setOnClickListener(new StartButtonListener());
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        bindStartButton();
    }

    @Override
    protected void onPause() {        
        super.onPause();
        unregisterBatteryReceiver();
    }
    
    /**
    * Starts the sync progress activity and finishes this one
    */
   protected void startSync(int batteryLevel) {
       // tryStartSync passes 0 and the field default is -1; both skip saving a threshold.
       if (batteryLevel > 0) {
           SyncSettings.getInstance(getApplicationContext()).setBatteryThreshold(batteryLevel);
       }
       
       overridePendingTransition(0, 0);               
       
       Class<?> progressActivityClass = getApplicationHeaderView();
       Intent progressActivity = new Intent(this, progressActivityClass);
       // The caller's extras are copied first, so the three explicit extras below replace any keys
       // of the same name.
       progressActivity.putExtras(getIntent());
       progressActivity.putExtra("com.renratro.android.extra.sync.content", true);
       // These two flags tell the progress activity whether it may still show network or battery
       // dialogs.
       progressActivity.putExtra("com.renratro.android.extra.network.settings.error.dialogs.on", networkDialogsEnabled);
       progressActivity.putExtra("com.renratro.android.extra.battery.error.dialogs.on", batteryDialogsEnabled);
       
       // Together with overridePendingTransition(0, 0), this makes the switch to the progress
       // screen show no transition.
       progressActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
       
       startActivity(progressActivity);
       
       //This activity is complete - finish it so the user cannot go back to it
       finish();
   }  
   
   protected void checkNetworkAndStart(int batteryLevel) {
       //First, determine if there is network available at all
       NetworkUtil hasNetwork = NetworkUtil.getNetworkConnectivity(this);
       
       // Only airplane mode and "not connected" count as no network. Every other state goes on to
       // the user's connection preferences.
       if (hasNetwork == NetworkUtil.AIRPLANE_MODE || hasNetwork == NetworkUtil.NOT_CONNECTED) {
           //If there is absolutely no network, alert the user 
           String title = getString(R.string.connection_error_title);
           String message = getString(R.string.connection_error_dialog_start_message);
           String okButtonText = getString(R.string.ok);
           
           // A null reason is passed because no SyncCancellationReason is given for the no-network
           // case.
           CancelReasonListener listener = new CancelReasonListener(null);           
           DialogHelper helper = getDialogHelper();
           helper.setCancelListener(listener);
           // The confirm text is null, so OK is the only button and it takes the cancel path.
           helper.showDialog(R.drawable.icon_dialog_warning, title, message, null,  okButtonText);
           
       } else {
           //Network connectivity exists. Check network settings.
           String conSettingsPref = SyncSettings.getInstance(getApplicationContext()).getConnectionSettings(null);
           
           // conSettingsPref can be null, because null is the default passed to
           // getConnectionSettings.
           if (NetworkUtil.doesNetworkConnectionSatisfyUserPreferences(this, conSettingsPref)) {
               //Network requirements are satisfied, kick off sync
               startSync(batteryLevel);
           } else {
               //Network check failed - prompt user and give option to go to settings
               String title = getString(R.string.connection_settings_error_title);
               String message = getString(R.string.connection_settings_error_dialog_continue_message);
               String settingsButtonText = getString(R.string.settings_button_from_sync);
               String okButtonText = getString(R.string.ok);
               
               // Confirm opens the sync settings. The button labelled OK cancels with
               // NETWORK_SETTINGS_CONFLICT.
               showStartConfirmDialog(R.drawable.main_menu_icon_sync, title, message,
                       settingsButtonText, okButtonText, 
                       new CancelReasonListener(SyncResults.SyncCancellationReason.NETWORK_SETTINGS_CONFLICT));
           }   
       }         
   }
   
   protected void showStartConfirmDialog(int icon, String title, String message,
           String confirmButton, String cancelButton, CancelReasonListener cancelListener) {

       showConfirmDialog(icon, title, message,
               confirmButton, cancelButton,
               cancelListener, new DialogConfirmListener());
   }
   
   protected void showConfirmDialog(int icon, String title, String message,
           String confirmButton, String cancelButton, CancelReasonListener cancelListener,
           DialogInterface.OnClickListener confirmListener) {

       DialogHelper helper = getDialogHelper();
       helper.setCancelListener(cancelListener);
       helper.setConfirmListener(confirmListener);
       helper.showDialog(icon, title, message, confirmButton, cancelButton);
   }
   
   /**
    * The current level replaces the battery_level placeholder text inside the message; for
    * example, 12 puts "12" where that text appears.
    */
   protected void showLowBatteryDialog(Intent batteryIntent) {
       String title = getString(R.string.low_battery_warning_title);
       
       //Fill in battery level
       String message = getString(R.string.low_battery_dialog_start_message)
                   .replace(getString(R.string.battery_level), 
                           String.valueOf(BatteryUtil.getBatteryLevel(batteryIntent)));                   
       
       String startButtonText =  getString(R.string.start_sync_button);
       String cancelButtonText = getString(R.string.cancel);
       
       CancelReasonListener cancelListener = 
           new CancelReasonListener(SyncResults.SyncCancellationReason.LOW_BATTERY);
       
       // Continuing turns off further battery dialogs and moves on to the network check.
       BatteryContinueListener confirmListener = new BatteryContinueListener();
       
       showConfirmDialog(R.drawable.icon_battery_warning, title, message,
               startButtonText, cancelButtonText,
               cancelListener, confirmListener);
   }
   
   /**
    * Clearing the field makes a second call a no-op. onPause can run after onReceive has already
    * unregistered, and unregisterReceiver throws IllegalArgumentException for a receiver that is
    * not registered.
    */
   private void unregisterBatteryReceiver() {
       if (batteryReceiver != null) {
           this.unregisterReceiver(batteryReceiver);
           batteryReceiver = null;
       }
   }
   
   protected final AppSettings getAppSettings() {
       return AppSettings.getInstance(
               getApplicationContext());
   }
   
   /**
    * Starts the sync right away if the service is running; otherwise waits for the
    * battery state before checking the network and starting the sync
    */
   protected final void tryStartSync() {
       boolean startButtonDisabled = false;
       
       // When the service is already running, the battery and network checks are skipped. Passing
       // 0 means no threshold is saved.
       if (isServiceAvailable()) {
           //Start sync
           startSync(0);
           startButtonDisabled = true;
       } else {
           //Check if there are conditions we need to check (right now, only battery)
           int batteryLevelRequired = getRequiredConditions();          
           
           if (batteryLevelRequired > 0) {
               startButtonDisabled = true;
           
               //Register receiver
               this.batteryThreshold = batteryLevelRequired;
               batteryReceiver = new BatteryReceiver();
               // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
               // battery state right away.
               this.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
           }
       }
       
       // The button stays disabled while a start is under way so a second tap cannot register
       // another receiver or start a second sync.
       if (startButtonDisabled && getStartButton() != null) {
          getStartButton().setEnabled(false);
       }          
   }
           
   protected final boolean isServiceAvailable() {
       return ServiceUtil.isServiceRunning(this, 
               ServiceLocator.getInstance().lookup(SyncService.class));       
   }
   
   protected DialogHelper getDialogHelper() {
       if (dialogHelper == null) {
           dialogHelper = new DialogHelper(this);
       }
       
       return dialogHelper;
   }
   
   /**
    * Carries the reason to onSyncCancelled when the cancel button is pressed. A null reason is
    * accepted.
    */
   protected final class CancelReasonListener implements DialogInterface.OnClickListener {
       private final SyncResults.SyncCancellationReason cancelReason;
       
       public CancelReasonListener(SyncResults.SyncCancellationReason cancelReason) {
           this.cancelReason = cancelReason;
       }  
       
       @Override
       public void onClick(DialogInterface dialogInterface, int which) {
           onSyncCancelled(cancelReason);
        }        
    }
   
   private final class BatteryContinueListener implements DialogInterface.OnClickListener {
       @Override
       public void onClick(DialogInterface dialogInterface, int which) {
           onBatteryContinue();
       } 
   }
   
   private final class DialogConfirmListener implements DialogInterface.OnClickListener {
       @Override
       public void onClick(DialogInterface dialogInterface, int which) {
           onDialogConfirm();
       }        
    }    
   
   /**
    * Uses the registered settings activity, or SyncSettingsActivity if none is registered.
    * onDialogConfirm finishes this screen right after.
    */
   private void openSyncSettings() {
       //Take user to settings screen
       Class<?> settingsClass = ServiceLocator.getInstance().lookupOrDefault(
               ISyncSettingsActivity.class, 
               SyncSettingsActivity.class);

       Intent openSettingsIntent = new Intent(this, settingsClass);
      
       openSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

       startActivity(openSettingsIntent);
   }
   
   /**
    * One-shot receiver: it handles a single battery broadcast and then unregisters itself.
    */
   private final class BatteryReceiver extends BroadcastReceiver {
       @Override
       public void onReceive(Context context, Intent intent) {
          SyncSettings settings = 
               SyncSettings.getInstance(getApplicationContext());

           //Determine the battery state with this broadcast
          int batteryLevel = BatteryUtil.getBatteryLevel(intent);
           
           //Record battery level in support log
           com.renratro.android.sync.reporting.SyncReporter.getInstance(
               getApplicationContext()
            ).recordBatteryLevel(batteryLevel);
           
           // Sufficiency is judged against the minimum level stored in SyncSettings.
           // batteryThreshold is only passed on to startSync.
           if (BatteryUtil.isBatteryLevelSufficient(intent, settings.getMinimumBatteryLevel())) {
               //Phone is sufficiently charged. proceed with sync
               checkNetworkAndStart(batteryThreshold);
           } else {
               showLowBatteryDialog(intent);
           }

           // Runs in both branches so no further battery broadcasts re-trigger a dialog or another
           // sync.
           unregisterBatteryReceiver();
       }
    }
   
   private final class StartButtonListener implements View.OnClickListener {
       @Override
       public void onClick(View view) {
           if (!AppSettings.getInstance(getApplicationContext()).isStartupComplete()) {
               tryStartSync();
           } else {
               //Cancel any pending sync and close this screen
               SyncUtil.cancelPendingSync(getApplicationContext());
               getDialogHelper().dismiss();
               finish();                
           } 
       }
   }
   
}
