/*
 * A settings dialog that lets the user pick one of six scan-path options from a list and hands the
 * resulting ScanPathSelection (index and path) to the change listener when Done is pressed. The
 * adapter draws rows 0–4 as radio rows and row 5 as a button that opens FileExplorer. Clicks
 * change selection.index in place, then redraw the list. Callers must call setSelection, setHost
 * and setSettingsFragment before the view is bound or the dialog is shown, because binding and row
 * clicks read all three. The selection's index and path survive instance-state save and restore
 * through SavedState.
 */
package com.zenrivio.vsmandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zenrivio.app.IntentFactory;
import com.zenrivio.fragment.FragmentHost;
import com.zenrivio.preference.DialogPreference;
import com.zenrivio.vsm.resources.R;

public class CustomScanFilePreference extends DialogPreference {
	/**
	 * Request code used when launching FileExplorer; it is static and not final, so one value is
	 * shared by every instance.
	 */
	public static int fileRequestCode = 1;
	private FragmentHost host;
	/**
	 * Pixel indents, converted from dp integers stored in resources.
	 */
	private int leftIndent;
	private int rightIndent;
	private SettingsBaseFragment settingsFragment; 
	private ScanPathSelection selection;
	/**
	 * Static, so shared by all instances; -1 means the base padding has not been captured yet.
	 */
	private static int cachedLeftPadding = -1;
	private static int cachedRightPadding = -1;
	
	public CustomScanFilePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources res = context.getResources();
		DisplayMetrics displayMetrics  = res.getDisplayMetrics();
		// Converts dp to pixels for the current density, e.g. 16 dp at density 2.0 gives 32 px;
		// the cast truncates any fraction.
		leftIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.vsm_pref_first_level_left_indent), displayMetrics);
		rightIndent = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, res.getInteger(R.integer.vsm_pref_first_level_right_indent), displayMetrics);
	}

	@Override
	protected View onCreateDialogView() {
		// The layout must be set before super.onCreateDialogView inflates it.
		setDialogLayoutResource(R.layout.file_scan_pref_dialog_layout);
		View v = super.onCreateDialogView();
		ListView lv = v.findViewById(R.id.list);
		lv.setAdapter(new ScanPathAdapter(getContext()));
		// Lets focusable children inside rows, such as the radio buttons, take focus.
		lv.setItemsCanFocus(true);
		return v;
	}
	
	@Override
	  protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	    super.onPrepareDialogBuilder(builder);

	    // Removes the cancel button, so Done is the only button.
	    builder.setNegativeButton(null, null);
	    builder.setPositiveButton(R.string.vsm_custom_scan_done, new DialogInterface.OnClickListener() {
	    	@Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the same selection object that row clicks have already changed; the
                // listener's return value is ignored.
                callChangeListener(selection);
                dialog.dismiss();
        }});
	    
	    // Back or cancel only dismisses; no change listener is called, but index changes made by
	    // row clicks stay in selection.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}});
	  }
	
	public void setSelection(ScanPathSelection sel) {
		selection = sel;
	}
	
	public ScanPathSelection getSelection() {
		return selection;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// The list replaces the standard message view, so the message is hidden.
		View message = view.findViewById(android.R.id.message);
		if (message != null) {
			message.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		TextView summaryArea = view.findViewById(android.R.id.summary);
		// Uses host, so setHost must have been called before this preference is bound.
		int maxsummaryline = host.getResources().getInteger(R.integer.vsm_pref_max_summary_line);
		if (summaryArea != null) {
			//trim summary if it's too long
			summaryArea.setMaxLines(maxsummaryline);
			summaryArea.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			// Re-parses the summary as HTML so tags in the string render; toString drops any spans
			// already present.
			summaryArea.setText(Html.fromHtml(summaryArea.getText().toString()));
		}
		
		// The padding of the first bound view becomes the base for all instances. Later binds add
		// the indent to that base rather than to padding that was already indented, so recycled
		// views are not indented twice.
		if (cachedLeftPadding == -1)
			cachedLeftPadding = view.getPaddingLeft();		
		if (cachedRightPadding == -1)
			cachedRightPadding = view.getPaddingRight();

		// Each of the two checks sets the same padding, so base plus both indents is applied when
		// either indent is not -1.
		if (leftIndent != -1) 
			view.setPadding(cachedLeftPadding + leftIndent, 
							view.getPaddingTop(), 
							cachedRightPadding + rightIndent,
							view.getPaddingBottom());
		
		if (rightIndent != -1) 
			view.setPadding(cachedLeftPadding + leftIndent, 
							view.getPaddingTop(), 
							cachedRightPadding + rightIndent,
							view.getPaddingBottom());
	}
	
	public void setHost(FragmentHost host) {
		this.host = host;
	}
	
	public void setSettingsFragment(SettingsBaseFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}
	
	/**
	 * Redraws every row from the current selection; it looks up the list in the dialog, so the
	 * dialog must exist.
	 */
	public void refreshList() {
		Dialog dialog = getDialog();
		ListView lv = dialog.findViewById(R.id.list);
		BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fixed list of six rows; each item and id is simply its position.
	 */
	class ScanPathAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public ScanPathAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// Both string arrays read in bindRow must have at least six entries, since they are
			// indexed by position.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FragmentHost fragment = CustomScanFilePreference.this.host;
			
			// Row 5 uses the minor layout and opens the file explorer; rows 0–4 are radio rows.
			if (position == 5) {
				convertView = bindRow(position, convertView, parent, R.id.minor_panel, R.layout.file_scan_pref_dialog_minor, new FileExplorerClickListener());
			} else {
				convertView = bindRow(position, convertView, parent, R.id.master_panel, R.layout.file_scan_pref_dialog_master, new RadioClickListener());
			}
			return convertView;
		}
		
		public View bindRow(int position, View convertView, ViewGroup parent, int panelId, int layoutId, View.OnClickListener listener) {
			RowHolder holder;
			Resources res = CustomScanFilePreference.this.getContext().getResources();
			
			// A recycled view is reused only if its id matches the wanted panel, since the two
			// layouts differ. For example, a minor row offered for position 2 is discarded and a
			// master row is inflated.
			if ( convertView == null || convertView.getId() != panelId ) {
				convertView = inflater.inflate(layoutId, null);
				
				holder = new RowHolder();
				holder.button = convertView.findViewById(R.id.button);
				holder.summary1 = convertView.findViewById(R.id.summary1);
				holder.summary2 = convertView.findViewById(R.id.summary2);
				holder.title = convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} 

			holder = (RowHolder)convertView.getTag();
			// The position is stored on every bind so that the click listeners know which row was
			// tapped; a new listener is created each time.
			holder.position = position;
			
			convertView.setTag(holder);
			convertView.setOnClickListener(listener);

			String titles[] = res.getStringArray(R.array.vsm_array_scan_pathes_title);
			String summaries[] = res.getStringArray(R.array.vsm_array_scan_pathes_summary);					
			holder.title.setText(titles[position]);
			holder.summary1.setText(summaries[position]);
			
			// Only row 4 shows a second summary with the selected path, so selection.path is read
			// here.
			if ( position == 4 ) {
				holder.summary2.setVisibility(View.VISIBLE);
				holder.summary2.setText(res.getString(R.string.vsm_custom_scan_folder_summary_ex) + " " + CustomScanFilePreference.this.selection.path);
			} else {
				holder.summary2.setVisibility(View.GONE);
			}
			
			if ( panelId == R.id.master_panel ) {
				RadioButton btn = (RadioButton)holder.button;
				// Checks only the radio whose position equals selection.index.
				btn.setChecked(CustomScanFilePreference.this.selection.index == position);
			} else {
				// The file explorer row is enabled only while index 4 is selected. Picking row 4
				// triggers a redraw that re-enables it.
				boolean enabled = (CustomScanFilePreference.this.selection.index == 4);
				convertView.setEnabled(enabled);
				holder.title.setEnabled(enabled);
				holder.summary1.setEnabled(enabled);
				holder.button.setEnabled(enabled);
			}
			return convertView;
		}

		class RowHolder {
			int position;
			TextView title;
			TextView summary1;
			TextView summary2;
			View button;
		}
		
		class RadioClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				// The holder comes from bindRow's tag. After the index is set, the whole list is
				// redrawn, so the other radios clear and row 5's enabled state updates.
				RowHolder holder = (RowHolder)v.getTag();
				RadioButton btn = (RadioButton)holder.button;
				btn.setChecked(true);
				CustomScanFilePreference.this.selection.index = holder.position;
				ListView lv = CustomScanFilePreference.this.getDialog().findViewById(R.id.list);
				BaseAdapter adapter = (BaseAdapter) lv.getAdapter();
				adapter.notifyDataSetChanged();
			}
		}
		
		class FileExplorerClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				Intent intent = IntentFactory.create(CustomScanFilePreference.this.getContext(), FileExplorer.class);
		        // fileType is put as a byte, so the receiver must read it as a byte.
		        intent.putExtra("fileType", (byte) 2);
		        intent.putExtra("startDir", "/");
				
		        // Needs both host and settingsFragment to be set beforehand.
		        CustomScanFilePreference.this.host.startActivityFromFragment(settingsFragment, intent, fileRequestCode);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		final SavedState state = new SavedState(superState);
		// getSelection must be non-null when state is saved.
		state.selectedIndex = getSelection().index;
		state.selectedPath = getSelection().path;
		return state;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState is unpacked; any other state goes straight to the superclass.
		if ( state == null || !state.getClass().equals(SavedState.class) ) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Installs a new selection object, so references to the old one held elsewhere do not see
		// the restored values.
		this.setSelection(new ScanPathSelection(myState.selectedIndex, myState.selectedPath));
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// Set after super shows the dialog; touches outside it then no longer cancel it.
		getDialog().setCanceledOnTouchOutside(false);
	}

	private static class SavedState extends Preference.BaseSavedState {
		int selectedIndex;
		String selectedPath;
		
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		
		/**
		 * Read order must match writeToParcel: the int first, then the string.
		 */
		public SavedState(Parcel source) {
			super(source);
			selectedIndex = source.readInt();
			selectedPath = source.readString();
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(selectedIndex);
			dest.writeString(selectedPath);
		}
		public SavedState(Parcelable superState) {
			super(superState);
		}
	}

}
