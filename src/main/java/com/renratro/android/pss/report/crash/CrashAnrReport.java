/*
 * Textual report for application-not-responding crashes, sent to the android-anr listener path;
 * getKey returns null, so it has no key.
 */
package com.renratro.android.pss.report.crash;

import com.renratro.android.pss.report.AndroidTextualReport;

public class CrashAnrReport extends AndroidTextualReport {

	private static final long serialVersionUID = -1556135899520695120L;

	@Override
	public String getListenerUrlPath() {		
		return "android-anr";
	}

	@Override
	public String getKey() {
		return null;
	}

}
