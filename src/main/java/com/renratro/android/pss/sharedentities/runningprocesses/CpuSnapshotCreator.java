package com.renratro.android.pss.sharedentities.runningprocesses;

/**
 * Rebuilds a CpuSnapshot from a parcel.
 */
class CpuSnapshotCreator extends SnapshotCreator<CpuSnapshot> {

	CpuSnapshotCreator(CpuSnapshot owner) {
		super(CpuSnapshot.class);
	}
}
