package com.renratro.android.pss.sharedentities.runningprocesses;

/**
 * Rebuilds a ProcessCpuSnapshot from a parcel.
 */
class ProcessCpuSnapshotCreator extends SnapshotCreator<ProcessCpuSnapshot> {

	ProcessCpuSnapshotCreator(ProcessCpuSnapshot owner) {
		super(ProcessCpuSnapshot.class);
	}
}
