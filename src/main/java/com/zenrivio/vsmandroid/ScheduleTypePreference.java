/*
 * Shows a list preference as a custom dialog of rows, each with a title, an optional summary and a
 * radio button, under a custom title and with no OK button. Tapping a row records its index,
 * treats the tap as a positive click and dismisses the dialog. onDialogClosed then turns that
 * index into a value and saves it only if the change listener accepts it. Entries and values are
 * captured once, when the preference is constructed; summaries come from a separate string array
 * resource.
 */
package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.vsm.resources.R;

public class ScheduleTypePreference extends ListPreference {
	private Context context;
	private int selectedIndex;// 选择项索引
	private CharSequence[] entryValues; // 选择项值集合

	private CharSequence[] entries; // 选择项名称集合

	private CharSequence[] summaries; // 选择项描述名称集合

	private ScheduleTypeAdapter adapter;

	private class ScheduleTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries.length;
		}

		@Override
		public Object getItem(int position) {
			return entries[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.schedule_type_item, null);

			TextView title = convertView.findViewById(R.id.title);
			TextView summary = convertView.findViewById(R.id.summary);
			RadioButton radioBtn = convertView.findViewById(R.id.radioBtn);

			title.setText(entries[position]);
			// Summaries are optional and may be shorter than entries; a row with no summary leaves
			// its summary view's text unchanged.
			if (summaries != null && summaries.length > position)
				summary.setText(summaries[position]);
			
			// The check mark follows the saved value rather than selectedIndex, so the tapped row
			// shows as checked only once its value is stored.
			int selectIndex = ScheduleTypePreference.this
					.findIndexOfValue(ScheduleTypePreference.this.getValue());
			if (position == selectIndex)
				radioBtn.setChecked(true);
			else
				radioBtn.setChecked(false);

			// for button position: 0 middle, 1 first, 2 last
			int buttonPosition = 0;
			// With three rows the positions are 1, 0, 2; a single row counts as first.
			if (position == 0)
				buttonPosition = 1;
			else if (position == getCount() - 1)
				buttonPosition = 2;

			ViewBackgrounds.applyBackground(convertView,
					R.drawable.bg_entry, buttonPosition);
			return convertView;
		}
	}

	public ScheduleTypePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		adapter =  new ScheduleTypeAdapter();
		entryValues = getEntryValues();
		entries = super.getEntries();
	}

	public void setSummariesResource(int summariesResId) {
		summaries = context.getResources().getStringArray(summariesResId);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		if (entries == null || entryValues == null) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array.");
		}

		// Set to -1 when the current value matches no entry; in that case onDialogClosed stores
		// nothing unless a row is tapped.
		selectedIndex = findIndexOfValue(getValue());
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View titleView = layoutInflater.inflate(R.layout.vsm_schedule_type_title, null, false);
		builder.setCustomTitle(titleView);

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				adapter.notifyDataSetChanged();
				// Passing BUTTON_POSITIVE makes the dismissal report a positive result, so
				// onDialogClosed(true) applies selectedIndex.
				ScheduleTypePreference.this.onClick(
						dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		// Removes the OK button, so tapping a row is the only way to pick a value.
		builder.setPositiveButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The base class is given false so it does not save its own choice; the value is applied
		// below instead.
		super.onDialogClosed(false);
		if (positiveResult && selectedIndex >= 0 && entryValues != null) {
			String value = entryValues[selectedIndex].toString();
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		// The dialog exists only after super.showDialog returns, so styling its negative button
		// and content background has to come after this call.
		super.showDialog(state);
		((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON2).setTextColor(getContext().getResources().getColor(R.color.btn_color));
		super.getDialog().getWindow().findViewById(android.R.id.content).setBackgroundColor(getContext().getResources().getColor(R.color.white));
	}
}
