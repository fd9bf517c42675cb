/*
 * Chain step that writes each item of a batch to disk under the persistence key, each in its own
 * file with retry count 0. When the flag is set, the persister is wrapped so the connectivity
 * receiver is enabled after each write, and PersistenceService can replay the items once the
 * network returns.
 */
package com.renratro.android.psscore.persistence;

import android.content.Context;

import com.renratro.psscore.chain.ReportChain;

import java.util.List;

public class PersistToDiskTaskHandler<T> implements ReportChain<T> {

	private String mPersistenceKey;
	private PersisterSettings mPersisterSettings;
	private Context mContext;
	private Boolean mShouldRunTasksWhenConnectivityIsBack;

	public PersistToDiskTaskHandler(Context context, String persistenceKey, PersisterSettings persisterSettings, Boolean shouldRunTasksWhenConnectivityIsBack) {
    mContext = context;
    mPersistenceKey = persistenceKey;
    mPersisterSettings = persisterSettings;
    mShouldRunTasksWhenConnectivityIsBack = shouldRunTasksWhenConnectivityIsBack;
  }

	@Override
	public void handle(List<T> task) {

    for (T item : task) {
      // A new persister is built per item, and its constructor also makes sure the key directory
      // exists.
      IDiskPersister<T> diskPersister = createDiskPersisterWithEnablingConnectivityActionReceiver(mContext, mPersistenceKey, mPersisterSettings);
      diskPersister.persist(item, 0);
    }
  }

  private IDiskPersister<T> createDiskPersisterWithEnablingConnectivityActionReceiver(Context context, String persistenceKey, PersisterSettings persisterSettings) {
    IDiskPersister<T> diskPersister = new DefaultDiskPersister<T>(context, persistenceKey, persisterSettings);
    if (mShouldRunTasksWhenConnectivityIsBack)
      diskPersister = new ConnectivityAwareDiskPersister<T>(diskPersister, context);
    return diskPersister;
  }

}
