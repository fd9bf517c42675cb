/*
 * Captures CPU times for a list of running app processes by building one ProcessCpuSnapshot per
 * entry through Generate, and carries that list across a Parcel. writeToParcel writes the list
 * with writeList and the private Parcel constructor reads it back with readList into a new
 * ArrayList, so both sides must keep the same list form.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CpuSnapshot implements Parcelable, Serializable {
	public List<ProcessCpuSnapshot> Processes;
	
	Parcelable.Creator<CpuSnapshot> creator = new CpuSnapshotCreator(this);
	
	private CpuSnapshot(Parcel parcel) {
		Processes = new ArrayList<ProcessCpuSnapshot>();
		// The ProcessCpuSnapshot class loader is passed so readList can recreate the element
		// objects that writeToParcel wrote.
		parcel.readList(Processes, ProcessCpuSnapshot.class.getClassLoader());
	}
	
	private CpuSnapshot(List<ActivityManager.RunningAppProcessInfo> processes) {
		Processes = new ArrayList<ProcessCpuSnapshot>();
		// Entries keep the order of the input list, and an empty list gives an empty snapshot.
		for(ActivityManager.RunningAppProcessInfo process : processes) {
			ProcessCpuSnapshot snapshot = ProcessCpuSnapshot.Generate(process);
			this.Processes.add(snapshot);
		}
	}
	
	public static CpuSnapshot Generate(List<ActivityManager.RunningAppProcessInfo> processes) {
		return new CpuSnapshot(processes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(Processes);
	}
}
