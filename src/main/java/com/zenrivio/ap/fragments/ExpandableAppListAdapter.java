/*
 * Base adapter that presents app entries as groups of children for an ExpandableListView.
 * Subclasses fill mGroups with the ordered group headers and mGroupApps with each group's apps
 * keyed by group name, and every lookup goes from a group position to its Group, then by name to
 * the app list. Child rows reuse a view holder and get icon, name, rating and a position-based
 * background, while group headers are hidden for some sort types. getPosition flattens a group and
 * child pair into one index across all groups, which lets the fragment treat child clicks as plain
 * list item clicks. The filtering and checked-state hooks do nothing in this class.
 */
package com.zenrivio.ap.fragments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.ap.data.AppData;
import com.zenrivio.ap.data.AppDataFilter;
import com.zenrivio.ap.data.AppIconLoader;
import com.zenrivio.ap.resources.R;
import com.zenrivio.utils.ViewBackgrounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public abstract class ExpandableAppListAdapter extends AppListAdapter implements ExpandableListAdapter {
	public static final String AP_DEFAULT_GROUP_APPS = "APDefaultAppGroup";
	/**
	 * Maps a group name to its apps, so each name in mGroups is expected to be a key here for
	 * getChild to find its list.
	 */
	protected HashMap<String, ArrayList<AppData>> mGroupApps = new HashMap<String, ArrayList<AppData>>();
	/**
	 * The order of this list defines group positions for every position-based lookup.
	 */
	protected ArrayList<Group> mGroups = new ArrayList<ExpandableAppListAdapter.Group>();
	public static final String TAG = "ExpandableAppListAdapter";

	public ExpandableAppListAdapter(Context ctx) {
		super(ctx);
	}

	@Override
	protected void initList() {
	}

	public void regFilterListener(AppDataFilter.AppFilterListener l) {
	}

	public void unregFilterListener(AppDataFilter.AppFilterListener l) {
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public AppData getChild(int groupPosition, int childPosition) {
		// Resolves the group's list by name, so callers must pass a child position within
		// getChildrenCount(groupPosition).
		Group group = this.mGroups.get(groupPosition);
		String groupName = group.name;
		ArrayList<AppData> appList = mGroupApps.get(groupName);
		return appList.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The views are found once per inflated row and kept in the view tag, so recycled rows
		// skip the findViewById calls. The checkbox is hidden in every row this adapter builds.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ap_app_list_item, null);
			holder = new ViewHolder();
			holder.mRatingBar = convertView.findViewById(R.id.app_rating_bar);
			holder.mCheckBox = convertView.findViewById(R.id.checkbox);
			holder.mCheckBox.setVisibility(View.GONE);
			holder.mAppIcon = convertView.findViewById(R.id.icon);
			holder.mAppName = convertView.findViewById(R.id.name);
			holder.mRatingText = convertView.findViewById(R.id.app_rating_text);
			holder.mExtraInfoText = convertView.findViewById(R.id.app_info_extra);
			holder.mNotableWarning = convertView.findViewById(R.id.ic_notable_warning);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppData appData = getChild(groupPosition, childPosition);
		// The icon is loaded by package name into the row's image view.
		AppIconLoader.loadIcon(mContext, holder.mAppIcon, appData.pkgName);
		holder.mAppName.setText(appData.appName);
		setupAppRating(holder, appData);

		setupBackground(convertView, groupPosition, childPosition);
		return convertView;
	}

	private void setupBackground(View view, int groupPosition, int childPosition) {
		// A one-child group gets type 3. For a group of 3 children, child 0 gets type 1, child 1
		// gets type 0, and child 2 gets type 2 only if the group is the last one, otherwise 0.
		int totalChild = getChildrenCount(groupPosition);
		int resId = R.drawable.bg_entry;
		// background type: 0 middle, 1 first child, 2 last child of last group, 3 single child
		int type = 0;

		if (childPosition == 0) {
			if (totalChild == 1) {
				type = 3;
			} else {
				type = 1;
			}
		} else if ((childPosition == (totalChild - 1)) && (groupPosition == (getGroupCount() - 1))) {
			type = 2;
		}

		ViewBackgrounds.setBackground(view, resId, type);

	}

	/**
	 * Sums the child counts of every earlier group and adds the child index, so groups of 4 and 2
	 * children give position 4 + 1 = 5 for group 1, child 1. Counts ignore expansion state, and
	 * group 0 returns the child index unchanged.
	 */
	public int getPosition(int groupPosition, int childPosition) {
		int pos = 0;
		if (groupPosition == 0) {
			return childPosition;
		}

		for (int idx = 0; idx < groupPosition; ++idx) {
			pos += getChildrenCount(idx);
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "group: " + idx + " pos : " + pos);
			}
		}

		pos += childPosition;
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "groupPos: " + groupPosition + " childPos: " + childPosition + " final pos: " + pos);
		}
		return pos;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Group group = this.mGroups.get(groupPosition);
		String groupName = group.name;
		ArrayList<AppData> appList = mGroupApps.get(groupName);
		int num = 0;

		// A group name with no entry counts as an empty group instead of failing.
		if (appList == null) {
			num = 0;
		} else {
			num = appList.size();
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "group:" + groupName + "  childrenCount: " + num);
		}
		return num;
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {

		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Group getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "getGroupCount: " + this.mGroups.size());
		}
		return this.mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Recycled header views are reused, and the expander icon is reset from the current
		// expanded state on every bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ap_app_list_group, null);
		}

		ImageView iconExpand = convertView.findViewById(R.id.expand_icon);
		if (isExpanded) {
			iconExpand.setImageResource(R.drawable.expander_close);
		} else {
			iconExpand.setImageResource(R.drawable.expander_open);
		}

		TextView tv = convertView.findViewById(R.id.name);
		tv.setText(getGroup(groupPosition).name);

		ImageView divider = convertView.findViewById(R.id.divider);
		View groupHolder = convertView.findViewById(R.id.group_holder);
		int visibility = View.VISIBLE;
		// group headers are hidden for sort types 1, 2 and 5
		if (this.mSortType == 2 || this.mSortType == 1
				|| this.mSortType == 5) {
			visibility = View.GONE;
		}
		iconExpand.setVisibility(visibility);
		tv.setVisibility(visibility);
		divider.setVisibility(visibility);
		groupHolder.setVisibility(visibility);

		return convertView;
	}

	/**
	 * This base class never reports a queued filter request.
	 */
	public boolean hasPendingFilterRequest() {

		return false;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	public void filterData(String filter) {
	}

	@Override
	public void saveCheckedArray(Set<String> checkedSet) {
	}

	@Override
	public void restoreCheckedArray(Set<String> checkedSet) {
	}

	public void filterFinish() {
	}

	/**
	 * Group header record. Its name is both the shown label and the key into mGroupApps, and
	 * groups start expanded unless told otherwise.
	 */
	public static class Group {
		public String name = null;
		public boolean expand = true;

		public Group() {

		}

		public Group(String name, boolean expand) {
			this.name = name;
			this.expand = expand;
		}
	}
}
