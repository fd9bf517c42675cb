/*
 * Shows the user's saved Wi-Fi networks as a checkable list and lets them remove the checked ones
 * through the shared WifiActionRecorder. View creation and the recorder's change callback both
 * start a load on a background executor. The result is posted back to the UI thread, merged with
 * the previous selection by SSID, and handed to the adapter, and then updateViews switches between
 * the loading, empty and list states. savedItems is the one list that the adapter, the row clicks,
 * the select-all box and the remove button all read, and every write to it runs on the UI thread.
 * The recorder listener is added in onViewCreated and removed in onDestroyView.
 */
package com.zenrivio.wifi.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.concurrent.ExecutorFactory;
import com.zenrivio.android.concurrent.UIThreadHandler;
import com.zenrivio.debug.Tracer;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.sdk.wifi.result.WifiRisk;
import com.zenrivio.widget.FrameLayout;
import com.zenrivio.widget.ListView;
import com.zenrivio.wifi.util.SavedNetwork;
import com.zenrivio.wifi.util.WifiUtils;
import com.zenrivio.wifisecurity.resources.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserSavedListFragment extends BaseFragment implements
		WifiActionRecorder.Listener {
	private TextView selectedText = null;
	private FrameLayout savedListContainer;
	private CheckBox selectAllCheckBox;
	private Button removeButton = null;
	private ListView savedList = null;
	private View loadingContainer = null;
	private View savedContent;
	private View paddingBeforeButtons;
	private LinearLayout savedNetworksHeader;
	private LinearLayout removeContainer;
	private RelativeLayout disconnectContainer;
	private View paddingView;

	/**
	 * Replaced as a whole by rebuildItems on each load, so code that holds an older reference sees
	 * stale rows. Individual items are toggled in place by clicks and by select-all.
	 */
	private List<SavedItem> savedItems = new ArrayList<>();
	private SavedListAdapter adapter;
	// Set while a load is queued, so only one load is pending at a time
	private AtomicBoolean loadGuard = new AtomicBoolean(false);
	/**
	 * The saved-network fetch runs here, off the UI thread, and its result is posted back with
	 * UIThreadHandler.
	 */
	private Executor loaderExecutor = ExecutorFactory.create(1, "saved_list_loader");
	/**
	 * True from beginLoading until onItemsLoaded. While it is set, updateViews shows only the
	 * loading container.
	 */
	private boolean loading = false;
	private View emptyPane;
	private WifiActionRecorder savedStore;

	@Override
	public void onSavedListChanged() {
		if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d("UserSavedListFragment", "onChange");
		UIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				FragmentActivity activity = getActivity();
				if(activity != null) {
					loadInBackground(activity);
				}
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		// The adapter and the recorder are created here because onViewCreated uses both of them.
		super.onAttach(activity);
		adapter = new SavedListAdapter(activity);
		savedStore = WifiActionRecorder.getInstance(activity);
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.wifi_user_saved_list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		savedList = view.findViewById(R.id.saved_list);
		loadingContainer = view.findViewById(R.id.loading_container);
		removeButton = view.findViewById(R.id.btn_remove);
		savedNetworksHeader = view.findViewById(R.id.ll_saved_networks_header);
		removeContainer = view.findViewById(R.id.remove_container);
		paddingBeforeButtons = view.findViewById(R.id.padding_before_buttons);
		disconnectContainer = (RelativeLayout) view
				.findViewById(R.id.disconnect_container);
		paddingView = view
				.findViewById(R.id.padding12);
		savedList.setAdapter(adapter);
		savedContent = view.findViewById(R.id.saved_content);
		selectedText = view.findViewById(R.id.selected);
		savedListContainer = view.findViewById(R.id.saved_list_container);
		selectAllCheckBox = view.findViewById(R.id.select_all);
		emptyPane = view.findViewById(R.id.wifi_saved_list_pane_empty);
		// Paired with removeListener in onDestroyView, so callbacks stop once the view is gone.
		savedStore.addListener(this);
		removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Gathers the network of every checked row. updateViews disables this button when
				// nothing is checked, so the list is normally non-empty.
				List<SavedNetwork> items = new ArrayList<>();
				for(SavedItem savedItem: savedItems) {
					if(savedItem.selected) {
						items.add(savedItem.network);
					}
				}
				savedStore.removeSavedNetworks(items);
			}
		});

		savedList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
				// A position past the end of savedItems toggles nothing, but the views are still
				// refreshed.
				if (position < savedItems.size()) {
					savedItems.get(position).selected = !savedItems.get(position).selected;
				}
				adapter.notifyDataSetChanged();
				updateViews();
			}

		});
		selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);

		loadInBackground(view.getContext());
	}

	/**
	 * Sets every item's flag to the new state. updateViews detaches this listener while it syncs
	 * the box, so those programmatic changes do not loop back here.
	 */
	private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
									 boolean isChecked) {
			if (isChecked) {
				for (SavedItem item : savedItems) {
					item.selected = true;
				}
			} else {
				for (SavedItem item : savedItems) {
					item.selected = false;
				}
			}
			adapter.notifyDataSetChanged();
			updateViews();
		}
	};

	/**
	 * Chooses one of three states: loading (spinner only), empty (padding and remove area shown,
	 * list, header and remove button hidden) or populated (header, list and remove button shown).
	 * It then refreshes the selected count, the remove button's enabled state and the select-all
	 * box. It returns early when the fragment is detached, because getString needs the activity.
	 */
	private void updateViews() {

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (loadingContainer != null) {
			if(loading) {
				Tracer.d("UserSavedListFragment", "Scenario 1");
				loadingContainer.setVisibility(View.VISIBLE);
				emptyPane.setVisibility(View.GONE);
				savedContent.setVisibility(View.GONE);
			} else {
				if(savedItems == null || savedItems.size() == 0) {
					emptyPane.setVisibility(View.GONE);
					Tracer.d("UserSavedListFragment", "Scenario 2");
					paddingBeforeButtons.setVisibility(View.VISIBLE);
					savedListContainer.setVisibility(View.GONE);
					savedContent.setVisibility(View.VISIBLE);
					savedNetworksHeader.setVisibility(View.GONE);
					removeContainer.setVisibility(View.VISIBLE);
					removeButton.setVisibility(View.GONE);
				} else {
					emptyPane.setVisibility(View.GONE);
					Tracer.d("UserSavedListFragment", "Scenario 3");
					paddingBeforeButtons.setVisibility(View.GONE);
					savedNetworksHeader.setVisibility(View.VISIBLE);
					savedListContainer.setVisibility(View.VISIBLE);
					savedContent.setVisibility(View.VISIBLE);
					removeButton.setVisibility(View.VISIBLE);
				}
				Tracer.d("UserSavedListFragment", "Scenario 4");
				loadingContainer.setVisibility(View.GONE);
			}
		}
		if (removeButton != null) {
			// The remove button is enabled only when at least one row is checked. For example, 0
			// of 4 selected disables it.
			if (getSelectedItems().size() > 0) {
				removeButton.setEnabled(true);
			} else {
				removeButton.setEnabled(false);
			}
		}

		selectedText.setText(activity.getString(R.string.wifi_selected,
				String.valueOf(getSelectedItems().size())));
		// Sync the "select all" box without triggering its listener
		if (savedItems.size() > 0
				&& getSelectedItems().size() == savedItems.size()) {
			selectAllCheckBox.setOnCheckedChangeListener(null);
			selectAllCheckBox.setChecked(true);
			selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);
		} else {
			selectAllCheckBox.setOnCheckedChangeListener(null);
			selectAllCheckBox.setChecked(false);
			selectAllCheckBox.setOnCheckedChangeListener(selectAllListener);
		}
	}

	/**
	 * Builds a new list on each call by filtering savedItems on the selected flag. updateViews
	 * calls it up to three times per refresh.
	 */
	public List<SavedItem> getSelectedItems() {
		List<SavedItem> ret = new ArrayList<>();
		for (SavedItem item : savedItems) {
			if (item.selected)
				ret.add(item);
		}
		return ret;
	}

	/**
	 * loadGuard lets only one task wait in the queue. A call made while a task is queued returns
	 * here without doing anything. The task clears the flag before it fetches, so a change that
	 * arrives during a fetch queues one more load. For example, two changes before the task starts
	 * give one load, and one change during the fetch gives a second load afterwards.
	 */
	private void loadInBackground(final Context context) {
		if (!loadGuard.compareAndSet(false, true))
			return;
		if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
				"UserSavedListFragment", "load started1");
		beginLoading();
		if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
				"UserSavedListFragment", "load started2");
		loaderExecutor.execute(new Runnable() {
			public void run() {
				// Clearing the flag before the fetch, rather than after it, is what lets a change
				// that arrives mid-fetch queue another load.
				if (!loadGuard.compareAndSet(true, false))
					return;
				if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
						"UserSavedListFragment", "load running");
				final List<SavedNetwork> list;
				try {
					// Uses the captured context, so the fetch does not depend on the fragment
					// still being attached.
					list = WifiActionRecorder.getInstance(context).getSavedNetworks();
				} catch (Exception ignored) {
					if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
							"UserSavedListFragment", "load end");
					UIThreadHandler.post(new Runnable() {
						public void run() {
							onItemsLoaded(null);
						}
					});
					return;
				} catch (Throwable t) {
					if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
							"UserSavedListFragment", "load end");
					UIThreadHandler.post(new Runnable() {
						public void run() {
							onItemsLoaded(null);
						}
					});
					throw t;
				}
				if(Tracer.isLoggable("UserSavedListFragment", Log.DEBUG)) Tracer.d(
						"UserSavedListFragment", "load end");
				UIThreadHandler.post(new Runnable() {
					public void run() {
						onItemsLoaded(list);
					}
				});
			}
		});
	}

	private void beginLoading() {
		loading = true;
		updateViews();
	}

	private void onItemsLoaded(final List<SavedNetwork> items) {
		Tracer.isLoggable("UserSavedListFragment", Log.DEBUG);
		rebuildItems(items);
		adapter.notifyDataSetChanged();
		// Cleared only after the rebuild, so updateViews chooses between the empty and populated
		// states from the new list.
		loading = false;
		updateViews();
	}

	// Keeps the selection of networks that are still in the list
	private void rebuildItems(List<SavedNetwork> items) {
		List<SavedItem> list = new ArrayList<>();
		// A null or empty result yields an empty list. Null entries are skipped.
		if (items != null && items.size() > 0) {
			for (SavedNetwork item : items) {
				if (item == null)
					continue;
				SavedItem newItem = new SavedItem();
				newItem.network = item;
				for (SavedItem oldItem : savedItems) {
					if (oldItem == null || oldItem.network == null)
						continue;
					// Matches on SSID with TextUtils.equals, where two nulls count as equal, and
					// the first match wins. For example, old [A selected, B] and new [B, C, A]
					// give A selected, and B and C unselected.
					if (TextUtils.equals(oldItem.network.ssid, item.ssid)) {
						newItem.selected = oldItem.selected;
						break;
					}
				}
				list.add(newItem);
			}
		}
		this.savedItems = list;
		Tracer.d("UserSavedListFragment",
				"mSavedListItems size " + this.savedItems.size());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, onSavedListChanged is no longer called for this fragment.
		savedStore.removeListener(this);
	}

	/**
	 * Uses the system date-format setting when one is set. When it is null or empty, it falls back
	 * to the locale's medium date format. The timestamp is formatted as milliseconds since the
	 * epoch.
	 */
	private String formatDate(Context context, long timestamp) {
		final ContentResolver resolver = context.getContentResolver();
		final String format = Settings.System.getString(resolver,
				Settings.System.DATE_FORMAT);
		java.text.DateFormat sdf = null;
		if (TextUtils.isEmpty(format)) {
			sdf = DateFormat.getMediumDateFormat(context);
		} else {
			sdf = new SimpleDateFormat(format, Locale.getDefault());
		}
		return sdf.format(timestamp);
	}

	/**
	 * Reads savedItems from the enclosing fragment on every call, so notifyDataSetChanged must
	 * follow each replacement of that list.
	 */
	private class SavedListAdapter extends BaseAdapter {

		private Context context;

		private SavedListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return savedItems.size();
		}

		@Override
		public Object getItem(int position) {
			return savedItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, so an id is not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// A holder is created once per inflated row and kept in its tag. Recycled rows reuse
			// it.
			if (convertView == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.wifi_saved_list_item, parent, false);
				view.setTag(createViewHolder(view));
			} else
				view = convertView;
			bindView(position, (ViewHolder) view.getTag());
			return view;
		}
		
       public ViewHolder createViewHolder(View view){
    	   return new ViewHolder(view);
       }
		
		public void bindView(int position, ViewHolder vh) {
		    Object obj = getItem(position);
		    // The instanceof check also rejects null.
		    if (obj instanceof SavedItem) {
		    	SavedItem itemData = (SavedItem) obj;
		        if (itemData != null && itemData.network != null) {
		        	vh.setTitle(WifiUtils.buildDescription(itemData.network.ssid));
		        	// A state of 1 means the network is currently connected
		        	final String disconnectStr = itemData.network.connectionState == 1 ? context
							.getString(R.string.wifi_saved_action_disconnect)
							: context.getString(R.string.wifi_saved_action_connect);

		        	// Risk types not listed here get the row's original icon back.
		        	if(itemData.network.riskType == WifiRisk.RiskType.ARPSpoofing
		        			|| itemData.network.riskType == WifiRisk.RiskType.NeighborSpoofing) {
		        		vh.setIcon(R.drawable.saved_wifi_red_exclamation);
		        	} else if(itemData.network.riskType == WifiRisk.RiskType.SSLStrip) {
		        		vh.setIcon(R.drawable.saved_wifi_red_exclamation);
		        	} else if(itemData.network.riskType == WifiRisk.RiskType.SSLSplit) {
		        		vh.setIcon(R.drawable.saved_wifi_red_exclamation);
		        	} else if(itemData.network.riskType == WifiRisk.RiskType.Karma) {
		        		vh.setIcon(R.drawable.saved_wifi_red_exclamation);
		        	} else if(itemData.network.riskType == WifiRisk.RiskType.OpenWifi) {
		        		// OpenWifi is the only risk type that gets the orange icon. The other
		        		// listed types get the red one.
		        		vh.setIcon(R.drawable.saved_wifi_orange_exclamation);
		        	} else if (vh.iconView != null) {
		        		// Restores the icon captured at inflation, because a recycled row may
		        		// still show a warning icon from an earlier position.
		        		vh.iconView.setImageDrawable(vh.defaultIcon);
		        	}
		        	vh.setSummary(disconnectStr);
		            // An actionTime of 0 gives an empty string, so the row shows no date. Any
		            // other value is formatted and then wrapped in the details string.
		            final String disconnectDetail = itemData.network.actionTime != 0 ? formatDate(context,
							itemData.network.actionTime) : "";
					String date_string = disconnectDetail;
					if(itemData.network.actionTime != 0 && disconnectDetail != null)
						date_string = context.getString(R.string.wifi_saved_item_details,
								disconnectDetail.toString());
         	    	vh.setActionTime(date_string);
                 	// No listener is passed, so the row checkbox changes only through the list's
                 	// item click.
                 	vh.setChecked(itemData.selected, null);
                 }
	        }
        }
	}

	/**
	 * Caches a row's child views. Every setter except setChecked tolerates a view that the layout
	 * lacks.
	 */
	private static class ViewHolder {
		private TextView titleView;
		private ImageView iconView;
		private TextView summaryView;
		private CheckBox checkBox;
		private View divider;
		private TextView actionTimeView;
		private Drawable defaultIcon;
		ViewHolder(View view) {
			titleView = view.findViewById(R.id.title);
			summaryView = view.findViewById(R.id.summary);
			actionTimeView = view.findViewById(R.id.action_time);
			iconView = view.findViewById(R.id.summary_icon);
			// Captured before any setIcon call, so it holds the layout's own icon for bindView to
			// restore.
			defaultIcon = iconView != null ? iconView.getDrawable() : null;
			checkBox = view.findViewById(R.id.checkbox);
			divider = view.findViewById(R.id.divider);
		}

		public void setTitle(CharSequence text) {
			if (titleView != null) {
				titleView.setText(text);
			}
		}
		
		public void setSummary(CharSequence text) {
			if (summaryView != null) {
				summaryView.setText(text);
			}
		}

		public void setActionTime(CharSequence text) {
			if (actionTimeView != null) {
				actionTimeView.setText(text);
			}
		}

		public void setIcon(int resId) {
			if (iconView != null) {
				iconView.setImageResource(resId);
			}
		}

		/**
		 * Detaches the current listener before setting the state, then installs the given one.
		 */
		public void setChecked(boolean checked,
							   CompoundButton.OnCheckedChangeListener listener) {
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked(checked);
			checkBox.setOnCheckedChangeListener(listener);
		}
	}

	/**
	 * Pairs a network with its checkbox state. The state survives reloads through rebuildItems.
	 */
	private static class SavedItem {
		public SavedNetwork network;
		public boolean selected;
	}
}
