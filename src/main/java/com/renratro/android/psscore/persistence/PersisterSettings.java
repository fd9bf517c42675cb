/*
 * Limits for DefaultDiskPersister; the defaults apply no count pruning and no size limit.
 */
package com.renratro.android.psscore.persistence;

public class PersisterSettings {

	public int maxElements = DefaultDiskPersister.PERSIST_ALL;
	public long maxDataSizeInBytes = Long.MAX_VALUE;
	public static PersisterSettings Default;
	static {
		Default = new PersisterSettings();
	}

}
