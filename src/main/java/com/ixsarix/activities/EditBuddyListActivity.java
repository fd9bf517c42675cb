package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.activitystack.ActivityStackLauncher;
import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.CommandDispatcher;
import com.zenrivio.commands.Commands;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.BuddyFlowUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;

public class EditBuddyListActivity extends IxsaRixActivity {
	private Activity activity;
	BuddyListAdapter adapter;
	private String addingBuddyKey = "BUNDLE_ADDING_BUDDY";	

	/**
	 * Dialog instance that prompts the user if he would like to send SMS 
	 * to his Buddies or not
	 */
	public InformPromptDialog informDialog = null;
	
	/**
	 * String used to prompt the InformDialog to notify the new Buddy
	 * else it will be null, hence the InformDialog will not pop up
	 */
	public String notifyBuddyNumber = "";

  private int pendingRequestCode = 0;

//    WS Bypass Pin Integration
  private boolean askingPin = false;
  private long pinTimestamp = 0;
  
  private boolean resultDeferred = false;
  private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view exists, so this has to run
		// before initViews sets the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        activity = EditBuddyListActivity.this;
		initViews();
		setConfirmEnabled(false);

        // The PIN flags survive recreation so a rotation or process restart neither asks for the
        // PIN twice nor skips it.
        if(savedInstanceState != null) {
          this.askingPin = savedInstanceState.getBoolean("mfe.pin_sp.askingPin");
          this.pinTimestamp = savedInstanceState.getLong("mfe.pin_sp.pinTS");
        }
    }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("mfe.pin_sp.askingPin", askingPin);
    outState.putLong("mfe.pin_sp.pinTS", pinTimestamp);

    // Records whether the add dialog was open, with its typed name, number and error text, so
    // onRestoreInstanceState can reopen it with the same contents.
    outState.putBoolean(addingBuddyKey, adapter.isAddDialogOpen());

		if(adapter.isAddDialogOpen()){
			View v = adapter.getDialogView();
			EditText number = v.findViewById(R.id.ActivationEditTextNumber1);
			EditText name = v.findViewById(R.id.EditTextBuddyName);

			outState.putString("BUNDLE_DEFAULT_NAME", name.getText().toString());
			outState.putString("BUNDLE_DEFAULT_NUMBER", number.getText().toString());
			outState.putString("BUNDLE_BUDDY_LIST_ERROR", adapter.getErrorMessage());	
		}
		
		// Saved only once the prompt has been built; after it closes the stored value is null,
		// which onRestoreInstanceState treats as "no prompt".
		if(informDialog != null) {
			outState.putString("BUNDLE_BUDDY_NOTIFY_BUDDY", notifyBuddyNumber);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState.getBoolean(addingBuddyKey)) {
			adapter.restoreState(activity, savedInstanceState);
			adapter.showAddDialog(activity);
        }
		
		// A non-null value means the inform prompt was showing, so it is rebuilt and shown again.
		notifyBuddyNumber = savedInstanceState.getString("BUNDLE_BUDDY_NOTIFY_BUDDY");
		if(notifyBuddyNumber != null) {
			showInformPrompt(activity);
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		// Update the subtitle since the list may have changed
		updateSubtitle();

		// A failed PIN result that arrived while paused is handled here by closing the screen
		// instead of asking again.
		if(resultDeferred) {
			finishSafely();
			return;
		}

//		WS PIN Bypass Integration Changes
		if(!this.askingPin) {
            ActivityStackLauncher stack = new ActivityStackLauncher(activity);
			long lastLeftTime = stack.getSessionStartTime();
			// The PIN is asked whenever the app was last left at or after the last successful PIN
			// time. With pinTimestamp still 0, any non-negative last-left time starts the flow.
			if(lastLeftTime >= pinTimestamp) {
				askingPin = true;						
				startPinFlow();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		final AlertDialogCompat addDialog = adapter.getAddDialog();
		if(addDialog != null) {
		    addDialog.dismiss();
		}
		final Dialog errorDialog = adapter.getErrorDialog();
		if(errorDialog != null) {
			errorDialog.dismiss();
		}
		if(informDialog != null) {
			informDialog.dismiss();
		}
	}

	/**
	 * Posts finish() through TaskRunner so it runs after the current callback returns; any
	 * exception is logged rather than thrown.
	 */
	private void finishSafely() {
	    TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                try{
                    finish();
                } catch(Exception e) {
                    Logger.debug("EditBuddyListActivity", "onResume()", e);
                }
            }
        });
	}

	private void startPinFlow() {
		// On Intel builds, a device that is not activated is sent to activation and this screen
		// closes without asking for a PIN.
		if(ConfigManager.getInstance(activity).isIntelBuildEnabled() && !SettingsStore.getInstance(activity).isActivated()){
			startActivity(QuaveVexIntents.ACTIVATE_PHONE.getIntentObj(activity));
			finishSafely();
		} else if (TextUtils.isEmpty(SettingsStore.getInstance(activity).getPinValue())){
            // Request codes 5 (create PIN) and 11 (ask PIN) must match the checks in
            // onCustomActivityResult.
            startActivityForResult(QuaveVexIntents.SHOW_CREATE_PIN.getIntentObj(activity),5);
		} else {
			startActivityForResult(QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN.getIntentObj(activity), 11);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// initViews inflates the layout again and replaces the adapter, so anything held only by
		// the previous adapter instance is not carried over.
		initViews();
	}

	private void initViews() {
		this.setContentView(R.layout.edit_buddy_view);
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        TextView textReq = findViewById(R.id.dataChargeWarnning);
        ConfigManager cm = ConfigManager.getInstance(this);

        if(textReq != null && cm != null){
        	if(cm.isDataChargeWarningEnabled())
        		textReq.setVisibility(View.VISIBLE);
        	else
        		textReq.setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.ListView01);
		TextView emptyView = findViewById(R.id.emptyBuddy);
        // The notify flag comes from the launching intent and defaults to false when absent.
        adapter = new BuddyListAdapter(this, getIntent().getBooleanExtra("com.ixsarix.edit_buddy_notify", false));
		listView.setEmptyView(emptyView);
		listView.setAdapter(adapter);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setOnItemClickListener(adapter);

		/* Add buddy from contacts text setting */
		TextView titleFromContacts = findViewById(R.id.title_fromcontacts);
		titleFromContacts.setText(Html.fromHtml(getString(R.string.ws_add_buddy_number_from_contacts)));
		titleFromContacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.pickContact(activity);
			}			
		});

		/* Manually add a buddy text setting */
		TextView titleManually = findViewById(R.id.title_addmanually);
		titleManually.setText(Html.fromHtml(getString(R.string.ws_add_buddy_number_manually)));
		titleManually.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.showAddDialog(activity);
			}			
		});

		final Button BtnDone = findViewById(R.id.Button03);
		BtnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adapter.saveChanges();
				// When buddies must be notified, the prompt takes over: each of its buttons sends
				// the update and finishes, so finish() is not called here.
				if ( BuddyFlowUtils.shouldNotifyBuddies(getApplicationContext() ) ){
					showInformPrompt(activity);
				}else{
				    // The buddy list is sent to the server only if it changed and the device is
				    // activated. The same check appears in both prompt buttons.
				    if (adapter.isDataChanged() && DataStorage.getInstance(activity).isActivated()) {
                        CommandDispatcher dispatcher = new CommandDispatcher(activity, false);
                        WSBaseCommand command = (WSBaseCommand) CommandManager.getInstance(activity).createCommand(Commands.UU.toString());
                        command.putField(UserUpdateCommand.Keys.b.toString(), DataStorage.getInstance(activity).getBuddyListData());
                        dispatcher.addCommand(command);
                        dispatcher.dispatch();
                    }
					finish();
				}
			}
		});

		final Button BtnCancel = findViewById(R.id.CancelBtn);
		BtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		updateSubtitle();
	}

	/**
	 * Updates the screen subtitle to the current buddy list limitation
	 */
	public void updateSubtitle() {
		// Pick the subtitle based on whether the max number of buddies is reached
		TextView textView = findViewById(R.id.ScreenSubTitle);
		if(adapter.isFull()){
			if ( textView != null ){
				StringFormatter.setFormattedText( textView, getString(R.string.ws_buddy_list_screen_sub_title_with_msg) );
			}
		}else{
			if ( textView != null ){
				StringFormatter.setFormattedText( textView, getString(R.string.ws_buddy_list_screen_sub_title) );
			}
		}
	}

	/**
	 * To enable or disable confirm save button
	 */
	public void setConfirmEnabled(boolean state) {
		Button cofirm = findViewById(R.id.Button03);
		cofirm.setEnabled(state);
	}
	
	@Override
	public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
		super.onCustomActivityResult(requestCode, resultCode, data);

//		WS - PIN Bypass method implementation
		if(5 == requestCode || 11 == requestCode) {
            // Cleared so the next onResume can start the PIN flow again if needed.
            askingPin = false;
			// Result codes 3 and 999 count as a passed PIN. Stamping elapsedRealtime means later
			// resumes ask again only once the app has been left at or after this moment.
			if(3 == resultCode || 999 == resultCode) {
//		      PIN bypassed: initialize the timestamp and continue normal flows
              pinTimestamp = SystemClock.elapsedRealtime();
              ReportFactory.reportScreen(this, "Settings - Find Device - Buddies", "General", null, Boolean.TRUE, null);
              Logger.debug("REPORT", "Settings - Find Device - Buddies");
            } else {
              // If we are not resumed, the flow will be completed in onResume
              resultDeferred = true;
              // If paused, onResume sees resultDeferred and finishes instead.
              if(resumed) {
                finish();
              }
              return;
            }
          }

		if(data == null) {
			return;
		}

		if(resultCode == 0 ) {
			//Get the name and phone numbers selected from contacts list. 
			setConfirmEnabled(true);
			ArrayList<Buddy> buddyList = data.getParcelableArrayListExtra("com.ixsarix.contact_buddies");
			
			// The limit error is only shown; the loop below still runs, and adapter.addBuddy
			// decides whether extra entries are taken.
			if(buddyList != null && (adapter.getCount() + buddyList.size()) > adapter.maxBuddies) {
				showMaxBuddiesError(getApplicationContext());
			}
			
			for(int i=0; buddyList != null && i< buddyList.size(); i++) {
				String name = buddyList.get(i).getName();
				String number = buddyList.get(i).getPhone();

				if (Logger.isLoggable("EditBuddyListActivity", Log.DEBUG)) {
					Logger.debug("EditBuddyListActivity", "Name - " + name);
					Logger.debug("EditBuddyListActivity", "Number - " + number);
				}
				
				// Numbers without a leading '+' get the subscriber's country code. For example
				// "5551234" with code "44" becomes prefixed with "+44". A code equal to the text
				// "null" is passed on without a '+'.
				if((number != null) && (number.length() > 0)) {
					char first = number.charAt(0);
					if ( first != '+' ) {
						String subscriberCC = DataStorage.getInstance(this).getCountryCode();
						if ( ! subscriberCC.startsWith("+") && ! subscriberCC.equals("null") ) {
							subscriberCC = "+"+ subscriberCC;
						}
						number = CommonPhoneUtils.formatNumberWithPrefix(number, subscriberCC);
						DialogUtils.showDialogById(activity, Constants.DialogID.BUDDY_NUM_NO_CC_ERROR.ordinal());
					}
				}else {
					// An empty number ends the whole loop: later contacts are not added, and
					// refresh and updateSubtitle are skipped.
					DialogUtils.showDialogById(activity, Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY.ordinal());
					return;
				}
				if(adapter.needsRefresh) {
					adapter.needsRefresh = false;
				}
				// A buddy is notified only if the add succeeded and sync is on.
				if (adapter.addBuddy(adapter.getCount(), name, number) && adapter.syncEnabled) {
					BuddyNotifier.notifyBuddy( BuddyFlowUtils.getNotifyMessage(getApplicationContext()), number, this, false, false );
				}
			}
			adapter.refresh();
			updateSubtitle();
		}else if(resultCode == 1) {
			//Alert said to Pick contact with mobile phone only.
			DialogUtils.showDialog(this, Constants.DialogID.NOT_MOBILE_NUM, null);
		}
	}
	
	/**
	 * Shows the dialog that prompts the user if he would 
	 * like to send SMS too his Buddy or not
	 */
	private void showInformPrompt(final Context context) {
	    
		// Each call builds a new dialog and overwrites informDialog; onDestroy dismisses only the
		// latest one.
		informDialog = new InformPromptDialog(context, R.string.ws_add_buddy_inform_prompt_title, R.string.ws_add_buddy_inform_prompt, R.string.ws_view_buddy_sms_details);
		
		informDialog.setNegativeListener(new View.OnClickListener() {
            
            @Override
            public void onClick (View v) {
                
				BuddyFlowUtils.skipNotification(getApplicationContext());
				
				if ( DataStorage.getInstance(activity).isActivated() && adapter.isDataChanged()) {
					CommandDispatcher dispatcher = new CommandDispatcher(activity,false);
                    WSBaseCommand command = (WSBaseCommand) CommandManager.getInstance(activity).createCommand( Commands.UU.toString() );
                    command.putField(UserUpdateCommand.Keys.b.toString(), DataStorage.getInstance(activity).getBuddyListData());
                    dispatcher.addCommand(command);
                    dispatcher.dispatch();
				}
				notifyBuddyNumber = null;
				informDialog.dismiss();
				finish();
                
            }
        });
		
		informDialog.setPositiveListener(new View.OnClickListener() {
            
            @Override
            public void onClick (View v) {
                
                final int buddyCount = BuddyFlowUtils.getBuddyCount(activity);
                
        		// When offline or in airplane mode, closing the alert finishes the screen without
        		// sending SMS or the buddy list update.
        		if ( !CommonPhoneUtils.isNetworkAvailable(context) || CommonPhoneUtils.isAirplaneModeOn(context)) {
        			AlertDialogCompat.AlertDialogBuilder alertDialogBuilder = new AlertDialogCompat.AlertDialogBuilder(context);
        			alertDialogBuilder.setTitle(R.string.ws_buddy_no_network_title);
        			// buddyCount is read before sending and only picks the singular or plural
        			// message.
        			if (1 == buddyCount) {
        				alertDialogBuilder.setMessage(R.string.ws_buddy_no_network_msg_singular);
        			} else {
        				alertDialogBuilder.setMessage(R.string.ws_buddy_no_network_msg_plural);
        			}
        			alertDialogBuilder.setButton(R.string.ok, 0, new DialogInterface.OnClickListener() {
        				@Override
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.dismiss();
        					notifyBuddyNumber = null;
        					informDialog.dismiss();
        					finish();
        				}
        			});
        			Dialog alertDialog = alertDialogBuilder.create();
        			alertDialog.setCancelable(true);
        			alertDialog.show();
        			return;
        		}
        		
        		// Notifications and the update command are sent only on activated devices;
        		// otherwise the prompt just closes.
        		if ( DataStorage.getInstance(activity).isActivated() ) {
        			if ( MSSComponentConfig.EWS.isEnabled( activity ) ) {
        				BuddyFlowUtils.sendNotifications(activity);
                        int toastText;
                        if(1 == buddyCount) {
                            toastText = R.string.ws_buddy_sent_sms_msg_singular;
                        } else {
                            toastText = R.string.ws_buddy_sent_sms_msg_plural;
                        }

                        MessageToast.makeText( context, toastText, Toast.LENGTH_LONG ).show();
        			}
        			if ( adapter.isDataChanged() ) {
        				CommandDispatcher dispatcher = new CommandDispatcher(activity,false);
                        WSBaseCommand command = (WSBaseCommand) CommandManager.getInstance(activity).createCommand( Commands.UU.toString() );
                        command.putField(UserUpdateCommand.Keys.b.toString(), DataStorage.getInstance(activity).getBuddyListData());
                        dispatcher.addCommand(command);
                        dispatcher.dispatch();
        			}
        		}
        		notifyBuddyNumber = null;
        		informDialog.dismiss();
        		finish();
                
            }
        });
		
		// The prompt cannot be cancelled, so the user must pick a button, and every button
		// finishes the activity.
		informDialog.setCancelable (false);
		// Any non-null value works as the marker; onSaveInstanceState stores it so the prompt is
		// shown again after recreation.
		notifyBuddyNumber = "Notifybuddy";
		informDialog.show();
	}
	
	private void showMaxBuddiesError(Context ctx) {
		SettingsStore cs = SettingsStore.getInstance(this);
		
		new AlertDialogCompat.AlertDialogBuilder(this)
		.setTitleText(cs.getDefaultTitle())
		.setMessage(R.string.ws_buddy_list_max_error_message)
		.setButton(R.string.ok_string, 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.show();
	}
}
