package com.renratro.android.pss.report.appstart;

import com.renratro.android.pss.report.AndroidTextualReport;

/**
 * Only the listener path and key are set here; the content comes from AndroidTextualReport.
 */
public class AppStartReport extends AndroidTextualReport {
	private static final long serialVersionUID = -8871821858839601547L;

	@Override
	public String getListenerUrlPath() {
		return "android-appstart";
	}
	
	@Override
	public String getKey() {
		return "appstart";
	}

}
