/*
 * Base for commands that report scan status as values under the short Keys. reportStats reads the
 * threat count, the stored last scan and last update times and the next scheduled scan, brings
 * each to seconds, shifts it by the default time zone's current offset and passes it to addValue.
 * Missing times fall back to the current time.
 */
package com.zenrivio.vsm.mss.commands;

import android.content.Context;

import com.zenrivio.vsm.config.ConfigStore;
import com.zenrivio.vsm.sdk.SdkManager;
import com.zenrivio.vsm.sdk.ThreatManager;
import com.zenrivio.vsmandroid.ScanTimeHelper;

import java.util.TimeZone;

public abstract class VsmBaseCommandEx extends VsmBaseCommand{
	ConfigStore config = null;
	Context appContext = null;
	String label = null;
	
	public VsmBaseCommandEx(Context context, String aProtocolCmdName) {
		super(context, aProtocolCmdName);
		appContext = context.getApplicationContext();
		config = ConfigStore.getInstance(context);
	}
	//ost,re, ls,lu, ns
	public enum Keys { ost, re, ls, lu,ns, };
	
	protected void reportStats(Context context) {
		ThreatManager threatMgr = (ThreatManager) SdkManager.getInstance(context).getSdk("sdk:ThreatMgr");
        
		// Status is 3 unless ThreatManager reports at least one threat; then it is 0 and an extra
		// value 204 is added under re.
		int os = 3;
        if (threatMgr != null && threatMgr.getThreatCount() > 0) {
            os = 0; // threats found
        }
        
        long time = System.currentTimeMillis(); // msec
        TimeZone tz = TimeZone.getDefault();
        long millisFromGMT  = tz.getOffset(time); // msec
        // The offset includes daylight saving at this moment; e.g. UTC+2 gives 7,200,000 ms, so
        // 7200 is added to each reported time.
        long secondsFromGMT = millisFromGMT / 1000;
        long secondsNow = time /1000;

        // Both stored times default to the current time in seconds when the setting is absent.
        long lastScanTime = this.config.getLong("SETTINGS", "reportLastScan", secondsNow);
    	long lastUpdateTime =  this.config.getLong("SETTINGS", "reportLastUpdate", secondsNow);
    	// A stored value equal to this exact constant is handled like an unset one and replaced by
    	// the current time.
    	if (Long.toString(lastUpdateTime).equals("1318818380000")) {
    		lastUpdateTime = secondsNow;
    	} 
        
        // The next scan time is divided from milliseconds to seconds; a result of 0 or this
        // specific constant is replaced by the current time.
        long nextScanTime = ScanTimeHelper.getInstance(context).getNextScanTime()/1000;
        if (Long.toString(nextScanTime).equals("1295378940826")
        		|| Long.toString(nextScanTime).equals("0")) {
        	nextScanTime = secondsNow;
        }
        
        addValue(Keys.ost, os);
        if (0 == os) {
        	addValue(Keys.re, 204);
        }
    	
        addValue(Keys.ls, lastScanTime  + secondsFromGMT);
        
        addValue(Keys.lu, lastUpdateTime + secondsFromGMT);
        addValue(Keys.ns, nextScanTime   + secondsFromGMT);
	}
}
