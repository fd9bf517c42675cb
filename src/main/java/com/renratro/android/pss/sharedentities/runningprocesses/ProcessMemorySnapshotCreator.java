package com.renratro.android.pss.sharedentities.runningprocesses;

/**
 * Rebuilds a ProcessMemorySnapshot from a parcel.
 */
class ProcessMemorySnapshotCreator extends SnapshotCreator<ProcessMemorySnapshot> {

	ProcessMemorySnapshotCreator(ProcessMemorySnapshot owner) {
		super(ProcessMemorySnapshot.class);
	}
}
