/*
 * Lists past threat actions, newest first, with an empty-state message when there are none.
 * loadHistory reads every entry of the persistent history queue from ThreatEventWriter, turns each
 * four-string record into a HistoryEvent via toEventType and describeEvent, and replaces the
 * adapter field with a new HistoryAdapter. onCreate and onResume both reload and reattach the
 * adapter, so actions recorded while the screen was hidden show on return; onResume, which follows
 * onCreate in the lifecycle, also switches between the list and the empty text.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renratro.android.security.history.HistoryEvent;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.android.verizon.vmsp.remediation.ThreatEventWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class HistoryActivity extends NoTabActionBarActivity {
    private static final Logger logger = LoggerFactory.getLogger(HistoryActivity.class);
    protected LayoutInflater inflater;
    protected HistoryAdapter adapter;
    private ListView historyList;
    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.history);
        this.setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        historyList = findViewById(R.id.history_threat_listview);
        emptyView = findViewById(R.id.list_empty_text);

        loadHistory();
        historyList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadHistory();
        historyList.setAdapter(adapter);

        if (adapter.getCount() > 0) {
            emptyView.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
        }
    }
    
    public void loadHistory() {
        com.gaborcselle.persistent.PersistentQueue<String[]> queue = null;
        try {
            queue = ThreatEventWriter.getHistoryQueue(this);
        } catch (AckQueueException e) {
        }

        List<HistoryEvent> historyQueue = new ArrayList<HistoryEvent>();
        if (null != queue) {
            int queueSize = queue.size();
            Iterator iter = queue.iterator();
            // Walks exactly size() entries with one iterator; index i counts from the oldest
            // stored entry at 0.
            for (int i = 0; i < queueSize; i++) {
                // Entry layout: threat type, action, threat name, timestamp
                String[] data = (String[]) iter.next();
                HistoryEvent.EventType type = toEventType(data[1]);
                HistoryEvent e = null;

                // For example, the record app, delete, X, t gives title threat_deleted, a
                // description from the removed string with X, type THREATDELETED and timestamp t.
                if (data[1].equals("delete")) {
                    e = new HistoryEvent(getString(R.string.threat_deleted), describeEvent(data[0], data[2], data[1]),
                            type, i, data[3]);
                } else if (data[1].equals("ignore")) {
                    e = new HistoryEvent(getString(R.string.threat_ignored), describeEvent(data[0], data[2], data[1]),
                            type, i, data[3]);
                }
                
               // Inserting at the front reverses queue order so the most recent entry is shown
               // first.
               historyQueue.add(0, e);
            }
        }

        adapter = new HistoryAdapter(this, 0, historyQueue);
    }

    private String describeEvent(String type, String threatName, String action) {
        String description = null;
        // A deleted file uses the deleted wording and any other deleted type uses removed; ignore
        // uses ignored, and any other action leaves the description null.
        if (action.equals("delete")) {
            if (type.equals("app"))
                description = getString(R.string.removed, threatName);
            else if (type.equals("file"))
                description = getString(R.string.deleted, threatName);
            else
                description = getString(R.string.removed, threatName);
        } else if (action.equals("ignore")) {
            description = getString(R.string.ignored, threatName);
        }
        return description;
    }

    private HistoryEvent.EventType toEventType(String action) {
        // Only delete maps to THREATDELETED; ignore and every unknown action map to THREATIGNORED.
        return action.equals("ignore") ? HistoryEvent.EventType.THREATIGNORED : action
                .equals("delete") ? HistoryEvent.EventType.THREATDELETED : HistoryEvent.EventType.THREATIGNORED;
    }

    public class HistoryAdapter extends ArrayAdapter<HistoryEvent> {
        private final List<HistoryEvent> events;

        public HistoryAdapter(Context context, int textViewResourceId, List<HistoryEvent> objects) {
            // getView below builds rows itself, so the resource id 0 given to the base class is
            // not used for list rows.
            super(context, textViewResourceId, objects);
            this.events = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is, and all three text fields are overwritten below, so
            // no stale text remains from its earlier item.
            if (convertView == null) {
                v = inflater.inflate(R.layout.history_list_item, null);
            }
            HistoryEvent item = events.get(position);

            String strTime = null;

            if (null != item.getDate()) {
                // Gives two-digit month, day and year and a 12-hour time with an AM/PM marker, in
                // US form whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy @ hh:mm a", Locale.US);
                strTime = sdf.format(item.getDate());
            } else {
                // Without a parsed date the stored timestamp string is shown unchanged.
                strTime = item.getTimestamp();
            }

            ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) v.findViewById(R.id.description)).setText(item.getDescription());
            ((TextView) v.findViewById(R.id.timestamp)).setText(strTime);
            return v;
        }
    }
}
