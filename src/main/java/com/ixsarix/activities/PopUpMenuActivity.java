/*
 * Shows a popup list with no title, built from parallel arrays in the launching intent, and
 * returns the tapped row's id as the activity result code. MenuAdapter takes its row count from
 * the "ids" array and reads the same index from "main_text" and "sub_text", so those arrays must
 * be at least as long.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarListener;
import com.zenrivio.activityplugins.ActivityPlugin;
import com.zenrivio.app.BaseListActivity;
import com.zenrivio.utils.ViewBackgrounds;
import com.zenrivio.ixsarix.resources.R;

public class PopUpMenuActivity extends BaseListActivity implements ActionBarListener,
		ActivityPlugin {

	int[] ids;
	String[] mainTexts;
	String[] subTexts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/*
		 * requests a window feature.
		 */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature is requested before super.onCreate and setContentView, because
		// features must be requested before content is added.
		super.onCreate(savedInstanceState);
		Intent callingIntent = getIntent();
		this.setContentView(R.layout.main_menu_popup_list);
		ids = callingIntent.getIntArrayExtra("ids");
		mainTexts = callingIntent.getStringArrayExtra("main_text");
		subTexts = callingIntent.getStringArrayExtra("sub_text");

		TextView textView = this.findViewById(R.id.headerText);
		textView.setText(callingIntent.getStringExtra("header"));

		MenuAdapter adapter = new MenuAdapter(this);
		setListAdapter(adapter);
	}

	private class MenuAdapter extends ArrayAdapter<Object> {
		MenuAdapter(Activity activity) {
			// No items are added to the ArrayAdapter itself; getCount and getView read the
			// activity's arrays instead.
			super(activity, R.layout.main_menu_list_row, R.id.label);

		}

		public int getCount() {
			return ids.length;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			MenuRowHolder holder;

			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.main_menu_list_row_popup, null);
				holder = new MenuRowHolder();
				holder.label = (TextView) row.findViewById(R.id.label);
				holder.subLabel = (TextView) row.findViewById(R.id.subLabel);

				row.setTag(holder);
			} else {
				holder = (MenuRowHolder) row.getTag();
			}
			// Picks the background by position: three rows get 1, 0 and 2, and a lone row gets 3.
			ViewBackgrounds.setBackground(row, R.drawable.bg_entry,
					position == 0 ? (1 == ids.length ? 3 : 1)
							: (ids.length - 1 == position ? 2 : 0));

			holder.label.setText(mainTexts[position]);

			// A null or empty sub text hides the sub label, and a non-empty one shows it again, so
			// a recycled row never keeps stale text.
			if (subTexts[position] == null || subTexts[position].length() == 0) {
				holder.subLabel.setVisibility(View.GONE);
			} else {
				holder.subLabel.setVisibility(View.VISIBLE);
				holder.subLabel.setText(subTexts[position]);
			}
			// The row id carries the menu id returned as the result
			row.setId(ids[position]);
			return row;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The view id set from ids in getView becomes the result code before the popup closes.
		setResult(v.getId());
		finish();
	}

	private class MenuRowHolder {
		TextView label;
		TextView subLabel;
	}
}
