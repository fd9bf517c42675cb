/*
 * Packs two CPU snapshots and one memory snapshot into a shared entity sent under the
 * android-runningprocesses listener path, and converts it to and from an Android Bundle. toBundle
 * and the Bundle constructor must use the same two keys.
 */
package com.renratro.android.pss.sharedentities.runningprocesses;

import android.os.Bundle;

import com.renratro.psscore.datacollection.SharedEntity;

import java.util.ArrayList;
import java.util.List;

public class RunningProcessesReport extends SharedEntity {

	private static final long serialVersionUID = -5898752717715645087L;
	
	@Override
	public String getKey() {
		return null;
	}

	@Override
	public String getListenerUrlPath() {
		return "android-runningprocesses";
	}
	
	public List<CpuSnapshot> CpuSnapshots;
	
	public MemorySnapshot MemorySnapshot;
	
	/**
	 * Index 0 holds cpuSnapshot1 and index 1 holds cpuSnapshot2, with nulls stored as given.
	 */
	public RunningProcessesReport(CpuSnapshot cpuSnapshot1, CpuSnapshot cpuSnapshot2, MemorySnapshot memorySnapshot) {
		CpuSnapshots = new ArrayList<CpuSnapshot>(); 
		CpuSnapshots.add(cpuSnapshot1);
		CpuSnapshots.add(cpuSnapshot2);
		MemorySnapshot = memorySnapshot;
	}
	
	public RunningProcessesReport(Bundle data) {
		CpuSnapshots = data.getParcelableArrayList("CpuSnapshots");
		MemorySnapshot = data.getParcelable("MemorySnapshot");
	}
	
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
        // The cast holds for lists built by either constructor, since each one yields an
        // ArrayList.
        bundle.putParcelableArrayList("CpuSnapshots", (ArrayList<CpuSnapshot>) CpuSnapshots);
        bundle.putParcelable("MemorySnapshot", MemorySnapshot);
        
        return bundle;
	}
}
