package com.renratro.android.pss.sharedentities.azureshared;

import java.util.Date;

public class LogEntryRaw extends ClientStats {
	/**
	 * Changing this value stops previously serialized entries from deserializing.
	 */
	private static final long serialVersionUID = -3412820913643726246L;

	@Override
	public String getKey() {
		// Returns null, so no per-instance key is supplied.
		return null;
	}
	
	@Override
	public String getListenerUrlPath() {
		// Log entries use their own listener path, distinct from the other entities here.
		return "sync/logs";
	}

	// Severity
	public String Severity;
	// The time of the log
	public Date LogTime;
	// Message
	public String Message;
	// What software component generated this
	public String Category;
	// What class were we in when this was called
	public String Class;
	// What method were we in when this was called
	public String Method;
	// The body data contained in this entry
	public String DynamicData;
	// Number of times this log has been seen
	public int Count;
}
