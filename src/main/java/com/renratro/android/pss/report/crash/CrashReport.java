/*
 * Parsed crash record shared under the key crashes and sent to android-parsed-crash. Process,
 * device, app version, signature, description and time are plain strings, alongside a list of
 * recurrence strings and a list of dynamic-data and call-stack pairs.
 */
package com.renratro.android.pss.report.crash;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.List;

public class CrashReport extends SharedEntity {
	private static final long serialVersionUID = -9053652199820273698L;
	public String Pid;
	public String Process;
	public String Signature;
	public String Description;	
	public String OsVer;
	public String Make;
	public String Model;
	public String AppVersion;
	public String AppName;	
	public String Time;	
	public List<String> Recurrences;
	public List<DynamicDataAndCallStack> CallStacks;
	@Override
	public String getListenerUrlPath() {		
		return "android-parsed-crash";
	}
	
	@Override
	public String getKey() {				
		return "crashes";
	}
}
