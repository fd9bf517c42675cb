/*
 * Holds the identity of one running process plus the time it was captured, and serves as the base
 * that the CPU and memory snapshots extend. The parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.app.ActivityManager;
import android.os.Parcel;

import java.io.Serializable;
import java.util.Calendar;

public class ProcessSnapshot implements Serializable {
	public String ProcessName;

	public int ProcessUid;
	
	public int ProcessImportance;
	
	public String[] ProcessPackagesLoaded = null;
	
	public long SnapshotTime;
	
	protected ProcessSnapshot(ActivityManager.RunningAppProcessInfo process) {
		ProcessName = process.processName;
		ProcessUid = process.uid;
		ProcessImportance = process.importance;
		ProcessPackagesLoaded = process.pkgList;
		// Wall-clock milliseconds since the epoch, taken when the snapshot is built.
		SnapshotTime = Calendar.getInstance().getTimeInMillis();
	}
	
	public ProcessSnapshot(Parcel parcel) {
		ProcessName = parcel.readString();
		ProcessUid = parcel.readInt();
		ProcessImportance = parcel.readInt();
		// Pairs with writeStringArray below.
		ProcessPackagesLoaded = parcel.createStringArray();
		SnapshotTime = parcel.readLong();
	}
	
	public void writeToParcel(Parcel parcel) {
		parcel.writeString(ProcessName);
		parcel.writeInt(ProcessUid);
		parcel.writeInt(ProcessImportance);
		parcel.writeStringArray(ProcessPackagesLoaded);
		parcel.writeLong(SnapshotTime);
	}
}
