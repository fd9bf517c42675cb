/*
 * Drives the manage-data page, which shows when backup last ran, which items it covered and
 * whether auto backup is on, and leads the user to backup permissions and auto-backup settings.
 * Views are bound in onViewCreated and redrawn by updateBackupState. That method runs from
 * onViewCreated and onResume, and between onStart and onStop also from a backup-state observer and
 * a shared-preference listener. It sets pane visibility, rebuilds the last-backup pane from the
 * stored per-item times through loadBackupStatus and updateBackupPane, and redraws the auto-backup
 * pane. Dialogs are built on demand by id in onCreateDialog, and a fresh start can chain the
 * auto-backup settings dialog into a reminder dialog.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.zenrivio.android.concurrent.BackgroundExecutor;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.IntentFactory;
import com.zenrivio.app.MessageToast;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateFormatUtils;
import com.ixsarix.utils.StringFormatter;

import java.text.DateFormat;

public final class ManageDataMenuFragment extends SubPaneFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private final static String TAG = "ManageDataMenuFragment";
    /**
     * Dialog ids passed to showDialog and removeDialog and dispatched in onCreateDialog; they must
     * stay distinct from one another.
     */
    private final static int DIALOG_SETTINGS = 1;
    private final static int DIALOG_AUTO_LOAD_SETTINGS = 2;
    private final static int AUTO_SECURITY_REMINDER = 3;

    /**
     * Bound in onViewCreated and later dereferenced without null checks, so updateBackupState and
     * the pane builders must not run before the view exists.
     */
    private ImageView backupIndicator;
    private TextView backupStateText;    
    private ImageView autoBackupIndicator;
    private TextView autoBackupStateText;
    
    private View backupStatePane;
    private TextView backupContentText;
    
    private View autoBackupStatePane;

    /**
     * Created in onActivityCreated, attached in onStart and detached in onStop; onStart relies on
     * it already being non-null.
     */
    private Observer<Boolean> backupObserver;
    /**
     * False when the view is restored from saved state, so the auto-backup settings dialog is
     * offered only on a fresh start; set in onViewStateRestored.
     */
    private boolean showReminder = true;

    /**
     * Request code for the permission guide screen, matched again in onActivityResult.
     */
    private static final int GUIDE_REQUEST_CODE = 10003;

	private final Handler handler = BackgroundExecutor.getHandler();
    /**
     * Handed to the activity's UI thread by refreshOnUiThread, so backup-state changes redraw the
     * panes on the thread that owns the views.
     */
    private final Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			updateBackupState();
		}
    };

    @Override
    protected void onInitializeAttributes(Context ctx) {
        super.onInitializeAttributes(ctx);

        // Stores the feature string and layout id in base-class fields; that layout must contain
        // every id looked up in onViewCreated.
        mAttrFeature = ctx.getString(R.string.feature_md_mainpage);
        mAttrLayout = R.layout.bkup_restore_wipe;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backupStatePane = view.findViewById(R.id.bkup_statePane);
        backupIndicator = backupStatePane.findViewById(R.id.bkup_indicator);
        backupStateText = backupStatePane.findViewById(R.id.bkup_state);
        
        backupContentText = backupStatePane.findViewById(R.id.bkup_contentid);
        
        autoBackupStatePane = view.findViewById(R.id.autobkup_statePane);
        autoBackupIndicator = autoBackupStatePane.findViewById(R.id.autobkup_indicator);
        autoBackupStateText = autoBackupStatePane.findViewById(R.id.autobkup_state);
     
        ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
        boolean isFreeUnlimited = configManager.getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
        
        // Free unlimited products never show the auto-backup pane, and updateBackupState only ever
        // hides this pane, so it stays hidden.
        if (isFreeUnlimited) {
        	autoBackupStatePane.setVisibility(View.GONE);
        }
        
   

        //Display product name into text
        TextView manageDataSummaryTxt = view.findViewById(R.id.pageSummary);
        if (manageDataSummaryTxt != null) {

            String productName = getString(R.string.app_name);
            String url;
            try {
                // The summary is HTML built from the server login URL and the app name; if the
                // config lookup throws UseConfigSpecificMethod, the text keeps its layout value.
                url = ConfigManager.getInstance(getActivity().getApplicationContext())
                        .getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
                manageDataSummaryTxt.setText( Html.fromHtml(getString(
                        R.string.ws_backup_restore_wipe_content, url, productName)));
                manageDataSummaryTxt.setLinksClickable(true);
                // LinkMovementMethod is what makes the links inside the HTML text respond to taps.
                manageDataSummaryTxt.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (UseConfigSpecificMethod e) {
                Logger.debug(TAG, "onViewCreated", e);
            }
        }

        //update page title
        TextView pageTitleTextView = view.findViewById(R.id.pageTitle);
        if(pageTitleTextView != null){
            pageTitleTextView.setText(R.string.ws_bkup_main_title);
        }

        //show the data charge warning only when configured and the device has telephony
        TextView outofNetworkDeviceTextView = view.findViewById(R.id.dataChargeWarnning);
        
        ConfigManager cfgManager = ConfigManager.getInstance(this.getActivity());
		// The warning stays visible only when the config enables it and the device reports the
		// telephony feature; otherwise it is removed from the layout.
		if(outofNetworkDeviceTextView != null && cfgManager !=null) {
			PackageManager packageManager = this.getActivity().getPackageManager();
			boolean hasRadio = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			outofNetworkDeviceTextView.setVisibility(cfgManager.isDataChargeWarningEnabled() && hasRadio ? View.VISIBLE : View.GONE);
		}

        // First draw of both panes; onResume draws them again.
        updateBackupState();
    }
   
    @Override
    protected Dialog onCreateDialog(int id) {

    	Dialog dialog = null;
		// Both settings ids share one builder that branches on the id; any other id yields a null
		// dialog.
		switch (id) {
			case DIALOG_AUTO_LOAD_SETTINGS:
	        case DIALOG_SETTINGS:
	        	dialog = createPreferenceDialog(id);
	            break;
	        case AUTO_SECURITY_REMINDER:
	        	dialog = createReminderDialog();
                break;   
			default:
	            break;
    	}    
		return dialog;
    }
    
    /**
     * Built with no icon and not cancelable, so the user has to pick one of its two buttons.
     */
    private Dialog createReminderDialog() {
        final Context context = getActivity();
    	AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getActivity());
		builder.setIcon(0);
		builder.setMessage(R.string.ws_backup_auto_security_reminder_dialog_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later,
				0,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
	                    // The later button only closes the reminder and leaves the stored reminder
	                    // setting untouched.
	                    removeDialog(AUTO_SECURITY_REMINDER);
					}
				});		
		
		builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no,
				1,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The choice is persisted through DataStorage, so it outlives this
						// fragment.
						DataStorage dataStorage = DataStorage.getInstance(context);
						//don't show the reminder again
						dataStorage.disableAutoSecurityReminder();

                        removeDialog(AUTO_SECURITY_REMINDER);
					}
				});

		return builder.create();

    }

    /**
     * The parameter is the dialog id: DIALOG_AUTO_LOAD_SETTINGS gives a non-cancelable dialog that
     * may chain into the reminder, DIALOG_SETTINGS a cancelable one that just closes, and any
     * other value returns null. Both use the same preference layout.
     */
    private Dialog createPreferenceDialog(int autoload) {
        final Context context = getActivity();
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View customLayout = inflater.inflate(R.layout.ws_popup_auto_preference, null);
		builder.setTitle(R.string.ws_popup_settings_title);
        builder.setView(customLayout);

        Dialog dialog = null;
        if (autoload == DIALOG_AUTO_LOAD_SETTINGS) {
	    	builder.setCancelable(false);
	   		builder.setPositiveButton(R.string.btn_close,
				      1,
				      new DialogInterface.OnClickListener() {					 
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	
							// The stored auto-backup flag is read at close time, so the reminder
							// follows whatever value is stored when the user taps close.
							dialog.dismiss();
							
				        	DataStorage dataStorage = DataStorage.getInstance(context);
				        	if(!dataStorage.isAutoBackupEnabled()) {
                                //remind the user while auto security is still off
                                showDialog(AUTO_SECURITY_REMINDER);
				        	}
				        } 			        
			        });
    
	        dialog = builder.create();
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_AUTO_LOAD_SETTINGS);
				}
			});
        } else if (autoload == DIALOG_SETTINGS) {
	        builder.setCancelable(true);	
	        builder.setPositiveButton(R.string.btn_close, 
	        			1,
	        			new DialogInterface.OnClickListener() {
	        				@Override
	        				public void onClick(DialogInterface dialog, int which) {
	        					dialog.dismiss();
	        				}
	        			});
	       
	        dialog = builder.create();
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
                    removeDialog(DIALOG_SETTINGS);
				}
			});

        }
	    
	    return dialog;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onStart because onStart attaches it; the fragment lifecycle
        // runs this method first.
        backupObserver = new Observer<Boolean>() {

            @Override
            public void onChanged(final Boolean value) {

                onBackupStateChanged(value);
            }

            public void onBackupStateChanged(Boolean value) {

                // Backup state can change after the fragment has been detached; the null check
                // drops those updates.
                if (getActivity() != null) {
                    refreshOnUiThread();
                }
            }
        };

        //If user has not granted other permissions, show a guideline page
        this.showPermissionGuide(getPermissions2Check());
    }

    @Override
    protected String [] getFeatures() {

        // Returns no features while detached, since the names come from the activity's resources;
        // otherwise backup, restore and wipe.
        Activity ctx = this.getActivity();
        if (ctx == null)
            return new String[0];

        return new String[] {
            ctx.getString(R.string.feature_backup),
            ctx.getString(R.string.feature_restore),
            ctx.getString(R.string.feature_wipe)
        };
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        // A non-null bundle means the view is being recreated, for example after rotation, so the
        // settings dialog is not offered again.
        if(savedInstanceState != null){
            showReminder = false;
        }else{
            showReminder = true;
        }
        DataStorage dataStorage = DataStorage.getInstance(getActivity().getApplicationContext());
        ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
        boolean isAutoSecurityEnabled = dataStorage.isAutoBackupEnabled();
        boolean neverAutoSecuritySet = dataStorage.isAutoSecurityNeverSet();
        boolean isFreeUnlimited = configManager.getBoolConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
        
        // If backup is available, auto security is off and was never set,
        // show the auto backup settings dialog on a fresh start.
        if (!isFreeUnlimited && isBackupEnabled() && !isAutoSecurityEnabled
                && neverAutoSecuritySet && showReminder) {
            showDialog(DIALOG_AUTO_LOAD_SETTINGS);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
    }

    /**
     * Can be called from the observer's thread; it hands the redraw to the UI thread and does
     * nothing when detached.
     */
    private void refreshOnUiThread() {
        
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(refreshRunnable);
    }

    @Override
    public void onResume() {

        super.onResume();
        Logger.debug(TAG, "onResume called");
        updateBackupState();
    
    }

    @Override
    public void onStart() {

        super.onStart();
        // The removals in onStop pair with these registrations, so repeated start and stop cycles
        // do not stack observers or listeners.
        BackupManager.getInstance(getActivity().getApplicationContext(), null).getBackupState().observe(this, backupObserver);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BackupManager.getInstance(getActivity().getApplicationContext(), null).getBackupState().removeObserver(backupObserver);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void updateBackupState() {
    	
        // Returns early when detached, because every branch below needs a context.
        final Activity activity = getActivity();
        if (activity == null) return;
        
        //If backup feature is not enabled, hide both panes
        if ( !WSFeatureConfig.EMainMenu_BackupData.isEnabled(activity) ) {
        	backupStatePane.setVisibility(View.GONE);
        	autoBackupStatePane.setVisibility(View.GONE);
            return;
        }
                
        DataStorage dataStorage = DataStorage.getInstance(activity);
        // Display mode 2 hides only the last-backup pane, and loadBackupStatus is then not run.
        if(dataStorage.getBackupDisplayMode() == 2) {
        	backupStatePane.setVisibility(View.GONE);
        } else {
        	backupStatePane.setVisibility(View.VISIBLE);
        	 updateBackupPane();
        }
        
        //turn the auto backup preference off when auto backup isn't available
        Context appContext = activity.getApplicationContext();
        // When auto backup is unavailable, the preference is forced off with a synchronous commit;
        // if that changes the stored value while the listener is registered,
        // onSharedPreferenceChanged redraws the auto-backup pane.
        boolean autoBackupAvailable = BackupManager.isAutoBackupAvailable(appContext);
        if (!autoBackupAvailable) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("pref_auto_backup_enabled_key", false);
            editor.commit();
        }
        
        // The pane is drawn from the DataStorage flag, not from the preference written above.
        updateAutoBackupState(dataStorage.isAutoBackupEnabled());
        
    }

    /**
     * Picks the newest of the three stored backup times and lists the items whose times fall
     * within one hour of the newest seen so far, in the order call logs, SMS, contacts. A newer
     * item more than an hour past the current newest replaces the list. Example: call logs at T,
     * SMS at T+30 min and contacts never (0) give call logs, then call logs plus SMS, and contacts
     * are skipped as too far from T+30 min.
     */
    private BackupStatus loadBackupStatus() {

        BackupStatus backupStatus = new BackupStatus();
        
        // Get the latest backup time of each item
        DataStorage dataStorage = DataStorage.getInstance(getActivity());
        long fullBackupSmsTime = dataStorage.getLastSmsBackupTime();
        long fullBackupCallLogTime = dataStorage.getLastCallLogBackupTime();
        long fullBackupContactTime = dataStorage.getLastContactsBackupTime();
        // Stays 0 when no item was ever backed up; the status fields are filled only when it is
        // non-zero.
        long latestBackupTime = 0;
        long oneHourBefore = 3600000; //1*60*60*1000 milliseconds

        //collect the items backed up within an hour of the latest backup
        String tmpBuddiesText = null, comma = getString(R.string.ws_buddies_comma);
        if(fullBackupCallLogTime > 0){
            tmpBuddiesText = getString(R.string.ws_call_logs);
            latestBackupTime = fullBackupCallLogTime;
        }
        long differenceOfSmsAndCalls = Math.abs(fullBackupSmsTime - latestBackupTime);
        String smsName = getString(R.string.ws_sms_name);
        // An SMS time equal to or newer than the current newest takes over; without a call-log
        // entry, or more than an hour past it, the list restarts at SMS alone.
        if(fullBackupSmsTime >= latestBackupTime){
            latestBackupTime = fullBackupSmsTime;
            if(differenceOfSmsAndCalls <= oneHourBefore && tmpBuddiesText!=null){
                tmpBuddiesText += (comma + smsName);
            }else{
                tmpBuddiesText  = smsName;
            }
        }else{
            // An older SMS time joins the list only inside the one-hour window.
            if(differenceOfSmsAndCalls <= oneHourBefore){
                tmpBuddiesText = tmpBuddiesText == null ? smsName : (tmpBuddiesText + comma + smsName);
            }
        }

        long differenceOfSmsAndContacts = Math.abs(fullBackupContactTime - latestBackupTime);
        String contactName = getString(R.string.ws_contacts);
        // Contacts are compared with the newest of call logs and SMS, so the window is measured
        // from that time.
        if(fullBackupContactTime >= latestBackupTime){
            latestBackupTime = fullBackupContactTime;
            if(differenceOfSmsAndContacts <= oneHourBefore && tmpBuddiesText!=null){
                tmpBuddiesText += (comma + contactName);
            }else{
                tmpBuddiesText = contactName;
            }
        }else{
            if(differenceOfSmsAndContacts <= oneHourBefore){
                tmpBuddiesText = tmpBuddiesText == null ? contactName : (tmpBuddiesText + comma + contactName);
            }
        }

        // With all three times at 0 the steps above still build a list of SMS and contacts, but
        // this check leaves buddiesText null, so nothing is shown.
        if (latestBackupTime != 0) {
        	backupStatus.lastBackupTime = latestBackupTime;
            // The date uses the locale's medium style; days and hours since come from
            // DateFormatUtils.
            backupStatus.lastBackupDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(latestBackupTime);
            backupStatus.daysSinceBackup = DateFormatUtils.getDaysSince(latestBackupTime);
            backupStatus.hoursSinceBackup = DateFormatUtils.getHoursSince(latestBackupTime);
            backupStatus.buddiesText = tmpBuddiesText;
        }
        
        return backupStatus;
    }

    /**
     * Maps the status to a risk level, colour and text. Never backed up, 183 days or more, and 2
     * days or more are Reminding; 0 or 1 day is Safe. Only Reminding makes the pane clickable.
     */
    private void updateBackupPane() {

        BackupStatus currentStatus = loadBackupStatus();

        int stateColorResId = R.color.text_reminder;
        String stateText = getString(R.string.ws_last_backup_never);
        RiskLevel riskLevel = RiskLevel.Reminding;
        if (currentStatus.lastBackupTime == 0) {
            // Masking with 0x00ffffff drops the alpha byte, so the colour fits the six-digit HTML
            // form; for example, 0xFF00AA00 becomes 00AA00.
            int color = getResources().getColor(R.color.text_reminder) & 0x00ffffff;
            String str = String.format("<font color=\"#%06X\">%s  </font>", color, stateText);
            stateText = str;
        } else {
            if (currentStatus.daysSinceBackup >= 183) { // 6 months
            	stateText = StringFormatter.format(getString(R.string.report_state_over_six_months), 
            					new String[] {currentStatus.lastBackupDate});
            } else {
                stateColorResId = R.color.text_safe;
                riskLevel = RiskLevel.Safe;
                if (currentStatus.daysSinceBackup == 0) {
                	// Within the same day, hours at or below 0 read as up to date and a fraction
                	// below one hour as less than an hour ago; otherwise the hour count is
                	// truncated, so 5.7 hours shows 5.
                	if( currentStatus.hoursSinceBackup <= 0 )
                		stateText = getString(R.string.report_state_uptodate);
                	else if( currentStatus.hoursSinceBackup < 1 )
                		stateText = StringFormatter.format(getString(R.string.report_state_lessthan_an_hour_ago), 
                				new String[] {currentStatus.lastBackupDate});
                	else
                		stateText = StringFormatter.format(getString(R.string.report_state_hours_ago),
                				new String[] {Integer.toString((int)currentStatus.hoursSinceBackup), 
                				currentStatus.lastBackupDate});
                } else if (currentStatus.daysSinceBackup == 1) {
                    stateText = StringFormatter.format(getString(R.string.report_state_days_1), 
                    				new String[] {currentStatus.lastBackupDate});
                } else {
                    // Two or more days fall back to the reminder colour and level even though they
                    // are under six months.
                    stateColorResId = R.color.text_reminder;
                    riskLevel = RiskLevel.Reminding;
                    stateText = StringFormatter.format(getString(R.string.report_state_days_other), 
                    				new String[] {Integer.toString(currentStatus.daysSinceBackup),
                    					currentStatus.lastBackupDate});
                }
            }
            // The title is prefixed only for a recorded backup; the never case shows the coloured
            // state text alone.
            String str = String.format("<font>%s</font><font color=\"#%06X\">%s </font>",
                    getString(R.string.ws_last_backup_title), getResources().getColor(
                            stateColorResId) & 0x00ffffff, " " + stateText);
            stateText = str;
        }

        // The indicator's image level is the enum ordinal, so reordering RiskLevel changes which
        // image shows.
        backupIndicator.setImageLevel(riskLevel.ordinal());
        backupStateText.setText(Html.fromHtml(stateText));
        
        boolean shouldShowClickable = riskLevel.equals(RiskLevel.Reminding);
        
        if(shouldShowClickable){
        	CommonPhoneUtils.setCompoundDrawables(backupStateText, 0, 0, R.drawable.ic_right_arrow, 0);
            // A tap asks for backup permissions first: on grant it opens the backup menu in the
            // sub pane, and on denial it shows a toast. Both runnables check attachment again
            // because they run later.
            backupStatePane.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Runnable deniedAction = new Runnable() {

                        @Override
                        public void run() {

                            final FragmentActivity activity = getActivity();

                            if (activity == null) return;

                            MessageToast.makeText(activity, R.string.ws_error_no_permission, Toast.LENGTH_SHORT).show();
                        }
                    };

                    Runnable grantedAction = new Runnable() {

                        @Override
                        public void run() {
                            if (getActivity() == null) return;

                            openSubFragment("com.ixsarix.fragments.BackupMenuFragment",R.id.subPane, null, "md_entry_backup",
                                            null);
                        }
                    };
                    requestBackupPermission(deniedAction, grantedAction);
                }
            });
        }
        else{
        	// Clearing the arrow and the listener keeps a Safe pane from reacting to a listener
        	// left by an earlier Reminding draw.
        	backupStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	backupStatePane.setOnClickListener(null);
        }
        
        backupStatePane.setClickable(shouldShowClickable);
        backupStatePane.setFocusable(shouldShowClickable);
        backupStatePane.setFocusableInTouchMode(false);
        
        // The item list is wrapped in bracket strings from resources and is hidden when no backup
        // was recorded.
        if(currentStatus.buddiesText!=null){
            backupContentText.setText(getString(R.string.ws_buddies_left_brachet) + currentStatus.buddiesText + getString(R.string.ws_buddies_right_brachet));
            backupContentText.setVisibility(View.VISIBLE);
        }else{
            backupContentText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null name or for any exception, including a host that is not a
     * FragmentHost; the exception is only logged at debug level. True means startFragment and
     * executePendingTransactions both returned without throwing.
     */
    protected boolean openSubFragment(String strFragmentName, int mainTabContentId, String tabTag, String title,
            Bundle fragmentArgs) {
        boolean success = false;
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "startFragment : "+strFragmentName+" :"+mainTabContentId+" :"+tabTag);
        }
        if (strFragmentName != null) {
            try {
                FragmentHost activity = (FragmentHost) getActivity();
                FragmentManagerEx fm = activity.getFragmentManagerEx();

                startFragment(fm, strFragmentName, mainTabContentId, tabTag, fragmentArgs, title);

                fm.executePendingTransactions();
                success = true;
            } catch (Exception e) {
                if(Logger.isLoggable(TAG, Log.DEBUG)){
                    Logger.debug(TAG,"startFragment(" + strFragmentName+ ")", e);
                }
            }
        }
        
        return success;
    }
    
    /**
     * On gives level 0 with the safe colour; off gives level 2 with the reminder colour. Only the
     * off state is clickable, and a tap opens the settings dialog only when isBackupEnabled
     * reports some backup item.
     */
    private void updateAutoBackupState(boolean autoBackupEnabled) {
    	
    	int stateColorResId;
    	int stateTextResId;
    	int level;
    	
    	if(autoBackupEnabled) {
    		stateColorResId = R.color.text_safe;
    		stateTextResId = R.string.state_on;
    		level = 0;
    	} else {
    		stateColorResId = R.color.text_reminder;
    		stateTextResId = R.string.state_off;
    		level = 2;
    	}
    	
    	autoBackupIndicator.setImageLevel(level);
    	
    	String statedText = getString(stateTextResId);
    	String htmlText = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>", getString(R.string.ws_last_auto_backup),
                getResources().getColor(stateColorResId) & 0x00ffffff, statedText);

    	autoBackupStateText.setText(Html.fromHtml(htmlText));

    	if(!autoBackupEnabled){
    	    autoBackupStatePane.setClickable(true);
    	    autoBackupStatePane.setOnClickListener(new View.OnClickListener(){

    	        @Override
    	        public void onClick(View v) {
    	            if( isBackupEnabled() ){
    	                showDialog(DIALOG_SETTINGS);
    	            }
    	        }

    	    });
    	    CommonPhoneUtils.setCompoundDrawables(autoBackupStateText, 0, 0, R.drawable.ic_right_arrow, 0);
    	}else{
    	    autoBackupStatePane.setOnClickListener(null);
    	    autoBackupStatePane.setClickable(false);
    	    autoBackupStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	}
    }
        
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Other keys are ignored; a missing value reads as enabled, the opposite of the false that
        // updateBackupState writes.
        if( "pref_auto_backup_enabled_key".equals(key) )
            updateAutoBackupState(sharedPreferences.getBoolean(key, true));
    }
   
    /**
     * True when the backup menu feature is enabled and at least one item is both displayed and
     * enabled. Contacts are checked first; call logs and then SMS count only on devices with
     * telephony hardware. The method returns at the first match.
     */
    private boolean isBackupEnabled() {
        
        if( WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity()) ) {
			if ( WSFeatureConfig.EBackup_Contacts.isDisplayed(getActivity()) 
					&& WSFeatureConfig.EBackup_Contacts.isEnabled(getActivity()) ) {
				return true;
			}
			
			if ( CommonPhoneUtils.hasTelephonyHardware(getActivity()) ) {
				if ( WSFeatureConfig.EBackup_CallLogs.isDisplayed(getActivity()) 
						&& WSFeatureConfig.EBackup_CallLogs.isEnabled(getActivity()) ) {
					return true;
				}
				
				if ( WSFeatureConfig.EBackup_Sms.isDisplayed(getActivity()) 
						&& WSFeatureConfig.EBackup_Sms.isEnabled(getActivity()) ) {
					return true;
				}
            }
        }
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Exceptions from the follow-up permission request are caught and logged at debug level.
        if (requestCode == GUIDE_REQUEST_CODE) {
            try{
               handlePermissionGuideResult(resultCode);
            } catch(Exception e) {
               Logger.debug(TAG, "exception when handle activity result", e);
            }
        }
    }

    /**
     * Nothing is launched for a null or empty list. The description switches to the
     * single-permission text when exactly one permission is listed, and the result returns through
     * onActivityResult under GUIDE_REQUEST_CODE.
     */
    private void showPermissionGuide(String[] permissions) {
        if ( permissions == null || permissions.length == 0) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", getString(R.string.ws_manage_data_permission_title));
        if(permissions.length > 1) {
            bundle.putString("description", getString(R.string.ws_manage_data_permission_desc));
        } else {
            bundle.putString("description", getString(R.string.ws_manage_data_permission_desc_one));
        }
        bundle.putStringArray("permissions", permissions);
        bundle.putString("Trigger", "Backup");
        // The intent is created from an action string through IntentFactory;
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing guide instance in the task by clearing the
        // activities above it.
        Intent guideIntent = IntentFactory.createIntent(getActivity(), "mcafee.vzw.intent.action.permission_guide");
        guideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        guideIntent.putExtras(bundle);
        this.startActivityForResult(guideIntent, GUIDE_REQUEST_CODE);
    }

    /**
     * Asks only for the denied permissions of the backup feature, and posts the granted action at
     * once when none are denied. The request is reported before asking and again with the results,
     * and the host must be a BaseActivity for the cast below.
     */
    private void requestBackupPermission(final Runnable deniedAction, final Runnable grantedAction) {

        final Activity activity = getActivity();
        if (activity == null) return;
        String[] permissions2Check = PermissionUtils.getDeniedPermissions(activity,
                new String[] { activity.getString(R.string.feature_backup) });

        if (permissions2Check == null || permissions2Check.length == 0) {
            TaskRunner.post(grantedAction);
            return;
        }

        PermissionUtils.reportPermissions(activity, "Backup", permissions2Check, null);

        ((BaseActivity) activity).requestPermissions(permissions2Check, new BaseActivity.PermissionResultListener() {

            @Override
            public void onRequestPermissionsResult(String[] requestedPermissions,
                    boolean[] shouldAskAgain, String[] requestedPermissionNormalNames,
                    boolean[] requestResults) {

                PermissionUtils.reportPermissions(activity.getApplicationContext(), "Backup", requestedPermissionNormalNames,
                        requestResults);

                // The granted action runs only when allTrue holds for the requestResults array;
                // every other outcome runs the denied action.
                if (PermissionUtils.allTrue(requestResults)) {
                    TaskRunner.post(grantedAction);
                }
                else {
                    TaskRunner.post(deniedAction);
                }

            }
        });
    }

    /**
     * Only RESULT_OK leads anywhere. It requests the permissions from getPermissions2Check again
     * and reports the outcome, without running any follow-up action.
     */
    private void handlePermissionGuideResult(int resultCode) {

        if ( resultCode == Activity.RESULT_OK ) {
            final Activity activity = getActivity();
            if (activity == null)
                return;

            String[] permissions2Check = getPermissions2Check();
            if (permissions2Check == null ||permissions2Check.length == 0)
                return;

            PermissionUtils.reportPermissions(activity, "Backup", permissions2Check, null);

            ((BaseActivity) activity).requestPermissions(permissions2Check, new BaseActivity.PermissionResultListener() {

                @Override
                public void onRequestPermissionsResult(String[] requestedPermissions, boolean[] shouldAskAgain,
                        String[] requestedPermissionNormalNames, boolean[] requestResults) {

                    PermissionUtils.reportPermissions(activity.getApplicationContext(), "Backup", requestedPermissionNormalNames,
                            requestResults);

                }
            });
        }
    }

    /**
     * Value holder filled by loadBackupStatus; a lastBackupTime of 0 means no backup, and then the
     * other fields keep their defaults.
     */
    class BackupStatus {
    	long lastBackupTime = 0;
        /**
         * Stays -1 until a backup time is known; updateBackupPane reads it only when
         * lastBackupTime is non-zero.
         */
        int daysSinceBackup = -1;
        String lastBackupDate = "";
        double hoursSinceBackup = 0d;
        //names of the items in the latest backup
        String buddiesText = null;
    }

}
