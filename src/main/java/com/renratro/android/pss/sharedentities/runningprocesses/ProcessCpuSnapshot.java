/*
 * Reads one process's user and system CPU time from the first line of /proc/<pid>/stat and
 * converts their total to seconds, on top of the base fields kept by ProcessSnapshot. Generate
 * builds it from a RunningAppProcessInfo. The Parcel constructor and writeToParcel move the three
 * values in the same order after the base part. CREATOR is the static field Android looks up by
 * name to unparcel it.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.RandomAccessFile;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ProcessCpuSnapshot extends ProcessSnapshot implements Parcelable {
	
	private static final Logger logger = LoggerFactory.getLogger(ProcessCpuSnapshot.class);
	
	// Process CPU times (ignoring soft/hard interrupts)
	public long UTime; // in unit of jiffies
	public long STime; // in unit of jiffies
	/**
	 * Sum of UTime and STime divided by clockTicksPerSecond; for example 250 + 150 jiffies gives
	 * 400 / 100 = 4.0 seconds.
	 */
	public double NetTimeSec;
	
	private final double clockTicksPerSecond = 100; // clock ticks per second is defined by the sysconf setting for user HZ 
	
	Parcelable.Creator<ProcessCpuSnapshot> creator = new ProcessCpuSnapshotCreator(this);
	
	public static final Parcelable.Creator<ProcessCpuSnapshot> CREATOR = new ProcessCpuSnapshotCreator(null);
	
	private ProcessCpuSnapshot(ActivityManager.RunningAppProcessInfo process) {
		super(process);
		
		String fileName = null; 
		try {
			fileName = String.format("/proc/%s/stat", process.pid);
			RandomAccessFile file = new RandomAccessFile(fileName, "r");
			String line = file.readLine();
			// Only the first line is needed, so the file is closed before parsing.
			file.close();
			
			String[] data = line.split(" ");
			// Fields are split on single spaces; indexes 13 and 14 are the 14th and 15th stat
			// fields, utime and stime in clock ticks, as laid out in the proc(5) format.
			UTime = Long.parseLong(data[13]);
			STime = Long.parseLong(data[14]);
			NetTimeSec = (double)(UTime + STime) / clockTicksPerSecond;
		} catch (IOException e) {
			// On an I/O error the failure is logged with the process name and the three CPU fields
			// keep their default 0.
			logger.error(String.format("error reading stats file, process: %s", process.processName), e);
		}
	}
	
	private ProcessCpuSnapshot(Parcel parcel) {
		// The base part is read first because writeToParcel writes it first; the three values must
		// then be read in the written order.
		super(parcel);
		UTime = parcel.readLong();
		STime = parcel.readLong();
		NetTimeSec = parcel.readDouble();
	}
	
	public static ProcessCpuSnapshot Generate(ActivityManager.RunningAppProcessInfo process) {
		return new ProcessCpuSnapshot(process);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel);
		parcel.writeLong(UTime);
		parcel.writeLong(STime);
		parcel.writeDouble(NetTimeSec);
	}
}
