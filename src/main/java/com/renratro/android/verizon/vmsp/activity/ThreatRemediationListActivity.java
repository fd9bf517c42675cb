/*
 * Lists every detected threat with a checkbox and lets the user keep or remove the checked ones.
 * onResume reloads the threats from ThreatUtil into unchecked ThreatItem wrappers, hands them to
 * the adapter and attaches the item, select-all, keep and remove listeners. Results arrive as
 * messages on RemediationHandler. A completed action is reported through reportRemediation, which
 * writes a remediation record and queues an XML event via sendRemediationEvent, and then the list
 * is reloaded. When a reload finds no threats, the screen finishes and returns to the main
 * activity, clearing the activities above it.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.MainActionBarActivity;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.android.verizon.vmsp.adapter.ThreatListAdapter;
import com.renratro.android.verizon.vmsp.remediation.ThreatEventWriter;
import com.renratro.android.verizon.vmsp.remediation.ThreatItem;
import com.renratro.android.verizon.vmsp.threat.ThreatUtil;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

/**
 * Activity to display a list of detected threats. Each threat is used to populate a {@link ThreatItem}
 * object.
 */
public class ThreatRemediationListActivity extends NoTabActionBarActivity {

	static final Logger logger = LoggerFactory.getLogger(ThreatRemediationListActivity.class);

	ListView threatListView;
	private Button selectAllButton;
	/**
	 * Created in onCreate while threats is still null; it gets real items only when onResume calls
	 * setItems.
	 */
	ThreatListAdapter adapter = null;
	/**
	 * Replaced by a new list on every loadThreats call; it is null until the first onResume.
	 */
	List<ThreatItem> threats = null;
	private String pendingText = null;
	
	private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);
	
	View.OnClickListener selectAllClickListener = new SelectAllClickListener(this);
	/**
	 * Created with the no-argument constructor during field initialization, so its messages are
	 * handled on the looper of the thread that constructs the activity.
	 */
	RemediationHandler remediationHandler = new RemediationHandler();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_list);
        setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
        adapter = new ThreatListAdapter(this, threats);
	}
	
	@Override 
	public void onResume(){
		super.onResume();
		selectAllButton = findViewById(R.id.select_all_threat);
		threatListView = findViewById(R.id.list_threat_items);

		// Threats are reloaded on every resume with fresh unchecked items, so checkbox state from
		// before a pause is not kept.
		loadThreats();		
		adapter.setItems(threats);
		pendingText = new String();
		
		Button keepButton = findViewById(R.id.keepThreat);
		Button removeButton = findViewById(R.id.removeThreat);
		if(keepButton != null) {
			// Both buttons start disabled on each resume; nothing in this method enables them
			// again.
			keepButton.setEnabled(false);
		}
		if(removeButton != null) {
			removeButton.setEnabled(false);
		}
		threatListView.setAdapter(adapter);
		adapter.setUpdateListener(new AdapterUpdateListener(this));
		threatListView.setOnItemClickListener(itemClickListener);
		selectAllButton.setOnClickListener(selectAllClickListener);
		bindKeepRemoveButtons();
        
	}
	
	/**
	 * Select all the check boxes in the Threat Remediation List.
	 */
	public void checkAll() {
		// Marks every item checked in the adapter, then ticks the checkboxes of the rows currently
		// attached. getChildAt returns only attached row views, so indexes past them return null
		// and are skipped.
		if(null != threatListView) {
			adapter.setAllChecked(true);
			if(threatListView.getCount() > 0){
				
				for(int i = 0; i < threatListView.getCount(); i++) {
					View view = threatListView.getChildAt(i) ;
					if(null != view){
						CheckBox box = view.findViewById(R.id.threat_check);
						box.setChecked(true);
					}
				}
			}
		}
	}

	/**
	 * Replaces the list with one unchecked ThreatItem for each threat index from 0 to count - 1; a
	 * count of 0 gives an empty list.
	 */
	private void loadThreats() {
		threats = new ArrayList<ThreatItem>();
		final int threatCount = ThreatUtil.getThreatCount(this);
		for(int i=0; i<threatCount; i++){
			
			ThreatItem item = new ThreatItem(ThreatUtil.getThreat(this, i), false);
			threats.add(item);
		}
	}
	
	/**
	 * Writes a remediation record and sends an XML event for a completed action on thr; a null
	 * threat does nothing. The object type sets dataType (1 file, 3 SMS/MMS, 2 app), and op sets
	 * actionCode (2 for Trust, 1 for Delete). The event category comes from toEventCategory on the
	 * raw type string, not from dataType, so an unrecognized type still sends an event,
	 * categorized as Message, with null path and threat type.
	 */
	private void reportRemediation(Threat thr, String op) {
		if (null != thr) {
			final String objectName = thr.getInfectedObjName();
			String objectType = thr.getInfectedObjType();
			// data type: 1 = file, 2 = application, 3 = message
			int dataType = 0;
			// action: 1 = removed, 2 = ignored
			int actionCode = 0;
			String eventObjName = null;
			String eventObjType = null;
			if(objectType.equals(ContentType.FILE.getTypeString())) {
				dataType = 1;
				eventObjName = thr.getInfectedObjID();
				eventObjType = thr.getName() + ":" + thr.getInfectedObjType();					
			} else if(objectType.equals(ContentType.SMS.getTypeString()) ||
					objectType.equals(ContentType.MMS.getTypeString())){
				dataType = 3; 
				eventObjName = thr.getInfectedObjID();
				eventObjType = thr.getName() + ":" + thr.getInfectedObjType();					
			} else if(objectType.equals(ContentType.APP.getTypeString())){
				dataType = 2;
				eventObjName = thr.getInfectedObjID();
				eventObjType = thr.getName() + ":" + thr.getInfectedObjType();					
			} else {
				logger.info("invalid threat type");
			}
			if (op.equals(ActionType.Trust.getTypeString())) {
				actionCode = 2;
			} else if(op.equals(ActionType.Delete.getTypeString())) {
				actionCode = 1;
			}
			long timestamp = System.currentTimeMillis();
			RemediationRecord remediation = new RemediationRecord(dataType, actionCode, objectName, timestamp);
			try {
				ThreatEventWriter.write(getApplicationContext(), remediation);
			} catch (AckQueueException e1) {
				// A failed record write is only logged; the event is still sent.
				logger.info(e1.getMessage());
			}
			sendRemediationEvent(actionCode, toEventCategory(objectType), objectName, eventObjName, eventObjType);
		}
	}
	
	/**
	 * Retrieve only the checked threats in the Threat Remediation List and return them to the caller.
	 * 
	 * @return ArrayList<ThreatItem>
	 */
	final ArrayList<ThreatItem> getCheckedThreats(){
		// Needs threats already loaded by onResume. Checked items keep their list order, and when
		// none are checked the result is an empty list.
		ArrayList<ThreatItem> checked = new ArrayList<ThreatItem>();
		final int numThreat = threats.size();
		for(int i=0; i<numThreat; i++) {
			if(threats.get(i).isChecked()) {
				checked.add(threats.get(i));
			}
		}
		return checked;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);

		// Only result code 5 triggers a reload; any other code is just forwarded to the broker.
		if (resultCode == 5) {
			loadThreats();
			if (threats.size() == 0) {
				finish();
				Intent main = new Intent(getApplicationContext(), MainActionBarActivity.class);
				// CLEAR_TOP removes the activities stacked above an existing main activity in the
				// task, so the user lands there rather than on a new copy on top.
				main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
			} else {
				adapter.setItems(threats);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void bindKeepRemoveButtons() {
		final Button keepButton = findViewById(R.id.keepThreat);
		final Button removeButton = findViewById(R.id.removeThreat);
		keepButton.setOnClickListener(new KeepButtonListener(this));
		
		removeButton.setOnClickListener(new RemoveButtonListener2(this));
    }
	class RemediationHandler extends Handler {
		/**
		 * msg.what picks the case. 5 is a finished action, with arg1 1 for delete or 2 for trust
		 * and the threat in obj. 1 and 2 show the keep and remove failure toasts for the threat in
		 * obj. Any other what value is ignored.
		 */
		public void handleMessage(Message msg) {
			Threat thr;
			switch(msg.what) {
			case 5:
				if (msg.arg1 == 1) {
					reportRemediation((Threat)msg.obj, ActionType.Delete.getTypeString());
				} else if (msg.arg1 == 2) {
					reportRemediation((Threat)msg.obj, ActionType.Trust.getTypeString());
				}
				// Reloads after reporting so the list matches what ThreatUtil now returns,
				// whatever arg1 was.
				loadThreats();
				if (threats.size() == 0) {
					finish();
					Intent main = new Intent(getApplicationContext(), MainActionBarActivity.class);
					main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(main);
				} else {
					adapter.setItems(threats);
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				thr = (Threat)msg.obj;
				Toast.makeText(getApplicationContext(), getString(R.string.keep_fail_message) + " " + thr.getInfectedObjName(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				thr = (Threat)msg.obj;			
				if (null != thr) {
					String infectedObjType = thr.getInfectedObjType();
					if (null != infectedObjType) {
						// Remove failures show a toast only for messages and files; app threats or
						// a null type show nothing.
						if(infectedObjType.equals(ContentType.SMS.getTypeString()) ||
								infectedObjType.equals(ContentType.MMS.getTypeString())){
							Toast.makeText(getApplicationContext(), getString(R.string.remove_message_fail_message), Toast.LENGTH_SHORT).show();
						} else if(infectedObjType.equals(ContentType.FILE.getTypeString())){
							Toast.makeText(getApplicationContext(), getString(R.string.remove_threat_fail_message) + thr.getInfectedObjName(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				break;
			}
		}
					
	}
	
	/**
	 * This method is used to convert data type to category field.
	 * 
	 * @param data is a string to be converted 
	 * @return the corresponding category string value  
	 */
	public String toEventCategory(String data){
		// Example: "application" gives Application, "file" gives File, and anything else, null
		// included, gives Message. equals is called on the literal, so a null argument does not
		// throw.
		if("application".equals(data)){
			return "Application";
		} else if("file".equals(data)){
			return "File";
		} else {
			return "Message";
		}
	}
			
	/**
	 * This method integrates DSF scan event into EventQueue.
	 * 
	 * @param action is the action taken to preventive event.
	 * @param category is the preventive event category.
	 * @param objectName is the preventive event object name.
	 * @param path is the preventive event object path.
	 * @param threatType is the type of threat identified.
	 */
	public void sendRemediationEvent(int action, String category,
			String objectName, String path, String threatType){
		// Locks on the activity, so concurrent calls look up the scan id and queue their events
		// one at a time.
		synchronized(this){	
			String scanEventId = ActionTracker.getInstance(getApplicationContext()).get("startScan");
			String actionString = null;
			// Action codes other than 1 or 2 leave actionString null when it is passed to
			// EventFactory.
			if(action == 1){
				actionString = "removed";
			} else if(action == 2){
				actionString = "ignored";
			}
			String xml = EventFactory.create(category, path, objectName, threatType, actionString, scanEventId);
			// A null result from EventFactory queues nothing; a queue IOException is logged with
			// the XML and not rethrown.
			if(null != xml){
				try {
					EventQueue.getInstance(getApplicationContext()).add("remediationPerformed", xml);
				} catch (IOException e) {
					logger.error("Failed to add XML event to queue due to unexpected IOException.  [XML : " + xml + "]", e);
				}
			}
		}

	}
}
