/*
 * Shows the app's stored log as a list, newest record first, with a clear-all button and a hidden
 * tap gesture on the page title that turns a separate detection log on or off. onCreate starts a
 * background thread that reads records from the log source and inserts each one into the shared
 * list under a static lock. When reading ends, the thread posts to the UI thread, which either
 * attaches an adapter or shows the empty view. clearLog and onDestroy empty the list and set it to
 * null under the same lock, and the loader checks for that null between records so it can stop
 * early.
 */
package com.zenrivio.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.MessageToast;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.reporting.ReportFactory;
import com.zenrivio.utils.AppFileActions;
import com.zenrivio.utils.LogReader.LogRecord;
import com.zenrivio.utils.LogReader.LogSource;
import com.zenrivio.verizon.view.FontLoader;
import com.zenrivio.vsm.config.ConfigFlags;
import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsmandroid.SeparateLogManager;
import com.zenrivio.wsstorage.SettingsStore;
import com.quavevex.suite.R;

import java.util.LinkedList;
import java.util.List;

public class VZWLogFragment extends SubPaneFragment {
    /**
     * Static, so every instance shares it; it guards logRecords between the loader thread and the
     * UI-thread code that clears the list.
     */
    private static final Object lock = new Object();
    private Context context = null;
    private boolean singleLine = false;
    /**
     * Holds records in display order, newest first, because the loader inserts each record at
     * index 0. Clearing or destroying the fragment sets it to null, and the loader treats null as
     * the signal to stop.
     */
    private List<LogRecord> logRecords = new LinkedList<>();
    private Button clearAllButton;
    private ListView listView = null;
    private View emptyView = null;
    /**
     * Set by ItemClickListener and read by dialog 1 to pick the record it shows.
     */
    private int selectedPosition = -1;
    /**
     * Counts taps on the page title toward the separate-log toggle. It is reset to 0 when the
     * options menu is created or prepared and on pause, so the taps must come in one uninterrupted
     * run.
     */
    private int tapCount = 0;

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {
            // Stored before showDialog so that onCreateDialog can look up the tapped record.
            selectedPosition = position;
            showDialog(1);
        }
    }

    /**
     * Dialog 1 shows the record at selectedPosition with its timestamp and full contents; any
     * other id goes to the superclass. The dialog is not cancelable, so OK is the way to close it.
     * OK calls removeDialog, so the next tap builds a new dialog for the new position. The key
     * listener returns true only for the search key, which consumes that key alone.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog alertDlg = null;

        switch (id) {
        case 1:
            LayoutInflater factory = LayoutInflater.from(context);
            View recordView = factory.inflate(R.layout.vsm_log_record, null);

            TextView timeView = (TextView) recordView
                    .findViewById(R.id.id_log_record_time);
            timeView.setTextColor(Color.WHITE);
            timeView.setText(logRecords.get(selectedPosition).timestamp);

            TextView contentsView = (TextView) recordView
                    .findViewById(R.id.id_log_record_contents);

            contentsView.setTextColor(Color.WHITE);
            // Turns off single-line mode so the whole record wraps, unlike a single-line list row.
            contentsView.setSingleLine(false);
            contentsView.setText(logRecords.get(selectedPosition).contents);
            alertDlg = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(SettingsStore.getInstance(context).getLogTitle())
                    .setView(recordView)
                    .setPositiveButton(android.R.string.ok,
                            new android.content.DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    removeDialog(1);
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {
                            // swallow the search key
                            return (keyCode == KeyEvent.KEYCODE_SEARCH);
                        }
                    }).create();
            break;

        default:
            alertDlg = super.onCreateDialog(id);

            break;
        }

        return alertDlg;
    }

    /**
     * Enables the clear item (id Menu.FIRST) only while records exist; a null list after clearing
     * counts as empty.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.findItem(Menu.FIRST);
        if (item != null) {
            item.setEnabled(logRecords != null && logRecords.size() > 0);
        }
        tapCount = 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item id Menu.FIRST is the one onOptionsItemSelected matches to call clearLog.
        final MenuItem item = menu.add(0, Menu.FIRST, 0,
                this.getString(R.string.vsm_str_menu_item_clean_log));
        item.setEnabled(logRecords != null && logRecords.size() > 0)
                .setIcon(R.drawable.ic_clear);
        tapCount = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case Menu.FIRST:
            clearLog();
            return true;
        default:
        }
        return false;
    }

    /**
     * Empties the list and sets it to null under the lock, so a running loader breaks out at its
     * next record. It then detaches the adapter, shows the empty view and deletes the stored log
     * through AppFileActions.
     */
    private void clearLog() {
        synchronized (lock) {
            // empty log
            if (logRecords != null) {
                logRecords.clear(); // clear rows
                logRecords = null;
            }
        }
        // Detaching the adapter stops the list view from asking the now-null list for rows.
        listView.setAdapter(null);
        updateEmptyView();
        AppFileActions.clearLog(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null) {
            getView().performClick();
        }
    }

    @Override
    public void onPause() {
        // reset tap count to zero
        tapCount = 0;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Does the same list teardown as clearLog but leaves the stored log in place; it also
        // drops the click listener and the view reference.
        synchronized (lock) {
            // empty log
            if (logRecords != null) {
                logRecords.clear(); // clear rows
                logRecords = null;
            }
        }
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
        // The superclass inflates this layout in onCreateView, so the value must be set here
        // first.
        this.mAttrLayout = R.layout.vsm_log;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        listView = v.findViewById(android.R.id.list);
        if (singleLine) {
            listView.setOnItemClickListener(new ItemClickListener());
        } else {
            listView.setOnItemClickListener(null);
        }
        // Keeps the empty view detached while records load; updateEmptyView attaches it only once
        // loading finds nothing or the log is cleared.
        listView.setEmptyView(null);
        emptyView = v.findViewById(android.R.id.empty);
        setScreenTitle(getString(R.string.vsm_str_menu_item_log));
        TextView titleTxtView = v.findViewById(R.id.pageTitle);
        if (titleTxtView != null) {
            titleTxtView.setText(R.string.vsm_str_menu_item_log);
            titleTxtView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConfigStore configStore = ConfigStore.getInstance(context);
                    // When the separate log is on, two title taps turn it off; when it is off,
                    // seven taps reset and start it. Example: with the log off and tapCount at 6,
                    // the next tap makes 7, resets the count to 0 and enables the log. The flag is
                    // stored as the string "true" or "false".
                    if (configStore.getBoolean("SETTINGS", "SeparateLog", false)) {
                        if (2 == ++tapCount) {
                            tapCount = 0; // reset
                            SeparateLogManager detectReport = SeparateLogManager.getInstance(context);
                            if (detectReport != null) {
                                detectReport.stop();
                                MessageToast.makeText(context, "Separate detection log disabled", Toast.LENGTH_SHORT).show();
                            }
                            // The flag is written even when no manager instance is returned, so
                            // the stored setting flips either way.
                            configStore.setValue("SETTINGS", "SeparateLog", String.valueOf(false));
                        }
                    } else {
                        if (7 == ++tapCount) {
                            tapCount = 0; // reset
                            SeparateLogManager detectReport = SeparateLogManager.getInstance(context);
                            if (detectReport != null) {
                                detectReport.reset();
                                detectReport.start();
                                MessageToast.makeText(context, "Separate detection log enabled", Toast.LENGTH_SHORT).show();
                            }
                            configStore.setValue("SETTINGS", "SeparateLog", String.valueOf(true));
                        }
                    }
                }
            });
        }
        clearAllButton = v.findViewById(R.id.clear_all);
        clearAllButton.setTypeface(FontLoader.getTypeface(getActivity(), getString(R.string.vsm_bold_font)));
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLog();
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity().getApplicationContext();
        // Loading starts before the view exists; the posted UI callback does nothing if listView
        // is still null.
        LogLoaderThread loader = new LogLoaderThread(getActivity());
        loader.setPriority(ConfigFlags.getThreadPriority());
        loader.start();
        if (context != null) {
            reportLogScreen(context);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Turns the options menu off for this fragment, so clearing goes through the clear-all
        // button.
        setHasOptionsMenu(false);
    }

    /**
     * Reads every record from the log source off the UI thread and then hands the result to the UI
     * thread.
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
            LogSource source = AppFileActions.openLogReader(context);
            if (source != null) {
                LogRecord rec;
                // The lock is taken per record rather than around the whole read, so clearLog can
                // run between records; once it has set the list to null, the loop breaks. Example:
                // records A, B, C read in that order end up in the list as C, B, A.
                while ((rec = source.read()) != null) {
                    synchronized (lock) {
                        if (logRecords != null) {
                            logRecords.add(0, rec);
                        } else {
                            break;
                        }
                    }
                }
                // Runs after both a normal end of input and an early break.
                source.close();
                synchronized (lock) {
                    if (logRecords != null && activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks again because the list may have been cleared, or the view
                                // destroyed, between posting and running.
                                if (listView != null && logRecords != null) {
                                    if (!logRecords.isEmpty()) {
                                        LogAdapter adapter = new LogAdapter();
                                        listView.setAdapter(adapter);
                                        showLogContent();
                                    } else {
                                        updateEmptyView();
                                    }
                                    // Makes onPrepareOptionsMenu run again so the clear item's
                                    // enabled state matches the loaded records.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                                            getActivity() != null) {
                                        getActivity().invalidateOptionsMenu();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Reads rows straight from logRecords; getItem and getItemId both return the position, not the
     * record.
     */
    private class LogAdapter extends BaseAdapter {
        protected class ViewHolder {
            TextView timeView;
            TextView dateView;
            TextView contentsView;
            View divider;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return logRecords.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            View view = convertView;
            ViewHolder holder;
            Activity activity = getActivity();
            if (activity == null) {
                return null;
            }
            // Inflates a row and caches its child views in a ViewHolder tag; a recycled view
            // reuses its cached holder.
            if (view == null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.vsm_log_record, parent, false);
                holder.timeView = v.findViewById(R.id.id_log_record_time);
                holder.dateView = v.findViewById(R.id.id_log_record_date);
                holder.contentsView = v.findViewById(R.id.id_log_record_contents);
                holder.divider = v.findViewById(R.id.line);
                if (singleLine) {
                    holder.contentsView.setSingleLine();
                }
                v.setTag(holder);
                view = v;
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final View recordView = view;
            // The row itself is not clickable, so taps reach the list's item click listener.
            recordView.setClickable(false);
            LogRecord rec = logRecords.get(position);
            if (rec != null && rec.contents != null) {
                String timestamp = rec.timestamp;
                // The timestamp is split on spaces: the first token is shown as the date. In
                // 24-hour mode the second token alone is the time; otherwise the second and third
                // tokens are joined. Example: tokens [d, t, m] give time "t m" in 12-hour mode and
                // "t" in 24-hour mode.
                String[] tsArray = timestamp.split(" ");
                holder.dateView.setText(tsArray[0]);
                boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(activity);
                String timeStr = !is24HourFormat ? tsArray[1] + " " + tsArray[2] : tsArray[1];
                holder.timeView.setText(timeStr);
                holder.contentsView.setText(rec.contents);
                // Joins date, time and contents so a screen reader announces the whole row; the
                // delegate adds a focus action labelled with the same text.
                final String description = tsArray[0] + " " + timeStr + " " + rec.contents;
                recordView.setContentDescription(description);
                ViewCompat.setAccessibilityDelegate(recordView,
                   new AccessibilityDelegateCompat() {
                       @Override
                       public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                           super.onInitializeAccessibilityNodeInfo(host, info);
                           info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(
                                           AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS,
                                           description));
                       }
                   });
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Hides the clear button and shows the empty view.
     */
    protected void updateEmptyView() {
        if (clearAllButton != null) {
            clearAllButton.setVisibility(View.INVISIBLE);
        }
        // Only a TextView empty view is attached; any other view type leaves the list without one.
        if (emptyView != null && emptyView instanceof TextView) {
            listView.setEmptyView(emptyView);
        }
    }

    /**
     * Does the opposite of updateEmptyView: shows the clear button and detaches the empty view
     * while records are listed.
     */
    protected void showLogContent() {
        if (clearAllButton != null) {
            clearAllButton.setVisibility(View.VISIBLE);
        }
        listView.setEmptyView(null);
    }

    private void reportLogScreen(Context context){
        // Called from onCreate only when the application context is non-null, so this screen is
        // reported once each time the fragment is created.
        ReportFactory.reportScreen(context, "Security Scan - Activity Log", "Security", null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenActivityLog");
    }

    private void setScreenTitle(String title){
        getActivity().setTitle(title);
    }
}
