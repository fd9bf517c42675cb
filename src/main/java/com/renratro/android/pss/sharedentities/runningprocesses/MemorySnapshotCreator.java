package com.renratro.android.pss.sharedentities.runningprocesses;

/**
 * Rebuilds a MemorySnapshot from a parcel.
 */
class MemorySnapshotCreator extends SnapshotCreator<MemorySnapshot> {

	MemorySnapshotCreator(MemorySnapshot owner) {
		super(MemorySnapshot.class);
	}
}
