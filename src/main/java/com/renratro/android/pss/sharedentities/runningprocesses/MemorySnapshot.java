/*
 * Captures memory counts for a list of running app processes, one ProcessMemorySnapshot per entry
 * in input order, and carries them across a Parcel. Generate is the only public way to build one,
 * since both constructors are private. Unlike the CPU snapshot, the list is flattened to a
 * Parcelable array when written and rebuilt element by element when read.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MemorySnapshot implements Parcelable, Serializable{
	public ArrayList<ProcessMemorySnapshot> Processes;
	
	Parcelable.Creator<MemorySnapshot> creator = new MemorySnapshotCreator(this);

	private MemorySnapshot(Parcel parcel) {
		Processes = new ArrayList<ProcessMemorySnapshot>();
		// readParcelableArray returns Parcelable[], so each element is cast back; the class loader
		// lets the elements be recreated as ProcessMemorySnapshot.
		Parcelable[] items = parcel.readParcelableArray(ProcessMemorySnapshot.class.getClassLoader());
		for(Parcelable item : items) {
			Processes.add((ProcessMemorySnapshot) item);
		}
	}
	
	private MemorySnapshot(List<ActivityManager.RunningAppProcessInfo> processes) {
		Processes = new ArrayList<ProcessMemorySnapshot>();
		for(ActivityManager.RunningAppProcessInfo process : processes) {
			ProcessMemorySnapshot snapshot = ProcessMemorySnapshot.Generate(process); 
			this.Processes.add(snapshot);
		}
	}
	
	public static MemorySnapshot Generate(List<ActivityManager.RunningAppProcessInfo> processes) {
		return new MemorySnapshot(processes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The array is sized to the list, so toArray fills it in place; the incoming flags are not
		// passed on and 0 is used instead.
		parcel.writeParcelableArray(Processes.toArray(new Parcelable[Processes.size()]), 0);
	}
}
