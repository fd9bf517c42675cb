/*
 * Lets the user tick contacts in a list, filter them by a typed number and return the ticked ones
 * to the caller as Buddy objects. Contact data lives in a static ContactPickerModel that getModel
 * creates lazily and shares across instances, so it survives recreation until the activity
 * finishes. This activity registers as the model's observer and refreshes ContactAdapter on each
 * onDataChanged, while load start and finish toggle the progress view. Tapping a row flips that
 * ContactItem's checked flag, and the select button builds the result from every checked item
 * before finishing.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseListActivity;
import com.zenrivio.utils.PermissionUtils;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.ixsarix.resources.R;

import java.util.ArrayList;

public class PickContactActivity extends BaseListActivity implements
		ContactsLoader.ContactsObserver {

	private static final String           logTag       = PickContactActivity.class.getSimpleName();

	/*Contact Adapter*/
	static class ContactAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		/*
		 * Items in the contacts list
		 */
		private ArrayList<ContactItem> items = new ArrayList<ContactItem>();

		public ContactAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		/**
		 * Stores the given list itself, not a copy, then asks the list view to redraw.
		 */
		public void setItems(ArrayList<ContactItem> newItems) {
			items = newItems;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int position) {
			return this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactViewHolder holder = null;

			// Rows are recycled: a new row is inflated, with its child views cached in a holder
			// tag, only when no convertView is given.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contact_row, null);

				holder = new ContactViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.ContactRowName);
				holder.numberView = (TextView) convertView
						.findViewById(R.id.ContactRowNum);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.selectcheckbox);

				convertView.setTag(holder);
			} else {
				holder = (ContactViewHolder) convertView.getTag();
			}

			holder.nameView.setText(this.items.get(position).getName());
			holder.numberView.setText(this.items.get(position).getNumber());

			// The checkbox is reset from the item's flag on every bind, so a recycled row never
			// keeps a previous row's tick.
			holder.checkBox.setChecked(this.items.get(position).isChecked());

			// Picks the background variant from the row's place in the list: with three rows,
			// positions 0, 1 and 2 get 1, 0 and 2; a single row gets 0.
			ViewBackgrounds.setBackground(convertView, R.drawable.bg_entry,
					position == 0 ? (1 == getCount() ? 0 : 1)
							: (getCount() - 1 == position ? 2 : 0));

			return convertView;
		}

		static class ContactViewHolder {
			TextView nameView;
			TextView numberView;
			CheckBox checkBox;
		}
	}

	/**
	 * Static, so the loaded contacts and their checked flags outlive a recreated activity; it is
	 * cleared only in onDestroy when the activity is finishing.
	 */
	private static ContactPickerModel contactModel = null;
	private ContactAdapter            adapter;
	private EditText                  numberInput;
	private boolean                   noMatchFound = false;

	public PickContactActivity() {
		super(2147483622);
	}

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.search_box_list);
		adapter = new ContactAdapter(this);
		setListAdapter(adapter);
		numberInput = findViewById(R.id.ContactNumber);
		numberInput.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Refilters the model after every edit of the number field.
				checkNumber();
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		Button buttonSelect = findViewById(R.id.ButtonSelect);
		buttonSelect.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				saveSelection();
				finish();
			}
		});

		// Registers before filling the list, so onDataChanged and the load callbacks reach this
		// instance. If contacts are already saved, the list is filled at once; otherwise the
		// progress view is shown through onLoadStarted.
		getModel().addObserver(this);
		if(getModel().hasSavedContacts()){
			adapter.setItems(getModel().getContacts());
		}else{
			onLoadStarted();
		}
		// Keeps the soft keyboard hidden when the screen opens, even though the number field is
		// present.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * No superclass call is made, so nothing is written to the bundle here.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstance) {
		// Do not put anything to extras
	}

	@Override
	protected void onResume() {
		super.onResume();

		/* Check to make sure we have permission to READ_CONTACTS */
		if(!PermissionUtils.hasPermissions(this,new String[]{android.Manifest.permission.READ_CONTACTS}))
			finish();

		Button buttonSelect = findViewById(R.id.ButtonSelect);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)buttonSelect.getLayoutParams();
		buttonSelect.setLayoutParams(params);

		setTitle(R.string.ws_contacts);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The observer is removed on every destroy, but the shared model is dropped only when
		// finishing, so a recreated instance reuses it.
		if(contactModel != null){
			try {
				contactModel.removeObserver(this);
			} catch (Exception e) {
				Logger.debug(logTag,"Model remove observer failed: " + e);
			}
			if (isFinishing()){
				contactModel = null;
			}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Object o = l.getAdapter().getItem(position);
		// Clears the ListView's own choice state; the checked flag is kept in ContactItem instead.
		l.clearChoices();

		if (null != o && o instanceof ContactItem) {
			ContactItem selectedContact = (ContactItem) o;
			selectedContact.setChecked(selectedContact.isChecked() ? false : true);
		}

		// On API levels above 15, the adapter is told to redraw so the toggled checkbox shows;
		// older levels skip this call.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			ListAdapter listAdapter = getListAdapter();
			if(listAdapter!=null && listAdapter instanceof BaseAdapter)
				((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onDataChanged() {
		adapter.setItems(getModel().getContacts());
	}

	@Override
	public void onLoadStarted() {
		showProgress();
	}

	@Override
	public void onLoadFinished() {
		hideProgress();
		// A filter that found no match is run again once loading ends, when more contacts may be
		// present.
		if(noMatchFound){
			checkNumber();
		}
	}

	private void checkNumber(){
		try {
			// noMatchFound holds the negation of filterByNumber's result; an exception leaves it
			// unchanged.
			noMatchFound = !getModel().filterByNumber(numberInput.getText().toString());
		} catch(Exception e){
			//skip
		}
	}

	private void saveSelection() {
		ArrayList<Buddy> myBuddies = new ArrayList<Buddy>();
		// Collects every checked item from getItems, reducing each number with digitsOnly.
		for(ContactItem item : getModel().getItems()){
			if(item.isChecked()){
				Buddy buddy = new Buddy();
				buddy.setName(item.getName());
				buddy.setPhone(digitsOnly(item.getNumber()));
				myBuddies.add(buddy);
			}
		}
		// A result is set only when at least one contact is checked; it uses RESULT_CANCELED, with
		// the buddies list under the "com.ixsarix.contact_buddies" extra.
		if(!myBuddies.isEmpty()){
			Intent intent = new Intent().putParcelableArrayListExtra(
					"com.ixsarix.contact_buddies", myBuddies);
			setResult(Activity.RESULT_CANCELED, intent);
		}
	}

	/**
	 * Keeps a leading '+' and every digit and drops all else, so "+1 (234) 567-890" becomes
	 * "+1234567890". A '+' after index 0 is dropped, and null or empty input gives "".
	 */
	public static String digitsOnly(String s) {
		if (s != null && s.length() != 0) {
			// 15 is only the starting capacity; longer numbers still grow the builder.
			StringBuilder sb = new StringBuilder(15); // Max international
			// len
			if (s.charAt(0) == '+') {
				sb.append('+');
			}

			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (Character.isDigit(c)) {
					sb.append(c);
				}
			}
			return sb.toString();
		}
		return "";
	}

	/*Show Progress bar*/
	protected void showProgress() {
		/*
		 * find and show the progress view
		 */
		View progressView = findViewById(R.id.progressing_view);
		if (null != progressView) {
			progressView.setVisibility(View.VISIBLE);
		}
	}

	/*Hide Progress bar*/
	protected void hideProgress() {
		/*
		 * find and hide the progress view
		 */
		View progressView = findViewById(R.id.progressing_view);
		if (null != progressView) {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * Creates and initializes the shared model with this activity on the first use after it was
	 * last cleared.
	 */
	private ContactPickerModel getModel(){
		if(contactModel== null){
			contactModel = new ContactPickerModel();
			contactModel.initialize(this);
		}
		return contactModel;
	}
}
