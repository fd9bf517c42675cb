/*
 * Reads one process's memory counts, measured in pages, from the first line of /proc/<pid>/statm
 * and adds them to the base fields kept by ProcessSnapshot. Generate builds it from a
 * RunningAppProcessInfo. writeToParcel writes the base part and then four longs, and the private
 * Parcel constructor reads them back in that exact order, so any added field must be placed the
 * same way in both.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.RandomAccessFile;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ProcessMemorySnapshot extends ProcessSnapshot implements Parcelable {
	
	private static final Logger logger = LoggerFactory.getLogger(ProcessMemorySnapshot.class);
	
	// These come from /proc/<pid>/statm
	public long VirtualSetSize;                                    // all code data and shared libraries, plus pages that have been swapped out
	public long ResidentSetSize;                                   // total number of pages the process has in real memory 
	public long SharedPages;                                       // the pages that are shared
	public long DirtyPages;                                        // number of dirty pages
	
	Parcelable.Creator<ProcessMemorySnapshot> creator = new ProcessMemorySnapshotCreator(this);
	/**
	 * Android finds this public static field by name when recreating the object from a Parcel; it
	 * is built with null, while the instance field above is built with this object.
	 */
	public static final Parcelable.Creator<ProcessMemorySnapshot> CREATOR = new ProcessMemorySnapshotCreator(null);
	
	private ProcessMemorySnapshot(ActivityManager.RunningAppProcessInfo process) {
		super(process);
		String fileName = String.format("/proc/%s/statm", process.pid);
		try {
			RandomAccessFile statmFile = new RandomAccessFile(fileName, "r");
			String line = statmFile.readLine();
			// statm holds seven space-separated counts: size, resident, shared, text, lib, data
			// and dt, with index 6 being the last.
			String[] data = line.split(" ");
			statmFile.close();
			
			// Example: a line "2048 512 300 10 0 400 0" gives VirtualSetSize 2048, ResidentSetSize
			// 512, SharedPages 300 and DirtyPages 0.
			VirtualSetSize = Long.valueOf(data[0]);
			ResidentSetSize = Long.valueOf(data[1]);
			SharedPages = Long.valueOf(data[2]);
			DirtyPages = Long.valueOf(data[6]);
		}
		catch(Exception e) {
			// Any failure in opening, reading or parsing is logged with the file name and leaves
			// every count not yet assigned at 0.
			logger.error(String.format("Error reading file, file name: %s", fileName), e);
		}
	}
	
	public static ProcessMemorySnapshot Generate(ActivityManager.RunningAppProcessInfo process) {
		return new ProcessMemorySnapshot(process);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The base part goes first, matching the order in which the Parcel constructor reads.
		super.writeToParcel(parcel);
		parcel.writeLong(VirtualSetSize);
		parcel.writeLong(ResidentSetSize);
		parcel.writeLong(SharedPages);
		parcel.writeLong(DirtyPages);
	}
	
	private ProcessMemorySnapshot(Parcel parcel) {
		super(parcel);
		VirtualSetSize = parcel.readLong();
		ResidentSetSize = parcel.readLong();
		SharedPages = parcel.readLong();
		DirtyPages = parcel.readLong();
	}
}
