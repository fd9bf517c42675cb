package com.renratro.android.pss.report.applist;

import java.io.Serializable;

/**
 * Both this class and Data are Serializable, so any field added to either must be Serializable
 * too.
 */
public class PackageStat implements Serializable {
	public static class Data implements Serializable {
		public boolean isEnabled;
		public boolean isSystemApp;
		public String  processName;
		public String  className;
		public String  packageName;
		public String  publicSourceDir;
		public String  sourceDir;
		public String  dataDir;
		public String  permission;
		public int     targetSdkVersion;
		public String  name;
		public String  nativeLibraryDir;
		public long    publicSourceDirSize;
		public int     flags;
	}
	
	public String VersionName;
	public long LastUpdateTime;
	public long FirstInstallTime;
	public int VersionCode;
	public Data AndroidApp;
}
