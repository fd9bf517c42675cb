/*
 * Backs the buddy list screen. It keeps up to nine buddies as three parallel vectors of ids, names
 * and numbers loaded from DataStorage, and shows each one as a text row. Each add or remove is
 * also recorded in a pending-change log, and only saveChanges writes that log back to storage. A
 * row tap goes through onItemClick to onBuddyClicked, which opens the add dialog, the contact
 * picker, or a details dialog whose remove button leads to confirmRemove. The add dialog checks
 * name and number as the user types, formats the number with the spinner's country prefix and
 * rejects duplicates before calling addBuddy. Errors show either as a standalone dialog or as a
 * banner inside the add dialog, and the current error's DialogID name is kept so restoreState can
 * show it again.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.MessageToast;
import com.zenrivio.utils.ArrayUtils;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.ixsarix.resources.R;
import com.zenrivio.wsstorage.StorageRecord;
import com.zenrivio.widget.PrefixEditText;
import com.zenrivio.widget.ScrollView;
import com.ixsarix.buddy.BuddyNotifier;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.BuddyFlowUtils;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceHelper;
import com.ixsarix.utils.DialogUtils;
import com.ixsarix.utils.StringFormatter;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Vector;

public class BuddyListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Keeps the add dialog's country prefix in step with the spinner: each selection updates
     * countryCode, remembers the index for the next time the dialog opens, and stores the
     * country's MCC in DataStorage.
     */
    private class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CountryAdapter adapter = ((CountryAdapter)parent.getAdapter());
            // Example: an adapter code of 44 gives countryCode "+44", which showAddDialog later
            // uses for validation and number formatting.
            countryCode = "+" + adapter.getCountryCode(position);
            selectedCountryIndex = position;
            if (Logger.isLoggable("BuddyListAdapter",Log.DEBUG))
                Logger.debug("BuddyListAdapter", "Pos =  " + position);
            if (Logger.isLoggable("BuddyListAdapter",Log.DEBUG))
                Logger.debug("BuddyListAdapter", adapter.getCountryName(position) + " " + countryCode);
            dataStorage.setMcc(adapter.getMcc(position));
            // The prefix is taken from the MCC just stored, not from countryCode, so the shown
            // prefix and the stored MCC always agree.
            numberView.setPrefixText("+" + CommonPhoneUtils.getCountryCodeForMCC(dataStorage.getMcc()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }

    /**
     * One entry in the pending-change log: the buddy's id, name and number, with a status saying
     * what saveChanges must do with it.
     */
    class BuddyEntry {
	public BuddyEntry(Long buddyId, String name, String number, BuddyItemStatus status) {
	    this.buddyId = buddyId;
	    this.name = name;
	    this.number = number;
	    this.status = status;
	}
	Long buddyId;
	String name;
	String number;
	BuddyItemStatus status;
    }
    
    /**
     * Capacity checked by addBuddy; isFull compares against the literal 9 instead.
     */
    int maxBuddies = 9;
    /**
     * These vectors are static, so all adapter instances share them, and each new adapter clears
     * them by creating fresh ones in its constructor. buddyIds, buddyNames and buddyNumbers are
     * parallel: index i in each describes the same buddy, so every insert or remove must touch all
     * three together.
     */
    static Vector<Long> buddyIds;
    static Vector<BuddyEntry> pendingChanges;
    static Vector<String> buddyNames;
    static Vector<String> buddyNumbers;
    
    /**
     * When false, new buddies are stored without sync and no notification is sent to them.
     */
    boolean syncEnabled = true;
    /**
     * Set by refresh and reported by isDataChanged, so the activity can tell whether the list was
     * edited.
     */
    boolean dataChanged = false;
    boolean needsRefresh = false;
    
    EditBuddyListActivity activity;
    
    private static final String LOG_TAG = "BuddyListAdapter";
    DataStorage dataStorage;
    
    /**
     * View ids that onBuddyClicked treats as the add and from-contacts actions; it checks them
     * before looking a view id up as a buddy id.
     */
    int addButtonId = 100;
    int fromContactsButtonId = 101;
    int pendingCount = 0;
    
    private AlertDialogCompat confirmDialog;
    
	/**
	 * Hold the add dialog's current text between listeners; they are cleared whenever the dialog
	 * closes.
	 */
	String numberInput = "";
	String nameInput = "";
	private boolean addDialogOpen = false;
	private Dialog errorDialog = null;
	/**
	 * Name of the DialogID currently shown, or null once the user dismisses it; restoreState reads
	 * it back.
	 */
	private String errorMessage = null;
	
	private String removeConfirmText = null;
    
    /**
     * The activity must be an EditBuddyListActivity, because the cast fails otherwise. Each stored
     * record adds one row: its id string is parsed as a long, which throws on a non-numeric id,
     * field 0 becomes the name and field 1 the number. An entry with status NONE goes into the
     * log, so saveChanges leaves loaded buddies alone.
     */
    public BuddyListAdapter(Activity activity, boolean isSyncEnabled) {
    	syncEnabled = isSyncEnabled;
    	this.activity = (EditBuddyListActivity)activity;
	
    	dataStorage = DataStorage.getInstance(activity);
		buddyIds = new Vector<Long>();
		pendingChanges = new Vector<BuddyEntry>();
		buddyNames = new Vector<String>();
		buddyNumbers = new Vector<String>();
	
		Vector<StorageRecord> records = dataStorage.getBuddyRecords();
		int size = records.size();
		for (int i = 0; i < size; ++i) {
			StorageRecord rec = records.get(i);
			buddyIds.add(Long.parseLong(rec.getId()));

			String name = rec.getField(0);
			buddyNames.add(name);

			String number = rec.getField(1);
			buddyNumbers.add(number);
			
			pendingChanges.add(new BuddyEntry(buddyIds.lastElement(), name, number, BuddyItemStatus.NONE));
		}

	Context context = activity.getApplicationContext();
	// The confirmation text is read once here and filled with the buddy's name in confirmRemove.
	removeConfirmText = context.getString(R.string.ws_activation_remove_buddy_confirm);
    }
    
    // Number of items to be displayed
    @Override
    public int getCount() {
	return buddyIds.size();
    }

    /**
     * The only place edits reach storage: the log is walked in order, DELETE entries are deleted
     * by id, ADD entries are stored by name and number, and NONE entries are skipped. Until this
     * runs, adds and removes exist only in memory.
     */
    public void saveChanges() {
	for (BuddyEntry item : pendingChanges) {
	    if (item.status == BuddyItemStatus.DELETE) {
	        dataStorage.deleteBuddy(item.buddyId);
	    } else if (item.status == BuddyItemStatus.ADD) {
	        dataStorage.addBuddy(item.name, item.number, syncEnabled);
	    }
	}
    }

    // Item at position...
    @Override
    public Object getItem(int position) {
	// Rows show the number alone when the name is empty, otherwise the name, four spaces and the
	// number, e.g. "Ann    +15551234".
	String name = buddyNames.get(position);
	String number = buddyNumbers.get(position);

	if (name.length() == 0) {
	    return number;
	} else {
	    return name + "    " + number;
	}
    }
    
    public View getDialogView() {
	return dialogView;
    }

    // item id...
    @Override
    public long getItemId(int position) {
	return buddyIds.get(position).longValue();
    }

    // Individual views
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	// Rows are recycled when the list passes in an old view. Otherwise buddy_list_item is
	// inflated, and it is expected to be a TextView, since it is cast to one below.
	if (convertView == null) {
	    convertView = LayoutInflater.from(parent.getContext()).inflate(
		    R.layout.buddy_list_item, null);
	}

	TextView textView = (TextView) convertView;
	String text = "";
	
	if (textView != null) {
	    text = (String) getItem(position);
	    textView.setText(text);
	}

	// The row's view id carries the buddy id, which is how onBuddyClicked finds the buddy from the
	// tapped view.
	convertView.setId(buddyIds.get(position).intValue());
	
	return convertView;
    }
    
    
    /**
     * Returns false with no change when the list is at maxBuddies or the number is already listed;
     * in the duplicate case a toast is shown as well.
     */
    public boolean addBuddy(int index, String name, String number) {
	if (buddyNames.size() == maxBuddies) {
	    return false;
	}
	
	if (buddyNumbers.contains(number)) {
	    MessageToast.makeText(activity, 
		    R.string.ws_buddy_num_contact_exist,
		    1).show();
	    return false;
	}
	
	// Carriage returns and line feeds are stripped so a pasted name stays on one row.
	name = name.replaceAll("\\r", "");
	name = name.replaceAll("\\n", "");
	buddyNames.insertElementAt(name, index);
	buddyNumbers.insertElementAt(number, index);
	// The new id is one more than the current last id, or 1 when the list is empty. For example,
	// ids [3, 7] give 8. The log entry uses lastElement after the insert, which is the new id when
	// index equals the list size, as showAddDialog passes.
	buddyIds.insertElementAt(buddyIds.size() != 0 ? (new Long(buddyIds.lastElement() + 1)) : (new Long(1))		, index);
	
	pendingChanges.add(new BuddyEntry(buddyIds.lastElement(), name, number, BuddyItemStatus.ADD));
	
	return true;
    }
    
        
    public boolean isFull() {
        return ((getCount() == 9));
    }
    /**
     * Removes the buddy from all three parallel vectors and marks every log entry with that id as
     * DELETE, so saveChanges deletes it from storage. An unknown id does nothing.
     */
    public void removeBuddy(int buddyId) {
	long id = buddyId;
	int index = buddyIds.indexOf(new Long(id));
	
	if (index != -1) {
	    buddyIds.remove(index);
	    buddyNames.remove(index);
	    buddyNumbers.remove(index);
	    
	    for (BuddyEntry item : pendingChanges) {
		// Comparing the Long field with the long id unboxes it, so ids are compared by value.
		if (item.buddyId == id) {
		    item.status = BuddyItemStatus.DELETE;
		}
	    }
	}
    }
    
    // Add buddy dialog
    private View dialogView;
    private PrefixEditText numberView;
    private Spinner countrySpinner;
    
    /**
     * Holds whichever dialog was opened last, the add dialog or a buddy's details dialog;
     * confirmRemove closes the details dialog through this field.
     */
    private AlertDialogCompat addDialog;
    
    /**
     * Opens the add-buddy dialog unless the list is full, in which case a max-buddies error dialog
     * is shown, or unless one is already open. addDialogOpen stays true until one of the close,
     * add, cancel or from-contacts paths clears it.
     */
    public void showAddDialog(final Context context) {
	if (isFull()) {
	    showErrorDialog(context, Constants.DialogID.BUDDY_MAX_ERROR);
	    return;
	}
	
	// Bail if the dialog is already up
	if (addDialogOpen) { 
	    return;
	}
	addDialogOpen = true;
	
	// Inflate the dialog and get the editable pieces
	LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	dialogView = layoutInflater.inflate(R.layout.add_buddy_view, null);
	
	numberView = dialogView.findViewById(R.id.ActivationEditTextNumber1);
	final EditText nameField = dialogView.findViewById(R.id.EditTextBuddyName);
	final TextView nameSubView = dialogView.findViewById(R.id.nameSubView);
	final TextView numberSubView = dialogView.findViewById(R.id.numberSubView);
	
	numberView.setText("");
	
	// Leaving the name field checks it, so an empty name is flagged even if the user never typed.
	nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus == false) {
	            Logger.debug(LOG_TAG, "validateEditTextBuddyName");
	            validateNameField(nameField, nameSubView);
	        }
	    }
	    
	});
	
	nameField.addTextChangedListener(new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        // Non-empty text is checked at once. Empty text only disables the add button, so no error
        // shows until focus leaves the field.
        @Override
        public void afterTextChanged(Editable s) {
            if (!TextUtils.isEmpty(s.toString())) {
                Logger.debug(LOG_TAG,"editTextBuddyName - afterTextChanged");
                validateNameField(nameField, nameSubView);
                return;
            }
            if (addButton != null) {
                addButton.setEnabled(false);
            }
        }
    });

	numberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	    @Override
	    public void onFocusChange(View v, boolean hasFocus) {
	        if (hasFocus == false) {
	            Logger.debug(LOG_TAG, "validatePhoneNumberView");
	            validateNumberField(numberSubView);
	        }
	    }
	});

	numberView.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before,
	            int count) {
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count,
	            int after) {
	    }

	    // Same rule as the name watcher: a non-empty number is checked at every change, while an
	    // empty one just disables the add button.
	    @Override
	    public void afterTextChanged(Editable s) {
	    	if (!TextUtils.isEmpty(s.toString())) {
	    	    Logger.debug(LOG_TAG,"mPhoneNumberView - afterTextChanged");
        	    validateNumberField(numberSubView);
        	    return;
    	    	}
    	    	if (addButton!=null) {
        	    addButton.setEnabled(false);
        	}
	    }
	});

	String mcc = CommonPhoneUtils.getMCC(context);
	// Only when no country was chosen before does the prefix default to the one for the SIM's MCC,
	// so a spinner choice carries over to later dialogs.
	if (countryCode==null || countryCode.length()==0) {
	    if (Logger.isLoggable(LOG_TAG,Log.DEBUG))
	        Logger.debug(LOG_TAG, "MCC = " + mcc);
            countryCode = "+" + CommonPhoneUtils.getCountryCodeForMCC(mcc);
	}
	
	if (Logger.isLoggable(LOG_TAG,Log.DEBUG))
	    Logger.debug(LOG_TAG, "Setting number as " + countryCode);
	
	countrySpinner = dialogView.findViewById(R.id.spinner_country_list);
        // initCountrySpinner works on the countrySpinner field, so the field must be assigned
        // first, as done just above.
        initCountrySpinner(countrySpinner, mcc, context);
        
        if (Logger.isLoggable(LOG_TAG,Log.DEBUG))
            Logger.debug(LOG_TAG, "mCountryCode = " + numberView.getText());
        
        if(numberView != null){
            numberView.setPrefixText(countryCode);
        }
	
	nameField.setText("");
	numberView.setText("");
	
	final Context ctx = context;
	
	AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(context);
	builder.setView(dialogView);

	// Closing discards the typed input and both validation flags, so the next dialog starts with a
	// disabled add button.
	builder.setNegativeButton(R.string.btn_close, 1,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                addDialog.cancel ();
	                nameInput = "";
    	                numberInput = "";
    	                nameValid = false;
    	                numberValid = false;
    	                addDialogOpen = false;
	            }
	        });

	builder.setPositiveButton(R.string.ws_add_buddy, 0,
	        new DialogInterface.OnClickListener() {
	            // Confirms the add. The raw number is stored in DataStorage first, old field
	            // errors are cleared, and then the name, number format and duplicate checks run in
	            // that order. Each failing check shows a banner error, marks the field and returns
	            // with the dialog still open.
	            public void onClick(DialogInterface dialog,	int which) {
    	        	    numberInput = numberView.getText().toString();
    	        	    dataStorage.setBuddyNumberInput(numberInput);
    	            	    
    	        	    DialogUtils.clearFieldError(nameField, nameSubView);
    	        	    DialogUtils.clearFieldError(numberView, numberSubView);
    	        	    
                // The name is trimmed and written back, so "  Ann " is saved and shown as "Ann",
                // and a name of only spaces counts as empty.
                nameInput = nameField.getText().toString().trim();

                if (nameInput != null) {
                    nameField.setText(nameInput);
                }

                if (nameInput == null || nameInput.length() == 0) {
                    showErrorDialog(addDialog.getContext(),
                            Constants.DialogID.GENERAL_INPUT_ERROR, false);
    	        		DialogUtils.showFieldError(activity, nameField, nameSubView);
                    nameField.requestFocus();
    	        		return;
	    	    	}
    	        	    
                if (CommonPhoneUtils.isValidPhoneNumber(numberInput, countryCode) == false) {
    	        		showErrorDialog(addDialog.getContext(), Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY, false);
    	        		DialogUtils.showFieldError(activity, numberView, numberSubView);
    	        		numberView.requestFocus();
    	        		return;
    	        	    }
    	        	    
                if (Logger.isLoggable(LOG_TAG,Log.DEBUG)) {
                    Logger.debug(LOG_TAG, "Adding number as " + countryCode + "-"
                            + numberInput);
                    Logger.debug(LOG_TAG, "Adding name as " + nameInput);
                }

                // The duplicate check runs on the prefixed number, since buddyNumbers holds
                // prefixed numbers. Checking the raw digits would miss an existing buddy.
                numberInput = CommonPhoneUtils.formatNumberWithPrefix(numberInput, countryCode);

                if (buddyNumbers.contains(numberInput)) {
                    showErrorDialog(addDialog.getContext(),
                            Constants.DialogID.BUDDY_CONTACT_NUMBER_EXIST, false);
    	        		
    	        		DialogUtils.showFieldError(activity, numberView, numberSubView);
    	        		return;
	    	    	}
    	        	    
                // New buddies always go to the end of the list. A false return means the list is
                // full or has a duplicate; the dialog then still resets and closes, but no
                // notification is sent.
                if (addBuddy(buddyIds.size(), nameInput, numberInput)) {
    	                    // Notify the buddy only if sync is enabled
    	                    if (syncEnabled)
    	                        BuddyNotifier.notifyBuddy(BuddyFlowUtils.getNotifyMessage(ctx), numberInput,
    	                                ctx, false, false);
    	            	    }

    	            	    nameInput = "";
    	            	    numberInput = "";
    	            	    nameValid = false;
    	            	    numberValid = false;
    	            	    // The list is redrawn before the dialog closes, and the activity then
    	            	    // updates its subtitle and enables its confirm action so the edit can
    	            	    // be saved.
    	            	    refresh();
    	            	    addDialog.cancel();
    	            	    addDialogOpen = false;
    	            	    activity.updateSubtitle();
    	            	    activity.setConfirmEnabled(true);
    	        	}
    	    });

    	    builder.setStyle(0);
    	    addDialog = builder.create();
	
        // The from-contacts link closes the add dialog, clearing its input, and hands over to the
        // contact picker.
        TextView view = dialogView.findViewById(R.id.title_fromcontacts);

        view.setText(Html.fromHtml((context.getString(R.string.ws_add_buddy_number_from_contacts))));
        
        view.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		addDialog.cancel();
		nameInput = "";
		numberInput = "";
		addDialogOpen = false;
		pickContact (ctx);
	    }
        });
        
        // The keyboard starts hidden, and outside taps do not dismiss the dialog, so input is only
        // dropped through its own buttons or a cancel.
        addDialog.getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        
        addDialog.setCanceledOnTouchOutside(false);
        
        addDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			public void onCancel(DialogInterface dialogInterface) {
			    addDialog.cancel();
			    nameInput = "";
			    numberInput = "";
			    addDialogOpen = false;
    			}
        	});
        
        addDialog.show();
        // The positive button exists only once the dialog is shown, so it is fetched here. It
        // starts disabled until both validators pass.
        addButton = addDialog.getPositiveButton();
       if (addButton != null){
    	   addButton.setEnabled(false);
       }
}

	/**
	 * Needs READ_CONTACTS. Denied permissions are reported before the request and granted ones
	 * after it. The picker starts only when every requested permission was granted, and the chosen
	 * contact is delivered to the activity's result callback with request code 1.
	 */
	public void pickContact(final Context context) {
		if (isFull()) {
			showErrorDialog(context, Constants.DialogID.BUDDY_MAX_ERROR);
			return;
		}
		
		String[] permissions = {"android.permission.READ_CONTACTS"};
		
		PermissionUtils.reportPermissions(activity.getApplicationContext(), "Buddy", PermissionUtils.getDeniedPermissions(activity, permissions), null);
		activity.requestPermissions(permissions, new BaseActivity.PermissionResultListener() {

			@Override
			public void onRequestPermissionsResult(String[] requestPermissions,
					boolean[] grantResults, String[] requestGrantedPermissions,
					boolean[] requestGrantedResults) {
				PermissionUtils.reportPermissions(activity.getApplicationContext(), "Buddy", requestGrantedPermissions, requestGrantedResults);
				if(PermissionUtils.allGranted(grantResults)) {
					activity.startActivityForResult(QuaveVexIntents.PICK_BUDDY_CONTACT_LIST.getIntentObj(context).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 
							1);
				}
			}
			
		});
	}
    
    /**
     * Set when an existing buddy is tapped; confirmRemove's yes button removes the buddy in
     * selectedBuddyId.
     */
    private int selectedPosition = -1;
    private int selectedBuddyId = -1;
    Button addButton = null;
    /**
     * Both must be true for the add button to be enabled; each is set only by its validator and
     * reset when the dialog closes or adds.
     */
    private boolean nameValid = false;
    private boolean numberValid = false;
    /**
     * Spinner index chosen by the user, or -1 before any selection; initCountrySpinner restores it
     * when the dialog is reopened.
     */
    private int selectedCountryIndex = -1;
    
    /**
     * Sends a tap to one of three actions by view id: add dialog, contact picker, or details for
     * the buddy whose id equals the view id, as set in getView.
     */
    private void onBuddyClicked(View view) {
	final Context ctx = view.getContext();
	
	// Is this an "Add Buddy"?
	if (view.getId() == addButtonId) {
		showAddDialog (ctx);
	} else if (view.getId() == fromContactsButtonId) {
		pickContact(ctx);
	} else { // This is an existing buddy
	    selectedPosition = buddyIds.indexOf(new Long(view.getId ()));
	    selectedBuddyId = view.getId();
	    
	    // Show the details with a remove option
	    final String name = buddyNames.get(selectedPosition);
	    final String number = buddyNumbers.get(selectedPosition);
	    
	    final Resources resources = ctx.getResources();
	    
	    // The details text is two lines, name then number, each after its localised label.
	    ScrollView sv = buildMessageView(ctx, resources.getString(R.string.ws_add_buddy_name)+": "+name+"\n"+resources.getString(R.string.ws_add_buddy_number)+": "+number);
	    
	    AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(ctx);
	    
	    builder.setTitle(R.string.ws_buddy_details_title);
	    
	    builder.setView (sv);
	    
	    builder.setPositiveButton(R.string.ws_remove_buddy, 0, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
                                    confirmRemove (view, selectedBuddyId, name);
	                }
	            });
		    
	    builder.setNegativeButton(R.string.btn_close, 1,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    addDialog.cancel();
	                }
	            });
	    
	    // The details dialog is kept in addDialog so confirmRemove can close it along with the
	    // confirmation.
	    addDialog = builder.show();
	    
	    addDialog.setCanceledOnTouchOutside(false);

	    Button removeButton = addDialog.getPositiveButton();
	    if (removeButton != null) {
	        removeButton.requestFocus();
	    }
	    
	}
    }

    /**
     * Marks the list as changed and redraws it. Any exception from the notify is logged and
     * swallowed, so callers never fail on a redraw.
     */
    public void refresh() {
    	dataChanged = true;
    	
	try {
	    notifyDataSetChanged();
	} catch (Exception e) {
		Logger.debug(LOG_TAG, "dataSetChanged()", e);
	}
    }
    
    public boolean isDataChanged() {
	return dataChanged;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	onBuddyClicked (view);
    }
    
    private static final String BUNDLE_DEFAULT_NAME = "BUNDLE_DEFAULT_NAME";
    private static final String BUNDLE_DEFAULT_NUMBER = "BUNDLE_DEFAULT_NUMBER";
    private static final String BUNDLE_BUDDY_LIST_ERROR = "BUNDLE_BUDDY_LIST_ERROR";
    
	/**
	 * Restores the add dialog's input and, if an error was showing, shows it again as a standalone
	 * dialog. The key names match the BUNDLE constants above. Enum valueOf throws
	 * IllegalArgumentException for a name that is not a DialogID.
	 */
	public void restoreState(Context context, Bundle savedInstanceState) {
        nameInput = savedInstanceState.getString(BUNDLE_DEFAULT_NAME);
        numberInput = savedInstanceState.getString(BUNDLE_DEFAULT_NUMBER);
        errorMessage = savedInstanceState.getString(BUNDLE_BUDDY_LIST_ERROR);
        if (errorMessage != null) {
            Constants.DialogID id = Constants.DialogID.valueOf(errorMessage);
            if (id != null) {
                showErrorDialog(context, id);
            }
        }
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
        Logger.debug(LOG_TAG, "initAddToListManually, errorMsg = " + errorMessage);
    }

    public boolean isAddDialogOpen() {
        return addDialogOpen;
    }
    
    public AlertDialogCompat getAddDialog() {
        return addDialog;
    }
    
    private void showErrorDialog(Context context, Constants.DialogID dialogId) {
        showErrorDialog(context, dialogId, true);
    }

    /**
     * With asDialog false, the error goes to the msgBanner inside the add dialog, whose title and
     * text views are passed on. With true, those views are null, which showError receives for
     * standalone dialogs. Either way the DialogID name is recorded, and pressing the error's
     * button clears it.
     */
    private void showErrorDialog(Context context, Constants.DialogID dialogId, boolean asDialog) {
        TextView title = null;
        TextView text = null;
        if (!asDialog) {
            View bannerView = this.dialogView.findViewById(R.id.msgBanner);
            title = bannerView.findViewById(R.id.ws_title);
            text = (TextView) bannerView.findViewById(R.id.ws_text);
            bannerView.setVisibility(View.VISIBLE);
        }
        this.errorMessage = dialogId.toString();
        if (Logger.isLoggable(LOG_TAG, Log.DEBUG))
            Logger.debug(LOG_TAG, "Showing error dialog, errorMsg = " + errorMessage);
        this.errorDialog = DialogUtils.showError(context, dialogId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
	        errorMessage = null;
            }
        }, asDialog, title, text);
    }
    
    public Dialog getErrorDialog() {
        return errorDialog;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }

	// Confirm that you want to remove the buddy
	private String countryCode = null;

	/**
	 * Asks for confirmation before removing. Yes removes the buddy in the selectedBuddyId field,
	 * not the parameter, then redraws the list, closes the confirmation and details dialogs and
	 * updates the activity. No closes both dialogs without changes.
	 */
	public void confirmRemove(View view, int selectedBuddyId, final String name) {
		String message = StringFormatter.format(removeConfirmText,
			new String[] {  name });
		ScrollView sv = buildMessageView(view.getContext(), message);
		AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(view.getContext());

	builder.setTitle(R.string.ws_buddy_details_title);
		builder.setView(sv);
	builder.setPositiveButton(R.string.ws_yes, 0,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                removeBuddy(BuddyListAdapter.this.selectedBuddyId);
	        	    refresh();
	        	    confirmDialog.cancel();
	        	    addDialog.cancel();
	        	    addDialogOpen = false;
			    activity.updateSubtitle();
	        	    activity.setConfirmEnabled (true);
	        	}
	    	});

	builder.setNegativeButton(R.string.ws_no, 1,
	        new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,	int which) {
        				confirmDialog.cancel();
        				addDialog.cancel();
        				addDialogOpen = false;
        	}
    	});
	
	confirmDialog = builder.show();
	
	confirmDialog.setCanceledOnTouchOutside(false);

	    Button b = confirmDialog.getPositiveButton();
	    if (b != null) {
		b.requestFocus();
	    }
	    
	}

    	/**
    	 * Fills the spinner with the sorted country list and attaches the selection listener. Any
    	 * exception is logged and the spinner is left as it is, so the dialog still opens.
    	 */
    	private void initCountrySpinner(Spinner spinner, String simproviderinitials, Context ctx) 
    	{
    		try{
    	
    		CharSequence[] differentCountries = ArrayUtils.sort(activity.getApplicationContext().getResources ().getTextArray(R.array.ws_countryList));

    		CountryAdapter adapter = new CountryAdapter(activity.getBaseContext(), R.layout.spinner_light_item, differentCountries);

    		adapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item);
    		countrySpinner.setAdapter(adapter);
    		countrySpinner.setOnItemSelectedListener(new SpinnerSelectionListener());
    	
    		View nameTagView = dialogView.findViewById(R.id.EditTextBuddyName);
    		
    		if(nameTagView != null) 
    			{
    				DeviceHelper.getSdkVersion(ctx);
                    }
            
			// Default selection: the country matching the current MCC
    		if (selectedCountryIndex == -1)
			countrySpinner.setSelection(adapter.getPosition(countryCode, simproviderinitials), false);
			else
			countrySpinner.setSelection(selectedCountryIndex, false);
    	
    		// Background auto-mirroring exists only from API 19. It is turned off so the spinner's
    		// arrow keeps its side in right-to-left locales.
    		if (DeviceHelper.getSdkVersion(ctx) >= 19 && countrySpinner.getBackground() != null) {
			countrySpinner.getBackground().setAutoMirrored(false);
		}
    	
    	}
    	catch(Exception e)
    	{
    		Logger.error("BuddyListAdapter", "initSpinner", e);
    	}
    	}

    /**
     * Wraps a message in a TextView, then in a vertical layout with 15 and 20 pixel margins, and
     * finally in a ScrollView so long text can scroll inside a dialog.
     */
    private ScrollView buildMessageView(Context context, String message) {
        TextView text = new TextView(context);
        text.setText(message);
        text.setGravity(Gravity.LEFT);

        text.setTextColor(context.getResources().getColor(
                R.color.screen_title_text_color));

        LinearLayout layout = new LinearLayout(context);
        layout.addView(text);
        layout.setOrientation(LinearLayout.VERTICAL);
        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) params).setMargins(15, 20, 15, 20);
        layout.setLayoutParams(params);

        ScrollView sv = new ScrollView(context);
        sv.addView(layout);
        return sv;
    }

    /**
     * Checks the untrimmed name. Empty shows the banner error and disables adding; otherwise it
     * clears the flag's error and hides the banner only if the banner holds the name error. The
     * add button is enabled only when the number flag is also set.
     */
    private void validateNameField(final EditText nameField, TextView nameSubView) {
        DialogUtils.clearFieldError(nameField, nameSubView);
        nameInput = nameField.getText().toString();
        if (nameInput == null || nameInput.length() == 0) {
            showErrorDialog(addDialog.getContext(), Constants.DialogID.GENERAL_INPUT_ERROR, false);
            DialogUtils.showFieldError(activity, nameField, nameSubView);
            nameValid = false;
            if (addButton != null) {
                addButton.setEnabled(false);
            }
        } else {
            nameValid = true;
            hideErrorBanner(Constants.DialogID.GENERAL_INPUT_ERROR);
        }
        if (nameValid && numberValid) {
    	    if (addButton != null) {
        	    addButton.setEnabled(true);
        	}
	}
    }
    /**
     * Checks the number against the chosen prefix, mirroring validateNameField. A failure shows
     * the number error banner and disables adding, while success hides only a number error. Adding
     * is enabled when both flags are set.
     */
    private void validateNumberField(TextView numberSubView) {
        numberInput = numberView.getText().toString();
        DialogUtils.clearFieldError(numberView, numberSubView);
        
        if (CommonPhoneUtils.isValidPhoneNumber(numberInput, countryCode) == false) {
            showErrorDialog(addDialog.getContext(), Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY, false);
            DialogUtils.showFieldError(activity, numberView, numberSubView);
            numberValid = false;
        	    if (addButton != null) {
        	    addButton.setEnabled(false);
        	}
        } else {
            numberValid = true;
            hideErrorBanner(Constants.DialogID.BUDDY_CONTACT_NUMBER_EMPTY);
        }
        if (nameValid && numberValid) {
    	    if (addButton != null) {
        	    addButton.setEnabled(true);
	       }
	}
    }

    /**
     * Hides the banner only when the recorded error is the given DialogID, so clearing a name
     * error leaves a number error visible.
     */
    private void hideErrorBanner(Constants.DialogID dialogId) {
        if (this.errorMessage != null) {
            if (Constants.DialogID.valueOf(this.errorMessage).compareTo(dialogId)
                    == 0) {
                this.dialogView.findViewById(R.id.msgBanner).setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * NONE marks buddies loaded from storage, ADD those added in this session and DELETE those
     * removed; saveChanges acts on ADD and DELETE only.
     */
    enum BuddyItemStatus {
	DELETE,
	NONE,
	ADD
    }
}
