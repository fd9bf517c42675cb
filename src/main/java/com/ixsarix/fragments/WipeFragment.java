package com.ixsarix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.MessageToast;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commands.Commands;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.backup.BaseBackup;
import com.ixsarix.backup.FileBackup;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.commands.WipeCommand.Keys;
import com.ixsarix.core.services.WSCommandService;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class WipeFragment extends SubPaneFragment implements AdapterView.OnItemClickListener {
	private Button wipeButton;
	
	private boolean dialogShowing = false;	
	WipeListAdapter adapter = null;

	private boolean showConfirmOnResume = false;
	private boolean wipeOnResume = false;
	private static String pinReasonExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.reason";
	private static String pinSubmitExtra = "com.zenrivio.pinmanager.MainMenuPinActivity.submit";

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_wipe);
        mAttrLayout = R.layout.wipe_view;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Logger.debug("WipeFragment", "Wipe in Fragment is clicked");
		
		final TextView pageTitle = view.findViewById(R.id.pageTitle);
		if (pageTitle != null)
			pageTitle.setText(getString(R.string.ws_wipe_fragment_title));

		final TextView pageSummary = view.findViewById(R.id.pageSummary);
		if (pageSummary != null)
			pageSummary.setText(getString(R.string.ws_wipe_sub_text));

		wipeButton = view.findViewById(R.id.ButtonWipe);
		wipeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {              
                // The wipe goes ahead only when checkPermissions returns true for the permissions
                // of the currently checked entries.
                if (PermissionUtils.hasPermissions(getActivity(), adapter.getSelectedPermissions()))
                    requestWipe();
			}
		});
		
		// The button starts disabled until at least one entry is checked.
		wipeButton.setEnabled(false);
		
		Button cancelButton = view.findViewById(R.id.ButtonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		DataStorage ds = DataStorage.getInstance(getActivity().getApplicationContext());
		getActivity().setTitle(ds.getAppTitle());
		// The adapter must exist before any click handler or lifecycle callback that reads it
		// runs.
		adapter = new WipeListAdapter(getActivity());
		setListAdapter(adapter);
		ListView listView = getListView();
		if (null != listView) {
			listView.setOnItemClickListener(this);
		}
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (outState != null) {
			outState.putBoolean("mfe:MD:WipeFragment:isAnyDialogDisplay", dialogShowing);
		}
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
	    super.onViewStateRestored(savedInstanceState);
		// The button state is recomputed from the adapter rather than restored, since the adapter
		// is rebuilt in onViewCreated.
		if (savedInstanceState != null) {
			dialogShowing = savedInstanceState.getBoolean("mfe:MD:WipeFragment:isAnyDialogDisplay");
		}
		   

		if (hasAnySelection()) {
			wipeButton.setEnabled(true);
		} else {
			wipeButton.setEnabled(false);
		}

	}

    @Override
    public void onResume() {
        super.onResume();

        // dialogShowing is restored in onViewStateRestored, so a recreated fragment does not stack
        // a second choice dialog on top of the one already showing.
        if (showConfirmOnResume && !dialogShowing) {
            showConfirmOnResume = false;
            showDialog(0);
            dialogShowing = true;
        }

        if (wipeOnResume) {
            wipeOnResume = false;
            performWipe();
        }
 
        if (hasAnySelection()) {
            wipeButton.setEnabled(true);
        } else {
            wipeButton.setEnabled(false);
        }
    }
    
    /**
     * Both flags are static, so they are shared by every instance and outlive fragment recreation.
     * They carry the choice from the dialogs into performWipe and sendWipeCommand.
     */
    private static boolean backupChosen = false;
	private static boolean noBackupConfirmed = false;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Dialog ids: 0 is the backup choice, 1 the confirmation, 2 no internet, 3 backup in
		// progress. Any other id yields null.
		switch (id) {

		case 0:
			return createWipeDialog();
		case 1:
			return createConfirmWipeDialog();
		case 2:
			return createNoInternetDialog();
		case 3:
			return createBackupInProgressDialog();
		}
		return null;
	}
	
	
	public Dialog createWipeDialog() {

		final Context context = getActivity();
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
		
		builder.setStyle(0);
		builder.setTitle(R.string.ws_wipe_selected_data_question_main);
		builder.setSubtitle(R.string.ws_wipe_selected_data_question_sub, true);
		// The backup-and-wipe button exists only when the backup feature is enabled. Otherwise the
		// dialog offers only wiping without backup, or cancel.
		if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity().getApplicationContext())) {
			builder.setPositiveButton(R.string.ws_bkup_and_wipe, 0, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					Logger.debug("WipeFragment", "Option 1 is selected");
					dismissDialog(0);
					dialogShowing = false;
					backupChosen = true;
					showDialog(1);
					dialogShowing = true;
				}
			});
		}
		builder.setNeutralButton(R.string.ws_wipeall_no_bkup, 1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Logger.debug("WipeFragment", "Option 2 is selected");
				backupChosen = false;
				dismissDialog(0);
				dialogShowing = false;
				performWipe();
			}
		});

		builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Logger.debug("WipeFragment", "Option 3 is selected");
				backupChosen = false;
				dismissDialog(0);
				dialogShowing = false;
				MessageToast.makeText(context.getApplicationContext(), R.string.ws_wipe_cancelled,
						Toast.LENGTH_SHORT).show();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				dismissDialog(0);
				dialogShowing = false;
			}
		});

		return builder.create();
	}
	
	
	public Dialog createBackupInProgressDialog() {

		FragmentActivity context = getActivity();
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
	
		builder.setStyle(0);
		
		builder.setMessage(R.string.ws_backup_in_progress_popup_text);
		builder.setPositiveButton(R.string.ok, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(1);
				dialogShowing = false;
			}
		});
		return builder.create();
	}
	
	public Dialog createConfirmWipeDialog() {
		FragmentActivity context = getActivity();
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
	
		builder.setStyle(0);
		
		builder.setMessage(R.string.ws_confirm_wipe_popup_text);
		// Both buttons of this dialog go on to performWipe. They differ only in noBackupConfirmed,
		// which decides what happens when there is no network and is also sent as the "wbf" field.
		builder.setPositiveButton(R.string.ws_wipe_no_bkup, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismissDialog(1);
				dialogShowing = false;
				noBackupConfirmed = true;
				performWipe();
			}
		});
		builder.setNegativeButton(R.string.ws_cancel_wipe, 1,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						noBackupConfirmed = false;
						dismissDialog(1);
						dialogShowing = false;
						performWipe();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				dismissDialog(1);
				dialogShowing = false;
			}
		});
		return builder.create();
	}
	
	
	private Dialog createNoInternetDialog() {
		FragmentActivity context = getActivity();

		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
	
		builder.setStyle(0);
		
		builder.setMessage(R.string.ws_error_no_internet);
		builder.setPositiveButton(R.string.ok_string, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				dialogShowing = false;
			}
		});
		return builder.create();
	}
	
	/**
	 * Returns null until the fragment has a view. The list styling is reapplied on every call.
	 */
	protected ListView getListView() {
		View view = getView();
		if (null != view) {
			ListView mListView = view.findViewById(android.R.id.list);
			mListView.setDrawSelectorOnTop(true);
			mListView.setSelector(android.R.color.transparent);
			mListView.setDivider(null);
			mListView.setDividerHeight(0);
			return mListView;
		}
		return null;
	}
	
	protected void setListAdapter(final ListAdapter adapter) {
		final ListView listView = getListView();
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if(Logger.isLoggable("WipeFragment", Log.DEBUG))
			Logger.debug("WipeFragment", "onListItemClick " + " position: " + position);		

		final CheckBox cb = v.findViewById(R.id.wipecheckbox);
		
		if(cb != null) {
			if(Logger.isLoggable("WipeFragment", Log.DEBUG))
			Logger.debug("WipeFragment", "mIsChecked is checked? : " + cb.isChecked());
			
	        final View view = getView();
			final Button wipeButton = view.findViewById(R.id.ButtonWipe);

			// The checkbox and the adapter are updated together. The adapter state is what
			// hasAnySelection, the permission set and the wipe fields read.
			if(cb.isChecked() == true) {
				// Unselect this item to prevent wipe
				cb.setChecked(false);
				adapter.setChecked(position, false);

				/* Keep the wipe button enabled only while something is selected */
                 if(hasAnySelection()){
                	wipeButton.setEnabled(true);
                }else{
                	wipeButton.setEnabled(false);
                }
				
			} else {
				// Select this item to include for wipe
				cb.setChecked(true);
				adapter.setChecked(position, true);

				wipeButton.setEnabled(true);
			}
			
		}
	}

    /**
     * Returns on the first checked entry. An empty list yields false.
     */
    private boolean hasAnySelection() {
        boolean shouldEnable = false;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.isChecked(i)) {
                shouldEnable = true;
                break;
            }
        }
        return shouldEnable;
    }
	private String buildSelectionMessage(int checkedCount) 
	{
		String finalData ="";
		for (int iter = 0;iter < adapter.getCount(); iter++) {
			if (adapter.isChecked(iter)) {
				String wipeData = getString(((WipeItem) adapter.getItem(iter)).getLabelRes());
				
				/* The memory card is listed under its display text */
				if (wipeData.compareToIgnoreCase(this.getString(R.string.ws_memory_card)) == 0) {
					wipeData = getString(R.string.ws_memory_card_display_msg);
				}
				// Each checked entry adds one bullet line. For example, two checked entries give
				// "• A\n• B\n", which is then formatted together with the product name.
				String data = "\u2022 " +wipeData +"\n";
				finalData = finalData + data;

            }   			
		}
		String pName =  com.zenrivio.config.ProductConfig.getString(getActivity(), "product_name");
		finalData = String.format(getString(R.string.ws_menu_wipe_data_question), finalData,pName);
		
		return finalData;
	}

	private void requestWipe() {
		int checkedCount = 0;

		Activity activity = getActivity();
		if (null == activity) return;

		// While a wipe command is running, a new request only shows a toast.
		if (WipeCommand.isWipeInProgress == true) {
			// Wipe is already running
			MessageToast.makeText(activity.getApplicationContext(),
				R.string.ws_menu_wipe_data_already_running,
				Toast.LENGTH_SHORT).show();
		} else {
			try {
				for (int iter = 0;iter < adapter.getCount(); iter++) {
					if(Logger.isLoggable("WipeFragment", Log.DEBUG))
					Logger.debug("WipeFragment", "mIsChecked[iter]" + adapter.isChecked(iter));
					if (adapter.isChecked(iter)) {
						checkedCount += 1;
					}
				}
								
				// With nothing checked, no PIN is asked for and nothing is sent.
				if (checkedCount != 0) {
					//checks for pin only when we have items checked.
                    DataStorage ds = DataStorage.getInstance(activity);
                    // Without a PIN, a backup-eligible selection opens the choice dialog. Any
                    // other selection wipes at once with backupChosen cleared.
                    if (!ds.isPinRequired()) {
                        if (hasBackupSelection()) {
                            showDialog(0);
                            dialogShowing = true;
                        } else {
                            backupChosen = false;
                            performWipe();
                        }
                    } else {
                        Intent intent = QuaveVexIntents.SHOW_MAIN_MENU_ASK_PIN
                                .getIntentObj(activity);
                        // The PIN screen shows the bulleted list of selected entries as its reason
                        // text.
                        intent.putExtra(pinReasonExtra, buildSelectionMessage(checkedCount));
                        intent.putExtra(pinSubmitExtra, getString(R.string.ws_btn_continue_free));
                        startActivityForResult(intent, 11);
                    }
				}
			} catch(Exception e) {
				Logger.debug("WipeFragment", "Exception ",e);
			}
		}
	}
	
	private void performWipe()
	{
		final Activity activity = getActivity();
		if (null == activity) return;

		// With backup chosen but no network, the wipe goes ahead only if the confirm dialog's
		// positive button set noBackupConfirmed. Otherwise the user gets a toast and the selection
		// stays.
		if (backupChosen == true && !CommonPhoneUtils.isNetworkAvailable(activity.getApplicationContext())) {
			if (noBackupConfirmed == false) {
				MessageToast.makeText(activity.getApplicationContext(),
						R.string.ws_menu_bkup_and_wipe_data_toast_msg_canceled,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		// Check if backup is occurring
		if (BaseBackup.isBackupRunning() || FileBackup.isBackupRunning()) {
			// A running backup blocks the wipe. Returning before the reset below keeps the checked
			// items, so the user can try again once the backup ends.
			showDialog(3);
			return;
		}
		
		try {
			sendWipeCommand(activity);
		} catch (Exception e) {
			Logger.debug("WipeFragment", "Exception in WipeFragment:" + e.toString());
		}
		// setChecked also removes each entry's permission, so after a send the selection and the
		// permission set are both empty.
		for(int iter = 0; iter < adapter.getCount(); iter++)
		{
			adapter.setChecked(iter, false);
		}
		
		if (hasAnySelection()) {
            wipeButton.setEnabled(true);
        } else {
            wipeButton.setEnabled(false);
        }       
		// The checkboxes are redrawn from the cleared array. Without this, recycled rows would
		// still show as checked.
		adapter.notifyDataSetInvalidated();
	}
	
	public void sendWipeCommand(Context context) {	
		Logger.debug("WipeFragment", "wipeData ");
	
		int msgToShow =  R.string.ws_menu_wipe_data_toast_msg;
				
		// The toast text depends on the backup choice and on network state at send time.
		if (backupChosen == true) {
			if (!CommonPhoneUtils.isNetworkAvailable(context.getApplicationContext()))
				msgToShow = R.string.ws_menu_bkup_and_wipe_data_toast_msg_no_network;
			else
				msgToShow = R.string.ws_menu_bkup_and_wipe_data_toast_msg;
		}
		MessageToast.makeText(context.getApplicationContext(), msgToShow, Toast.LENGTH_SHORT).show();
		
		WipeCommand wipe = (WipeCommand) CommandManager.getInstance(
                context.getApplicationContext()).createCommand(Commands.WIPE.toString());
	
		// A null command means nothing is queued. The toast above has already been shown by then.
		if (null == wipe) return;
		// Every key gets a field of "0" or "1". A key with no list entry gets "0" in the last
		// branch because isKeyChecked returns false for it.
		WipeCommand.Keys wipeArray[]  = WipeCommand.Keys.values();
		for(WipeCommand.Keys wipeKey : wipeArray) {
			if(wipeKey.toString().equals("a") || wipeKey.toString().equals("e")) {
				wipe.putField(wipeKey.toString(), "0");
			} else if (wipeKey.toString().equals("bu")) {
				wipe.putField(wipeKey.toString(), backupChosen ? "1" : "0");
			} else if (wipeKey.toString().equals("wbf")) {
				wipe.putField(wipeKey.toString(), noBackupConfirmed ? "1" : "0");
		    } else if (wipeKey.toString().equals("frt")) {		
		    	wipe.putField(wipeKey.toString(), "0");
		   	} else if (wipeKey.toString().equals("fr")) {
				wipe.putField(wipeKey.toString(), "0");
			} else if (!CommonPhoneUtils.hasTelephonyHardware(context.getApplicationContext()) && (wipeKey.toString().equals("cl") || wipeKey.toString().equals("m"))) {			
				if(Logger.isLoggable("WipeFragment", Log.DEBUG))	
					Logger.debug("WipeFragment", "keys " + wipeKey.toString() );
				wipe.putField(wipeKey.toString(), "0");
			}
			else if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && wipeKey.toString().equals("m")){
				if(Logger.isLoggable("WipeFragment", Log.DEBUG))	
					Logger.debug("WipeFragment", "keys " + wipeKey.toString() );
				wipe.putField(wipeKey.toString(), "0");
			}
			else
			{				
				if(Logger.isLoggable("WipeFragment", Log.DEBUG))
				Logger.debug("WipeFragment", "keys " + wipeKey.toString() );
				wipe.putField(wipeKey.toString(), adapter.isKeyChecked(wipeKey) ? "1" : "0");
			}
		}
		
            // queue the wipe command and notify the service
        WSCommandService.addCommandToExecute(wipe);
		// The service is started only after the command has been queued, with
		// HANDLE_NEW_REQ_EXTRA_NUM set to 1.
		Intent intent = QuaveVexIntents.HANDLE_NEW_REQ.getIntentObj(context);
		intent.putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM
		        .toString(), 1);
		context.startService(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    // Only the PIN screen started by requestWipe with request code 11 can continue the wipe
	    // here. Any other result goes to super and leaves the selection as it is.
	    if (requestCode == 11 && resultCode == 999) {
	        if (hasBackupSelection()) {
	            // The dialog is not shown here. onResume shows it or runs the wipe, because this
	            // callback arrives before the fragment has resumed.
	            showConfirmOnResume = true;
	        } else {
                backupChosen = false;
	            wipeOnResume = true;
	        }
	    } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
	}
	
	 private boolean hasBackupSelection() {
        boolean needBackup = false;
        for (int iter = 0;iter < adapter.getCount(); iter++) {
            // Entries are chosen by position, not by key, so which entries ask for a backup
            // depends on the order and conditions in populateItems. Without telephony, positions 1
            // and 2 are the memory card and photos rather than the entries listed at KitKat and
            // below.
            if ((iter == 0 || iter == 1 || iter == 2) && adapter.isChecked(iter)) {
                needBackup = true;
            }
        }
        return needBackup;
    }
    
	/**
	 * Keeps one checked flag per listed entry and the set of permissions those checked entries
	 * need.
	 */
	static public class WipeListAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<WipeItem> items;
		private boolean[] checked;
        private Set<String> selectedPermissions = new HashSet<>();

		static class ViewHolder {
			ImageView icon;
			TextView label;
			CheckBox checkBox;
		}


		public WipeListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			populateItems(context);
		}

		/**
		 * The order here fixes positions used by hasBackupSelection and by the row backgrounds.
		 */
		private void populateItems(Context context) {
			items = new ArrayList<WipeItem>();

			items.add(new WipeItem(R.drawable.ws_contacts,
				R.string.ws_contacts, WipeCommand.Keys.c));

			if (CommonPhoneUtils.hasTelephonyHardware(context)) {
				items.add(new WipeItem(R.drawable.ws_call_logs,
						R.string.ws_call_logs, WipeCommand.Keys.cl));
				// SMS is listed only below KitKat
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    items.add(new WipeItem(R.drawable.ws_sms,
                            R.string.ws_sms, WipeCommand.Keys.m));
                }
			}
			items.add(new WipeItem(R.drawable.ws_memory_card,
					R.string.ws_memory_card, WipeCommand.Keys.mc));
			items.add(new WipeItem(R.drawable.ws_photos,
					R.string.ws_photos, WipeCommand.Keys.p));
			items.add(new WipeItem(R.drawable.ws_videos,
					R.string.ws_videos, WipeCommand.Keys.v));

			// The array is sized only after all items are added, so any new entry must be added
			// above this line. Positions in checked match positions in items.
			checked = new boolean[items.size()];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = false;
			}
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.wipe_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.wipeimage);
				holder.label = (TextView) convertView
						.findViewById(R.id.wipetxt);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.wipecheckbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            holder.icon.setImageResource(items.get(position).getIconRes());
            holder.label.setText(items.get(position).getLabelRes());

            // Example with five rows: position 0 gets 1, position 4 gets 2, and positions 1 to 3
            // get 0. A single row gets 3, which overrides top.
            int alignType = 0;
            if (position == 0)
                alignType = 1; //top
            else if (position == getCount() - 1)
                alignType = 2; //bottom
            if (getCount() == 1)
                alignType = 3; //single
            ViewBackgrounds.setBackground(convertView, R.drawable.bg_entry,
                    alignType);

			// The checked array, not the recycled CheckBox, holds the selection. Each bind resets
			// the box from it.
			if(checked[position] == true) {
				holder.checkBox.setChecked(true);	
			} else {
				holder.checkBox.setChecked(false);				
			}
			return convertView;
		}

		public boolean isChecked(int position) {
			return checked[position];
		}

		/**
		 * Returns whether the item bound to the given wipe key is checked.
		 * @param key
		 * @return
		 */
		public boolean isKeyChecked(WipeCommand.Keys key) {
			// Returns the flag of the first entry bound to the key. A key that is not listed reads
			// as unchecked.
			for(int i = 0; i < items.size(); i++) {
				if(items.get(i).getKey().equals(key))
					return checked[i];
			}
			return false;
		}
		
		public void setChecked(int position, boolean check) {
			checked[position] = check;
			final WipeItem item = items.get(position);
			// Keys without a mapped permission get null here. TextUtils.isEmpty treats that as
			// empty, so the set is left unchanged.
			String permission = permissionByKey.get(item.getKey());

            if (!TextUtils.isEmpty(permission)) {
                if (check) {
                    selectedPermissions.add(permission);
                } else {
                    selectedPermissions.remove(permission);
                }
            }

        }

        public String[] getSelectedPermissions() {
            return selectedPermissions.toArray(new String[0]);
        }
    }

    /**
     * Several keys map to the same permission. Keys with no entry return null from get.
     */
    public static final HashMap<WipeCommand.Keys, String> permissionByKey = new HashMap<>();

    static {
        permissionByKey.put(Keys.c, Manifest.permission.READ_CONTACTS);
        permissionByKey.put(Keys.m, Manifest.permission.READ_SMS);
        permissionByKey.put(Keys.mc, Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionByKey.put(Keys.p, Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionByKey.put(Keys.v, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

	static private class WipeItem {
		WipeCommand.Keys key;
		int iconRes;
		int labelRes;
		
		public WipeItem(int iconRes, int labelRes, WipeCommand.Keys key) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
			this.key = key;
		}
		
		public int getIconRes() {
			return iconRes;
		}
		
		public int getLabelRes() {
			return labelRes;
		}
		
		public WipeCommand.Keys getKey() {
			return key;
		}
		
	}

    @Override
    public String[] getPermissions() {
        // Without an activity there is nothing to check telephony against, so null is returned.
        if (null == getActivity()) return null;
        final Set<String> permissions = new HashSet<>();

        permissions.add(permissionByKey.get(Keys.c));
        // Add memory card permission
        permissions.add(permissionByKey.get(Keys.mc));

        // This follows the same telephony and SDK conditions as populateItems, so the requested
        // permissions match the listed entries.
        if (CommonPhoneUtils.hasTelephonyHardware(getActivity())) {
            permissions.add(permissionByKey.get(Keys.cl));
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                permissions.add(permissionByKey.get(Keys.m));
            }
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public String getTrigger() {
        return "Wipe";
    }

}
