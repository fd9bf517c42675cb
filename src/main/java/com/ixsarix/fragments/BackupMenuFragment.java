/*
 * Shows a backup menu whose rows start, cancel and track backups of SMS, call logs and contacts,
 * and open media upload and other screens. onViewCreated registers the menu entries with
 * MenuEntryManager, then populateMenu inflates one row per id in menuIds. Backup rows are kept in
 * rowHolders by data type and redrawn from BackupManager callbacks on the UI thread. When the
 * wifi-only setting blocks a click, the chosen id is parked in the static savedActionId and
 * replayed from onActivityResult, or from onResume for media upload.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.network.NetworkChecker;
import com.zenrivio.android.network.NetworkManager;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportSession;
import com.zenrivio.report.ReportSessionImpl;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.ixsarix.activities.MenuEntry;
import com.ixsarix.activities.MenuEntryManager;
import com.ixsarix.activities.RestoreListener;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.backup.BaseBackup.BackupState;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.ixsarix.utils.PermissionRequester;

import java.util.Hashtable;

/**
 * Acts as click and key listener for every row, and as the RestoreListener that BackupManager
 * calls back with state and progress changes.
 */
public class BackupMenuFragment extends SubPaneFragment implements OnClickListener, OnKeyListener, RestoreListener 
{
	/**
	 * Action id parked while PermissionRequester runs; -1 means nothing is pending. It is static,
	 * so one value is shared by every instance and outlives a recreated fragment.
	 */
	public static int savedActionId = -1;
	/**
	 * Set only when the permission flow returns for the media entry (id 3). onResume consumes it,
	 * and any new click or fragment launch clears it.
	 */
	public static boolean pendingMediaUpload = false;
	/**
	 * Holds the application context from onInitializeAttributes, so it stays valid after the
	 * activity is gone.
	 */
	protected Context context;
	DataStorage dataStorage;
	ConfigManager configManager;
	SettingsStore preferences;
	MenuEntryManager menuManager;
	/**
	 * Entry ids in display order. Row index i shows entry menuIds[i], and the index also picks the
	 * background level in createRow.
	 */
	int[] menuIds;
	BackupManager backupManager;
	
	/**
	 * Each id is also set as the row's view id, and as the cancel button's id on backup rows, so
	 * v.getId() in the click handlers maps straight back to an entry. The media upload entry uses
	 * the literal 3 throughout.
	 */
	private final int idSms = 0;
	private final int idContacts = 1;
	private final int idCallLogs = 2;
	private final int idAutoBackup = 4;
	private final int idManageData = 5;
    /**
     * Passed to PermissionRequester and matched again in onActivityResult.
     */
    private final int requestCodePermission = 11;
	
	/**
	 * Holds only rows that have a DataTypes value (SMS, contacts, call logs), which is why the
	 * initial capacity is 3.
	 */
	Hashtable<DataTypes, MenuRowHolder> rowHolders = new Hashtable<DataTypes, MenuRowHolder>(3);
	
	/**
	 * Caches the views of one inflated row. rowView is filled only for backup rows, so
	 * onDataStateChanged can reattach the click listener that onClick removes.
	 */
	public class MenuRowHolder
	{
		View rowView;
        ImageView icon;
        TextView label;
        TextView subLabel;
        LinearLayout progressLayout;
        ProgressBar progressBar;
        ImageButton cancelButton;
        ImageView rightIcon;
        ImageView premiumLabel;
	}
	
	/**
	 * Sets the feature name and layout the base class uses, and keeps the application context for
	 * the singletons created later.
	 */
	@Override
	protected void onInitializeAttributes(Context inContext) 
	{
		super.onInitializeAttributes(inContext);
		
		mAttrFeature = inContext.getString(R.string.feature_backup);
		mAttrLayout = R.layout.bkup_list_layout;
		context = inContext.getApplicationContext();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		// setup our page title and summary label
		TextView paneTitle = view.findViewById(R.id.pageTitle);
        if (paneTitle != null)
        {
            paneTitle.setText(getString(R.string.ws_backup_fragment_title));
        }
        TextView paneSummary = view.findViewById(R.id.pageSummary);
        if (paneSummary != null)
        {
            paneSummary.setText(getString(R.string.ws_backup_detail_page_content));
        }
		
        // All three singletons are built from the application context, not from the activity.
        configManager = ConfigManager.getInstance(this.context);
        dataStorage = DataStorage.getInstance(context);
        preferences = SettingsStore.getInstance(this.context);
        String deviceAppName = dataStorage.getAppName();
        getActivity().setTitle(deviceAppName);
        // SMS and call log entries are added only on devices with telephony hardware. Contacts and
        // media upload are always added.
        menuManager = new MenuEntryManager(configManager);
        if(CommonPhoneUtils.hasTelephonyHardware(getActivity()))
        {
	        menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.EBackup_Sms, 
	        		idSms, R.drawable.ws_sms, 
	        		R.drawable.ws_sms_disabled, 
	        		R.string.ws_menu_backup_sms, 
	        		R.string.ws_menu_backup_sms_in_progress, -1));
	        
	    	menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.EBackup_CallLogs, 
	        		idCallLogs, R.drawable.ws_call_logs, 
	        		R.drawable.ws_call_logs_disabled, 
	        		R.string.ws_menu_backup_call_logs, 
	        		R.string.ws_menu_backup_call_logs_in_progress, -1));
        }
    	menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.EBackup_Contacts, 
        		idContacts, R.drawable.ws_contacts, 
        		R.drawable.ws_contacts_disabled, 
        		R.string.ws_menu_backup_contacts, 
        		R.string.ws_menu_backup_contacts_in_progress, -1));
       
    	
    	// The media entry passes no in-progress label, unlike the backup entries.
    	menuManager.addEntry(new MenuEntry(getActivity(), WSFeatureConfig.EMainMenu_UploadMedia, 3, R.drawable.ws_upload_media, R.drawable.ws_upload_media_disabled, R.string.ws_menu_backup_media, -1));
       
        // menuIds must be filled before populateMenu, since createRow indexes into it.
        menuIds = menuManager.getEntryIds(getActivity());
        // The manager must exist before populateMenu, because createRow calls onDataStateChanged,
        // which queries backupManager.
        backupManager = BackupManager.getInstance(context, this);
        backupManager.initialize();
        
        setHasOptionsMenu(true);
        populateMenu();
        super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Replays a media upload that onActivityResult deferred. Only id 3 is replayed here; other ids
	 * run at once in onActivityResult.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(pendingMediaUpload && savedActionId == 3)
		{
			performAction(savedActionId);
			pendingMediaUpload = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedViewState) 
	{
		super.onViewStateRestored(savedViewState);
	}
	
	 /**
	  * Walks the back stack from top to bottom looking for entries named md_entry_managedatamenu.
	  * Because the loop keeps overwriting the match, the oldest one wins. For stack [A, md id 7,
	  * B, md id 9], i=3 gives 9, then i=1 gives 7, so entries down to id 7 are popped
	  * (non-inclusive) and id 7 is left on top. With no match it pops by name instead.
	  */
	 private void navigateToManageData() {
			FragmentManagerEx fragmentContainer = getFragmentManagerEx();
			int id_stack_mdmenu=-1;
			int count = fragmentContainer != null ?
					  fragmentContainer.getBackStackEntryCount() :0;
			for(int i=count-1;i>=0;i--) {
				String tag = fragmentContainer.getBackStackEntryAt(i).getName();
				if("md_entry_managedatamenu".equals(tag)) {
					if(fragmentContainer != null)
					id_stack_mdmenu=fragmentContainer.getBackStackEntryAt(i).getId();
					if(Logger.isLoggable("BackupMenuFragment",Log.DEBUG)) {
						Logger.debug("BackupMenuFragment", "find one id_stack_mdmenu : " + id_stack_mdmenu);
					}
				}
			}
			if(id_stack_mdmenu!=-1)
				fragmentContainer.popBackStackById(id_stack_mdmenu, 0);
			else
				fragmentContainer.popBackStack("md_entry_managedatamenu" , 0);
			
			if(Logger.isLoggable("BackupMenuFragment",Log.DEBUG)) {
				Logger.debug("BackupMenuFragment", "final id_stack_mdmenu : "+id_stack_mdmenu+" latest entryCount: "+fragmentContainer.getBackStackEntryCount());
			}
	}

    /**
     * A RESULT_OK returns at once. Any other result for requestCodePermission replays the parked
     * action: media is deferred to onResume through pendingMediaUpload, and the rest run now and
     * clear savedActionId.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            case requestCodePermission:
            {
            	if(Logger.isLoggable("BackupMenuFragment",Log.DEBUG))
					Logger.debug("BackupMenuFragment", "saved action id is. " + savedActionId);
            	if(savedActionId == 3)
                {
                	pendingMediaUpload = true;
                }
            	else
                {
                	pendingMediaUpload = false;
            		performAction(savedActionId);
            		savedActionId = -1;
                }
                break;
            }
        }
    }


    /**
     * Called for row clicks, and from onKey with the row view. Missing permissions finish the
     * pane. An unavailable entry starts the payment flow. A click on a running backup cancels it
     * instead of starting a new one.
     */
    @Override
	public void onClick(View v)
	{
		if (Logger.isLoggable("BackupMenuFragment", Log.DEBUG)) {
			Logger.debug("BackupMenuFragment", "View id = " + v.getId());
		}
        if(!(PermissionUtils.hasPermissions(context, getPermissions())))
        {
            finish();
            return;
        }
		
		// getEntry is looked up by the view id, which createRow set to the menu id.
		if (!menuManager.getEntry(v.getId()).isAvailable(getActivity())) {
			reportPaymentTrigger();
			startActivity(CommonPhoneUtils.getPostRegistrationIntent(getActivity().getApplicationContext()));
			return;
		}
		
		int id = v.getId();

		if(idSms == id || idCallLogs == id || idContacts == id )
		{
			BackupState state = backupManager.getBackup(dataTypeForId(id)).getState();
			// A backup is treated as running only in SENDING_DATA or GETTING_STATS. Any other
			// state falls through and starts a new backup.
			if (state == BackupState.SENDING_DATA || state == BackupState.GETTING_STATS)
			{
				backupManager.cancelBackup(dataTypeForId(id));
				Logger.debug("BackupMenuFragment", "onClick cancel - " + id);
				return;
			}
			
		}

		pendingMediaUpload = false;
		// For non-media rows, the wifi-only setting (or a detached activity) requires an unmetered
		// network. Without one, the id is parked and PermissionRequester is invoked with request
		// code 11.
		if(v.getId()!=3)
        {
            if (getActivity() == null || preferences.isWifiOnly())
            {
                if(new NetworkChecker(this.context).isAvailable(
                        NetworkManager.Constraint.UnMetered))
                {
                	performAction(v.getId());
                    // The row stops taking clicks so repeated taps cannot start a second backup.
                    // onDataStateChanged reattaches the listener once the backup is no longer
                    // running.
                    v.setClickable(false);
                    v.setOnClickListener(null);
                }
                else
                {
                    savedActionId = v.getId();
                    if(Logger.isLoggable("BackupMenuFragment",Log.DEBUG))
						Logger.debug("BackupMenuFragment", "actionid saved is " + savedActionId);
                    PermissionRequester.request(this, requestCodePermission);
                }
            }
            else
            {
                performAction(v.getId());
                v.setClickable(false);
                v.setOnClickListener(null);
            }
        }else {
        	// The media entry bypasses the network check; performAction checks its availability
        	// itself.
        	performAction(v.getId());
        }

	}

	/**
	 * Shared by click handling and the replay paths. Backup entries are marked state 1 before the
	 * availability check, and startBackup runs only if the entry is available. Ids with no case
	 * are ignored.
	 */
	public void performAction(int id)
	{
		switch(id)
		{
			case idSms:
				menuManager.setEntryState(idSms, 1);
				if(menuManager.getEntry(id).isAvailable(context))
				{
					backupManager.startBackup(dataTypeForId(id));
				}
				break;
			case idContacts:
				menuManager.setEntryState(idContacts, 1);
				if(menuManager.getEntry(id).isAvailable(context))
				{
					backupManager.startBackup(dataTypeForId(id));
				}
				break;
			case idCallLogs:
				menuManager.setEntryState(idCallLogs, 1);
				if(menuManager.getEntry(id).isAvailable(context))
				{
					backupManager.startBackup(dataTypeForId(id));
				}
				break;
			case idAutoBackup:
				// REORDER_TO_FRONT brings an existing instance of the settings activity forward
				// instead of stacking a new one.
				startActivity(QuaveVexIntents.EDIT_PREF_AUTOBACKUP.getIntentObj(context).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				break;
			case idManageData:
				navigateToManageData();
				break;
			// On success the parked id is cleared so onResume will not launch the fragment again.
			// Otherwise the post-registration screen opens.
			case 3:
				if(menuManager.getEntry(id).isAvailable(context)){
					launchFragment(
                            "com.ixsarix.fragments.UploadMediaMenuFragment",
                            R.id.subPane, null, "backup_entry_uploadmedia");
                	savedActionId = -1;
				}
				else
					startActivity(CommonPhoneUtils.getPostRegistrationIntent(getActivity().getApplicationContext()));
				break;
		}
	}
	
	/**
	 * Returns true only when startFragment returns without throwing. A null name, a host activity
	 * that is not a FragmentHost, or any other exception yields false, with a debug log.
	 */
	protected boolean launchFragment(String fragmentName, int targetId,
            String mode, String fragTag) {

		pendingMediaUpload = false;
        if(Logger.isLoggable("BackupMenuFragment", Log.DEBUG))
        {
        	Logger.debug("BackupMenuFragment", "startFragment : " + fragmentName
                    + " :" + targetId + " :" + mode);
        }

        if(fragmentName != null) {
            try {
                FragmentHost host = (FragmentHost) getActivity();
                FragmentManagerEx fragmgr = host.getFragmentManagerEx();

                startFragment(fragmgr, fragmentName, targetId, mode,
                        	null, fragTag);
                return true;
            } catch(Exception e) {
                if(Logger.isLoggable("BackupMenuFragment", Log.DEBUG))
                {
                	Logger.debugException("BackupMenuFragment", "startFragment(" + fragmentName + ")", e);
                }
            }
        }
        return false;
    }

	/**
	 * Returns null for any id that is not a backup entry (for example 3, 4 or 5). Callers use that
	 * null to tell backup rows from the others.
	 */
	private DataTypes dataTypeForId(int id)
	{
		switch(id)
		{
			case idContacts:
				return DataTypes.CONTACTS;
			case idCallLogs:
				return DataTypes.CALL_LOGS;
			case idSms:
				return DataTypes.SMS; 
		}
		
		return null;
	}
	
	/**
	 * Every data type other than CALL_LOGS and CONTACTS maps to idSms.
	 */
	private int idForDataType(DataTypes dataType)
	{
		switch(dataType)
		{
			case CALL_LOGS:
				return idCallLogs;
			case CONTACTS:
				return idContacts;
		}
		
		return idSms;
	}
	
	/**
	 * Adds one row per id in menuIds order and makes this fragment the click listener of each. If
	 * the layout has no content_list, nothing is added.
	 */
	private void populateMenu() 
	{
		// Add the menu items to the container
		LinearLayout buttonContainer = getView().findViewById(R.id.content_list);
		if(buttonContainer != null) 
		{
			int count = menuIds.length;
			for(int i = 0; i < count; i++) 
			{
				View view = createRow(i, buttonContainer);
				view.setOnClickListener(this);

                buttonContainer.addView(view);
			}
		}
		
	}
	
	/**
	 * Inflates one row and fills a MenuRowHolder from it. Non-backup rows are set up statically
	 * here. Backup rows are registered in rowHolders and drawn through onDataStateChanged. The
	 * premium badge and subtext are applied last.
	 */
	public View createRow(int index, ViewGroup buttonContainer) 
	{
        View view = null;
        MenuEntry item = menuManager.getEntry(menuIds[index]);
        Context context = getActivity();
        
    	LayoutInflater inflater = (LayoutInflater) context
    									.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = inflater.inflate(R.layout.main_menu_list_row, buttonContainer, false);
        
        // Create the row holder
        MenuRowHolder rowHolder = new MenuRowHolder();
        View entry = view.findViewById(R.id.entry);
        entry.setOnKeyListener(this);
        rowHolder.premiumLabel = (ImageView)view.findViewById(R.id.premium_label);
        rowHolder.rightIcon = (ImageView)view.findViewById(R.id.MenuRightIcon);
        rowHolder.icon = (ImageView)view.findViewById(R.id.icon);
        rowHolder.label = (TextView)view.findViewById(R.id.label);
        rowHolder.subLabel = (TextView)view.findViewById(R.id.subLabel);
        rowHolder.progressLayout = (LinearLayout)view.findViewById(R.id.ProgressLayout);
        rowHolder.progressBar = (ProgressBar)view.findViewById(R.id.MenuProgressBar);
        rowHolder.cancelButton = (ImageButton)view.findViewById(R.id.CancelButton);
        // The cancel button's id is set to the entry id only on backup rows, so
        // dataTypeForId(v.getId()) here yields that row's data type.
        rowHolder.cancelButton.setOnClickListener
        (
        	new OnClickListener() 
        	{
			
        					@Override
        					public void onClick(View v)
        					{
        						int id = v.getId();
        						backupManager.cancelBackup(dataTypeForId(id));
        					}

        	}
        );
        view.setBackgroundResource(R.drawable.bg_entry);
        
        // Set the row holder
        view.setTag(rowHolder);
        
        DataTypes dataType = dataTypeForId(item.id);
        // A null data type means a static row. Its label, icon and subtext are set here once and
        // are not updated by backup callbacks.
        if (null == dataType)
        {
        	rowHolder.rightIcon.setVisibility(View.VISIBLE);
        	rowHolder.progressBar.setVisibility(View.GONE);
            rowHolder.cancelButton.setVisibility(View.GONE);
            rowHolder.progressLayout.setVisibility(View.GONE);
    		rowHolder.label.setText(item.getLabel());
        	if(item.id == idAutoBackup)
        	{
        		rowHolder.subLabel.setVisibility(View.VISIBLE);
        		if(dataStorage.isAutoBackupEnabled())
        		{
        			rowHolder.subLabel.setText(R.string.ws_auto_backup_enabled);
        		}
        		else
        		{
        			rowHolder.subLabel.setText(R.string.ws_auto_backup_disabled);
        		}
        	}
        	else if(item.id == idManageData)
        	{
        		// The manage-data row hides all icons and its subtext, and keeps only the label,
        		// indented by the icon's left padding.
        		rowHolder.label.setPadding((int)rowHolder.icon.getPaddingLeft(), 10, 0, 10);
        		rowHolder.rightIcon.setVisibility(View.GONE);
        		rowHolder.icon.setVisibility(View.GONE);
        		rowHolder.subLabel.setVisibility(View.GONE);
        	}
        	else
        	{
        		rowHolder.icon.setImageResource(item.iconResId);
        		rowHolder.subLabel.setText("");
                rowHolder.subLabel.setVisibility(View.GONE);
                rowHolder.rightIcon.setVisibility(item.isAvailable(getActivity()) ? View.VISIBLE : View.GONE);
        	}
        }
        else
        {
        	rowHolder.rightIcon.setVisibility(View.GONE);
        	rowHolder.cancelButton.setId(menuIds[index]);
        	rowHolder.rowView = view;
        	// Registering before onDataStateChanged is required: the posted update finds the
        	// holder through rowHolders, and it fills icon, label, progress views and subtext.
        	rowHolders.put(dataType, rowHolder);
        	onDataStateChanged(dataType);
        }
        // The view id becomes the menu id that onClick and onKey rely on.
        view.setId(menuIds[index]);
        if (view != null)
        {
        	Drawable bg = view.getBackground();
			if (bg != null)
			{
				// Picks a background drawable level by position: a single row gets 3, the first
				// row 1, the last row 2, the middle rows 0. For four rows the levels are 1, 0, 0,
				// 2.
				if (index == 0)
				{
					if (1 == menuIds.length)
						bg.setLevel(3);
					else
						bg.setLevel(1);
				}
				else if (index == menuIds.length - 1)
				{
					bg.setLevel(2);
				}
				else
				{
					bg.setLevel(0);
				}
			}
        	
        }
        LicenseManager licenseManager = null;
        // non-premium section 
		if (ConfigManager.getInstance(getActivity()).hasFreemiumFeature(1)) {
			licenseManager = new LicenseManager(getActivity());
			if (licenseManager.getLicenseType() != 3
					&& licenseManager.getLicenseType() != 4
					&& item.requiresPremium(getActivity()) && !isFeaturePremium()) {
				if (licenseManager.getLicenseType() == 2) {
					// The color is masked with 0x00ffffff to drop the alpha byte, so %06X prints
					// exactly six RGB hex digits. For example, 0xFF336699 gives "336699".
					String strDisabledFeature = String
							.format("<font color=\"#%06X\">%s</font>",
									Integer.valueOf(getActivity().getResources()
											.getColor(
													R.color.subtext_disabled_feature)
											& 0x00ffffff), getActivity()
											.getString(
													R.string.feature_expired_subtext));
					rowHolder.subLabel.setText(Html
							.fromHtml(strDisabledFeature));
					if (Html.fromHtml(strDisabledFeature).length() > 0)
					{
						rowHolder.subLabel.setVisibility(View.VISIBLE);
					}
					else
					{
						rowHolder.subLabel.setVisibility(View.GONE);
					}
				}
				rowHolder.premiumLabel.setVisibility(View.VISIBLE);

			} else {
				rowHolder.premiumLabel.setVisibility(View.GONE);
			}
		} else {
			rowHolder.premiumLabel.setVisibility(View.GONE);
		}
        return view;
    }

	/**
	 * Can be called from BackupManager off the UI thread, so view work is posted with
	 * runOnUiThread. It returns early for a null type or a detached fragment.
	 */
	@Override
	public void onDataStateChanged(final DataTypes dataType) 
	{
		if (null == dataType)
			return;
		
		Activity activity = getActivity();
		if (null == activity)
			return;

		activity.runOnUiThread(
		new Runnable()
		{
			@Override
			public void run() 
			{
				if (null == rowHolders)
					return;

				MenuRowHolder rowHolder = rowHolders.get(dataType);
				if (null != rowHolder)
				{
					int id = idForDataType(dataType);
					MenuEntry entry = menuManager.getEntry(id);
					// Not running: hide the progress widgets, reset the entry state to 0, and
					// restore the click listener that onClick removed. Running: show them and set
					// the state to 1.
					if (!backupManager.isBackupRunning(dataType))
					{
						rowHolder.progressBar.setVisibility(View.GONE);
						rowHolder.cancelButton.setVisibility(View.GONE);
						rowHolder.progressLayout.setVisibility(View.GONE);
						entry.setState(0);
						if(null!=rowHolder.rowView) {
							rowHolder.rowView.setOnClickListener(BackupMenuFragment.this);
							rowHolder.rowView.setClickable(true);
						}
					}
					else
					{
						rowHolder.progressBar.setVisibility(View.VISIBLE);
						rowHolder.cancelButton.setVisibility(View.VISIBLE);
						rowHolder.progressLayout.setVisibility(View.VISIBLE);
						entry.setState(1);
					}

					rowHolder.icon.setImageResource(entry.iconResId);
					rowHolder.label.setText(entry.getLabel());
		    		rowHolder.subLabel.setText(backupManager.getStatusText(dataType));

		    		// The subtext is hidden whenever the status text is empty.
		    		if (backupManager.getStatusText(dataType).length() > 0)
		    		{
		    			rowHolder.subLabel.setVisibility(View.VISIBLE);
		    		}
		    		else
		    		{
		    			rowHolder.subLabel.setVisibility(View.GONE);
		    		}	
				}
			}
		}
		);
	}

	/**
	 * Posts the new max and value to the row's progress bar on the UI thread, together with the
	 * current status text. Types without a registered row are ignored.
	 */
	@Override
	public void onProgressChanged(final DataTypes dataType, final int value, final int max) 
	{
		Activity activity = getActivity();
		if (null == activity)
			return;
		
		activity.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run() 
				{
					if (null == rowHolders)
						return;

					MenuRowHolder rowHolder = rowHolders.get(dataType);
					if (null != rowHolder)
					{
						rowHolder.progressBar.setMax(max);
						rowHolder.progressBar.setProgress(value);
			    		rowHolder.subLabel.setText(backupManager.getStatusText(dataType));

			    		if (backupManager.getStatusText(dataType).length() > 0)
			    		{
			    			rowHolder.subLabel.setVisibility(View.VISIBLE);
			    		}
			    		else
			    		{
			    			rowHolder.subLabel.setVisibility(View.GONE);
			    		}
					}
				}
			}
		);
	}

	@Override
	public void onBackupEvent(int type, int data1, int data2) {
	}

    /**
     * Ids with no data type give null, which makes onDataStateChanged return immediately.
     */
    @Override
    public void onItemRefresh(int id) {
        DataTypes dataType = dataTypeForId(id);
        onDataStateChanged(dataType);
    }
	
	 /**
	  * Adds two items: Menu.FIRST refreshes status and Menu.FIRST+1 deletes the index.
	  */
	 @Override
	    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.refresh_string);
        menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE, R.string.ws_delete_index);
	 }
	
	 /**
	  * Refresh asks the manager to refresh each backup type, then redraws its row. Delete first
	  * requires initialize() to return true, then deletes the index per type, redraws and shows a
	  * toast. Unhandled items return false; the super result is ignored.
	  */
	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case Menu.FIRST:
            for(int id : this.menuIds) {
                DataTypes dataType = dataTypeForId(id);
                if(dataType != null) {
                    this.backupManager.refreshStatus(dataType);
                    this.onItemRefresh(id);
                }
            }
			break;
		case Menu.FIRST + 1:
			if(backupManager.initialize()) {
                for(int id : this.menuIds) {
                    DataTypes dataType = dataTypeForId(id);
                    if(dataType != null) {
                        this.backupManager.deleteIndex(dataType);
                        this.onItemRefresh(id);
                    }
                }
				MessageToast.makeText(getActivity(), R.string.ws_delete_index_success, Toast.LENGTH_LONG)
				.show();
			} else {
				MessageToast.makeText(getActivity(), R.string.ws_delete_index_error, Toast.LENGTH_LONG)
				.show();
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{
		// A D-pad center release on the inner entry view is forwarded to its parent, which is
		// expected to be the row view carrying the menu id onClick needs.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && event.getAction() == KeyEvent.ACTION_UP) 
		{
			onClick((ViewGroup)v.getParent());
			return true;
		}
		return false;
	}

	/**
	 * onClick compares this list against granted permissions before any action runs.
	 */
	@Override
	public String[] getPermissions() {
		 return BackupManager.getRequiredPermissions(context);
	}

		/**
		 * Sends a payment-trigger analytics event only when the report session is enabled. It is
		 * called when a user taps an entry that is not available to them.
		 */
		private void reportPaymentTrigger() {
			ReportSession reportSession = new ReportSessionImpl(context);
			if (reportSession.isEnabled()) {
				Report report = ReportFactory.createReport("event");
				report.putField("event", "payment_flow_trigger");
				report.putField("feature", "General");
				report.putField("category", "Payment");
				report.putField("action", "Payment Triggered");
				report.putField("trigger", "Premium Feature - Backup");
				report.putField("interactive", String.valueOf(true));
				report.putField("userInitiated", String.valueOf(true));
				reportSession.send(report);
			}

		}
	@Override
	public String getTrigger() {
		return "Backup";
	}

}
