package com.ixsarix.apprating;

/**
 * Class stores all the user feedback params
 * 
 */

public class UserFeedbackConfig {

	// instance refers to number of time the application has been launched

	// minimum number of times app has to be opened for the popup to appear
	private int instance_count;

	// popup will be re issued if user cancels and opens app again
	private boolean keep_remind;

	// popup is shown only after this many days since the first launch
	private int reminder_interval;

	// popup will be shown for this many number of times
	private int reminder_count;

	/**
	 * The field names are the JSON keys Gson binds to. A key missing from the config leaves its
	 * field at 0 or false.
	 */
	public int getInstanceCount() {
		return instance_count;
	}

	public boolean isKeepRemind() {
		return keep_remind;
	}

	/**
	 * RateTheApp reads this value as a number of days since the first launch.
	 */
	public int getReminderInterval() {
		return reminder_interval;
	}

	public int getReminderCount() {
		return reminder_count;
	}

	/**
	 * Prints all config values.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		String ret = "";
		ret += "instance_count = " + instance_count + ", keep_remind = "
				+ keep_remind + ", reminder_interval = " + reminder_interval
				+ ", reminder_count = " + reminder_count;
		return ret;
	}
}
