/*
 * Replays stored tasks; DiskPersistedTaskRunner reads, deletes and resubmits them.
 */
package com.renratro.android.psscore.persistence;

public interface IPersistedTaskRunner<T> {
	void runTasks();
}
