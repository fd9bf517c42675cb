/*
 * Shows the app's stored log as a list with the newest record first, and lets the user clear it
 * from the options menu. A background LogLoaderThread reads records into logRecords under the
 * shared LOCK, then posts to the UI thread to attach a LogAdapter or show the empty view. clearLog
 * and onDestroy set logRecords to null under the same lock, which also makes a running loader
 * stop. Tapping a row (when item clicks are enabled) opens a dialog with the full record. Repeated
 * taps on the page title toggle the separate detection log setting.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.LogReader.LogRecord;
import com.zenrivio.utils.LogReader.LogSource;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.resources.R;
import com.zenrivio.wsstorage.SettingsStore;

import java.util.LinkedList;
import java.util.List;

public class LogFragment extends SubPaneFragment {

	/**
	 * Static, so it is shared by every instance; it guards each read and replacement of logRecords
	 * between the loader thread and clearLog or onDestroy.
	 */
	private static final Object LOCK = new Object();

	private Context context = null;
	/**
	 * Menu.FIRST serves both as the id of the clean menu item and as the dialog id passed to
	 * showDialog and onCreateDialog.
	 */
	private final int cleanMenuId = Menu.FIRST;
	private boolean itemClickEnabled = false;
	private View emptyView = null;
	private ListView listView = null;
	/**
	 * Set to null by clearLog and onDestroy; the loader reads null as the signal to stop adding
	 * records.
	 */
	private List<LogRecord> logRecords = new LinkedList<LogRecord>();
	/**
	 * Index into logRecords of the last tapped row; onCreateDialog reads it, so it must be set
	 * before showDialog is called.
	 */
	private int selectedPosition = -1;
	/**
	 * Counts title taps toward the developer toggle; building or preparing the menu and onPause
	 * reset it to zero.
	 */
	private int tapCount = 0;

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Builds the record dialog from the row at selectedPosition; any other id goes to the
		// superclass.
		case cleanMenuId: {
			View view = LayoutInflater.from(context).inflate(
					R.layout.vsm_log_record, null);

			TextView timeView = view.findViewById(R.id.id_log_record_time);
			timeView.setTextColor(Color.WHITE);
			timeView.setText(logRecords.get(selectedPosition).timestamp);

			TextView contentsView = view.findViewById(R.id.id_log_record_contents);
			contentsView.setTextColor(Color.WHITE);
			
			// Multi-line here so the dialog shows the whole contents, while list rows may be
			// single-line.
			contentsView.setSingleLine(false);
			contentsView.setText(logRecords.get(selectedPosition).contents);

			// Not cancelable, so only OK closes it; removeDialog discards it, so the next tap
			// builds a new one for the new selectedPosition.
			dialog = (new AlertDialog.Builder(context)).setCancelable(false)//lint !e644
					.setTitle(SettingsStore.getInstance(context).getAppName())
					.setView(view)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									removeDialog(cleanMenuId);
								}
							}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Consumes the search key; every other key gets default handling.
							if (keyCode == KeyEvent.KEYCODE_SEARCH) {
								return true;
							}
							return false;
						}

					}).create();
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem clearItem = menu.findItem(cleanMenuId);
		if (clearItem != null) {
			// A list that is null after clearing counts as empty, so the item stays disabled.
			clearItem
					.setEnabled(logRecords == null || logRecords.size() <= 0 ? false
							: true);
		}
		tapCount = 0; // reset the counter for developer's option
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);

		MenuItem item = menu.add(Menu.NONE, cleanMenuId, Menu.NONE, //lint !e644
				getString(R.string.vsm_str_menu_item_clean_log));
		item.setEnabled(logRecords == null || logRecords.size() <= 0 ? false
				: true).setIcon(R.drawable.ic_clear);

		tapCount = 0; // reset the counter for developer's option
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case cleanMenuId:
			clearLog();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void clearLog() {
		// The list is dropped under the lock first, so a loader still reading sees null and breaks
		// out. Only then is the view reset and the stored log cleared.
		synchronized (LOCK) {
			if (logRecords != null) {
				logRecords.clear();
				logRecords = null;
			}
		}

		listView.setAdapter(null);
		showEmptyView();
		AppFileActions.clearLog(context);
	}

	@Override
	public void onPause() {
		tapCount = 0; // reset the counter for developer's option
		
		super.onPause();
	}

	@Override
	public void onDestroy() {
		synchronized (LOCK) {
			if (logRecords != null) {
				logRecords.clear();
				logRecords = null;
			}
		}
		// Detaching the adapter and dropping listView means a UI update the loader posts later
		// finds listView null and does nothing.
		if (listView != null) {
			listView.setAdapter(null);
			listView.setOnItemClickListener(null);
			listView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.vsm_log;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept because the loader thread and the dialogs use it after
		// this call returns.
		context = getActivity().getApplicationContext();
		// Loading starts before onCreateView runs; the posted UI step checks that listView is set
		// before using it.
		Thread thread = new LogLoaderThread(getActivity());
		thread.setPriority(ConfigFlags.getThreadPriority());
		thread.start();
		if (context != null) {
			reportActivityLog(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = super.onCreateView(inflater, container, savedInstanceState);

		listView = contentView.findViewById(android.R.id.list);

		if (itemClickEnabled) {
			listView.setOnItemClickListener(new ItemClickListener());
		}

		// The empty view stays detached until the loader has decided whether any records exist.
		listView.setEmptyView(null);

		emptyView = contentView.findViewById(android.R.id.empty);

		TextView display = contentView.findViewById(R.id.pageTitle);
		if (display != null) {
			display.setText(R.string.vsm_str_menu_item_log);
			display.setOnClickListener( new View.OnClickListener() { // developer's option: tapping the title toggles the separate detection log
				public void onClick(View v) {
					ConfigStore cfgStore = ConfigStore.getInstance(context);
					// With SeparateLog on, the second tap stops the manager and stores false. With
					// it off, the seventh tap resets and starts the manager and stores true. The
					// setting is written even when getInstance returns null, and the counter goes
					// back to zero either way.
					if (cfgStore.getBoolean("SETTINGS", "SeparateLog", false)) {
						if (2 == ++tapCount) {
							tapCount = 0;
							SeparateLogManager logStore = SeparateLogManager.getInstance(context);
							if(logStore != null) {
								logStore.stop();
								MessageToast.makeText(context, "Separate detection log disabled", Toast.LENGTH_SHORT).show();
							}
							cfgStore.setValue("SETTINGS", "SeparateLog", String.valueOf(false) );
						}
					}
					else {
						if (7 == ++tapCount) {
							tapCount = 0;
							SeparateLogManager logStore = SeparateLogManager.getInstance(context);
							if(logStore != null) {
								logStore.reset();
								logStore.start();
								MessageToast.makeText(context, "Separate detection log enabled", Toast.LENGTH_SHORT).show();
							}
							cfgStore.setValue("SETTINGS", "SeparateLog", String.valueOf(true) );
						}
					}
				}
			});
		}

		return contentView;
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selectedPosition = position;
			showDialog(cleanMenuId);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	}
	
	/**
	 * Reads the stored log off the UI thread, then hands the result to the UI thread.
	 */
	private class LogLoaderThread extends Thread {
		private Activity activity = null;

		public LogLoaderThread(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity == null) {
				return;
			}

			LogSource reader = AppFileActions.openLogReader(context);
			if (reader != null) {
				LogRecord record = null;
				// Each record goes to the head of the list, so reading A, B, C gives [C, B, A].
				// The lock is taken for each record, so a clear can happen between records and end
				// the loop.
				while ((record = reader.read()) != null) {
					synchronized (LOCK) {
						if (logRecords != null) {
							// first in, last out
							logRecords.add(0, record);
						} else {
							break;
						}
					}
				}

				// The reader is closed whether the loop ran to the end or broke on a cleared list.
				reader.close();
				synchronized (LOCK) {
					if (logRecords != null && activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread because clear or destroy may have
								// run after the post.
								if (listView != null && logRecords != null) {
									if (!logRecords.isEmpty()) {
										LogAdapter adapter = new LogAdapter();
										listView.setAdapter(adapter);

										hideEmptyView();
									} else {
										showEmptyView();
									}

									// invalidateOptionsMenu needs API 11; it triggers
									// onPrepareOptionsMenu, so the clean item's enabled state
									// matches the loaded records.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										if (getActivity() != null) {
											getActivity().invalidateOptionsMenu();
										}
									}
								}
							}
						});
					}
				}
			}
		}
	}

	protected void showEmptyView() {
		// Only a TextView empty view is attached; any other kind leaves the list with no empty
		// view.
		if (emptyView != null && emptyView instanceof TextView) {
			listView.setEmptyView(emptyView);
		}
	}

	protected void hideEmptyView() {
		listView.setEmptyView(null);
	}

	/**
	 * Reads logRecords directly, so its count follows the live list rather than a copy.
	 */
	private class LogAdapter extends BaseAdapter {

		protected class ViewHolder {
			TextView timeView;
			TextView contentsView;
		}

		@Override
		public int getCount() {
			return logRecords.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the LogRecord.
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Activity activity = getActivity();
			if (activity == null) {
				return null;
			}

			ViewHolder holder = null;

			// A new row is inflated only when no recycled view is given; its two TextViews are
			// cached in the tag for reuse.
			if (convertView == null) {
				LayoutInflater factory = activity.getLayoutInflater();

				holder = new ViewHolder();

				convertView = factory.inflate(R.layout.vsm_log_record, parent,
						false);
				holder.timeView = (TextView) convertView
						.findViewById(R.id.id_log_record_time);
				holder.contentsView = (TextView) convertView
						.findViewById(R.id.id_log_record_contents);

				// Rows are single-line when clicks are enabled, because the dialog then shows the
				// full text.
				if (itemClickEnabled) {
					holder.contentsView.setSingleLine();
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			LogRecord record = logRecords.get(position);
			// Only records that have contents update the row's text.
			if (record != null && record.contents != null) {
				holder.timeView.setText(record.timestamp);
				holder.contentsView.setText(record.contents);
			}

			int count = getCount();
			Drawable background = convertView.getBackground();
			// Sets the row background's drawable level. A lone row gets 3, and the first of
			// several gets 1; for a count of 3, row 0 gets 1 and rows 1 and 2 get 0.
			if (position == 0) {
				if (count == 1) {
					background.setLevel(3);
				} else {
					background.setLevel(1);
				}
			} else {
				background.setLevel(0);
			}

			return convertView;
		}
	}

	/**
	 * Reports this screen through ReportFactory and writes a debug line.
	 */
	private void reportActivityLog(Context context)
	{
		ReportFactory.reportScreen(
				context, 
				"Security Scan - Activity Log", 
				"Security", 
				null, 
				Boolean.TRUE, 
				null);
		Logger.debug("REPORT", "reportScreenActivityLog");
	}
}
