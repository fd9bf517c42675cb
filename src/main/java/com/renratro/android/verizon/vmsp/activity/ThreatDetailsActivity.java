/*
 * Shows the details of one detected threat, chosen by its list index: name, risk label, icon, a
 * header sentence that fits the kind of infected object, and a fixed list of possible harms.
 * onCreate reads the index from the launching intent, then runs populateViews before
 * setupRemoveButton, so the threat field is already filled when the remove listener is attached.
 * All three header builders use typeStringResource to turn the threat type into a label.
 * reportRemediation turns a finished remove or keep action into a stored remediation record and a
 * queued XML event, stamped with the current scan id.
 */
package com.renratro.android.verizon.vmsp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratro.android.security.event.EventFactory;
import com.renratro.android.security.event.EventQueue;
import com.renratro.android.util.exception.AckQueueException;
import com.renratro.android.util.util.ActionTracker;
import com.renratro.android.util.util.ScreenUtil;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.actionbar.NoTabActionBarActivity;
import com.renratro.android.verizon.vmsp.remediation.ThreatEventWriter;
import com.renratro.android.verizon.vmsp.threat.ThreatUtil;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;

import java.io.IOException;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ThreatDetailsActivity extends NoTabActionBarActivity {
	
	private static final Logger logger = LoggerFactory.getLogger(ThreatDetailsActivity.class);
	/**
	 * List position of the threat to show; it stays -1 when the launching intent carries no index
	 * extra.
	 */
	private int selectedIndex = -1;
	/**
	 * Filled by populateViews only when the index is not past the last threat and the lookup
	 * returns a threat; while it is null, the views keep their layout defaults.
	 */
	Threat threat = null;
	/**
	 * Built during field initialization with this activity, so it is bound to the looper of the
	 * thread that constructs the activity.
	 */
	final Handler handler = new ThreatDetailsHandler(this);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.threat_details);
        setRequestedOrientation(ScreenUtil.getOrientation(this.getApplicationContext()));
		// A missing extra gives -1.
		selectedIndex = getIntent().getIntExtra("com.renratro.android.verizon.vmsp.threat.selected_index", -1);
		populateViews();
		setupRemoveButton();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is sent on to the shared broker singleton; this screen does nothing else
		// with activity results.
		ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);
	}
	
	private void populateViews() {
		int threatCount = ThreatUtil.getThreatCount(ThreatDetailsActivity.this);
    	// Skips an index past the end; for example, index 3 with 3 threats fails the test and
    	// threat stays null.
    	if (selectedIndex <= threatCount - 1) {
    		threat = ThreatUtil.getThreat(ThreatDetailsActivity.this, selectedIndex);
    	}
		if (threat != null) {
			TextView threatName = findViewById(R.id.threat_name);
			threatName.setText(ThreatUtil.getThreatName(threat));
			TextView threatRisk = findViewById(R.id.threat_risk);
			threatRisk.setText(threat.getType().getTypeString());
			ImageView threatImage = findViewById(R.id.threat_icon);
			threatImage.setImageDrawable(ThreatUtil.getThreatIcon(ThreatDetailsActivity.this, threat));
			showHeaderForThreat(threat);
		}
    }
	
	 private void setupRemoveButton() {
		 Button removeButton = findViewById(R.id.removeThreat);
		 removeButton.setOnClickListener(new RemoveButtonListener(ThreatDetailsActivity.this));
	 }
	 
	 private void showHeaderForThreat(Threat threat) {		
		// The infected-object type string chooses the header template: apps, files and SMS/MMS
		// messages each have their own; any other type leaves both the header and the issues list
		// unset.
		if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
			showAppHeader(threat);
		} else if (threat.getInfectedObjType().equals(ContentType.FILE.getTypeString())) {
			showFileHeader(threat);
		} else if (threat.getInfectedObjType().equals(ContentType.MMS.getTypeString()) || 
				threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())) {
			showMessageHeader(threat);
		}
	}
	 
	 private void showAppHeader(Threat threat) {		
		 String str = getString(R.string.threat_details_app_desc);
		 // The suspicious label is the fallback, used when the threat type matches none of the
		 // listed cases.
		 String type = getString(typeStringResource(threat.getType(), R.string.vsm_infection_type_suspicious));
		 str = String.format(str, type);
		 TextView view = findViewById(R.id.threat_header);
		 view.setText(str);
		 showIssuesList();
	 }
	 
	 private void showMessageHeader(Threat threat) {
		 String str =  getString(R.string.threat_details_message_desc);
		 String type =  getString(typeStringResource(threat.getType(), R.string.vsm_infection_type_suspicious));
		 // The message template takes two arguments: the threat name, then the type label.
		 str = String.format(str, threat.getName(), type);
		 TextView view = findViewById(R.id.threat_header);
		 view.setText(str);
		 showIssuesList();
	 }
	 
	 private void showFileHeader(Threat threat) {
		 String str = getString(R.string.threat_details_file_desc);		 
		 String type = getString(typeStringResource(threat.getType(), R.string.vsm_infection_type_suspicious));
		 // The file template takes three arguments: the threat name, the type label and the
		 // infected object name, in that order.
		 str = String.format(str, threat.getName(), type, threat.getInfectedObjName());
		 TextView view = findViewById(R.id.threat_header);
		 view.setText(str);
		 showIssuesList();
	 }
	 
	 /**
	  * Builds the same seven-line harms list for every threat. The lines are joined with <br/> and
	  * parsed as HTML so the separators become line breaks, and only the plain text of the result
	  * is set on the view.
	  */
	 private void showIssuesList() {
		StringBuilder issues = new StringBuilder();
		issues.append(getString(R.string.vsm_str_alert_details_issues_replicate));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_hijack));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_damage));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_monitor));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_take));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_send));
		issues.append("<br/>");
		issues.append(getString(R.string.vsm_str_alert_details_issues_direct));
		Spanned spanned = Html.fromHtml(issues.toString());
		TextView view = findViewById(R.id.threat_details);
		view.setText(spanned.toString());
	 }
	 
	 /**
	  * Maps a threat type to its label string resource. The parameter is overwritten only by a
	  * matching case, so a type with no case returns the caller's default unchanged.
	  */
	 private int typeStringResource (Threat.Type type, int defaultReturn) {
		 switch(type) {
		 case Spam:
			 defaultReturn = R.string.vsm_infection_type_spam;
			 break;			 		 
		 case Malware:
			 defaultReturn = R.string.vsm_infection_type_malware;
			 break;
		 case PUP:
			 defaultReturn = R.string.vsm_infection_type_pup;
			 break;
		 case Exploit:
			 defaultReturn = R.string.vsm_infection_type_exploit;
			 break;
		case Phishing:
			defaultReturn = R.string.vsm_infection_type_phishing;
			break;
		case Suspicious:
			defaultReturn = R.string.vsm_infection_type_suspicious;
			break;
		case Trojan:
			defaultReturn = R.string.vsm_infection_type_trojan;
			break;
		case Virus:
			defaultReturn = R.string.vsm_infection_type_virus;
			break;
		}
		 return defaultReturn;
	 }
	 
	 /**
	  * Records a completed action on a threat in two places: a remediation record written through
	  * ThreatEventWriter, and an XML event queued under the remediationPerformed key. A null
	  * threat does nothing. Example: a file threat with op equal to the Delete type string gives
	  * dataType 1 and actionCode 1, so the record holds (1, 1, object name, now) and the event has
	  * category File, path set to the infected object ID, type "name:objType" and action removed.
	  */
	 void reportRemediation(Threat thr, String op) {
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
					// The record is still written with dataType 0, but no event is built because
					// none of the dataType branches below match.
					logger.info("invalid threat type");
				}
				// Any op other than Trust or Delete keeps actionCode 0, which leaves the event
				// action null.
				if (op.equals(ActionType.Trust.getTypeString())) {
					actionCode = 2;
				} else if(op.equals(ActionType.Delete.getTypeString())) {
					actionCode = 1;
				}
				long timestamp = System.currentTimeMillis();
				// The record stores the infected object name, while the event path uses the
				// infected object ID.
				RemediationRecord remediation = new RemediationRecord(dataType, actionCode, objectName, timestamp);
				try {
					ThreatEventWriter.write(getApplicationContext(), remediation);
				} catch (AckQueueException e1) {
					logger.info(e1.getMessage());
				}
				// Links the event to the scan id stored under the startScan key.
				String scanId = ActionTracker.getInstance(getApplicationContext()).get("startScan");
				String action = null;
				if (actionCode == 1) {
					action = "removed";
				} else if(actionCode == 2) {
					action = "ignored";
				}
				String xml = null;
				if (dataType == 2) {
					xml = EventFactory.create("Application", eventObjName, objectName, eventObjType, action, scanId);
				} else if (dataType == 1) {
					xml = EventFactory.create("File", eventObjName, objectName, eventObjType, action, scanId);
				} else if (dataType == 3 || dataType == 4) {
					xml = EventFactory.create("Message", eventObjName, objectName, eventObjType, action, scanId);
				}
				// An IOException from the queue is logged together with the XML and not rethrown,
				// so the caller sees no failure.
				if (null != xml) {
					try {
						EventQueue.getInstance(getApplicationContext()).add("remediationPerformed", xml);
					} catch (IOException e1) {
						logger.error("Failed to add XML event to queue due to unexpected IOException.  [XML : " + xml + "]", e1);
					}
				}
			}
		}
}
