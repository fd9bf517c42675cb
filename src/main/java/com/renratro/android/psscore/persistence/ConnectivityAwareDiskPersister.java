/*
 * Decorator that delegates each persist call to the wrapped IDiskPersister and then enables
 * ConnectivityActionReceiver, so a later connectivity broadcast starts PersistenceService to
 * replay what was stored. PersistenceService disables the receiver again before it replays.
 */
package com.renratro.android.psscore.persistence;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class ConnectivityAwareDiskPersister<T> implements IDiskPersister<T> {
  private final Logger logger = LoggerFactory.getLogger(ConnectivityAwareDiskPersister.class);

  private final IDiskPersister<T> mPersister;
  private final Context context;

  public ConnectivityAwareDiskPersister(IDiskPersister<T> persister, Context context) {
    this.mPersister = persister;
    this.context = context;
  }

  @Override
  public void persist(T payload, int retryCount) {
    mPersister.persist(payload, retryCount);
    // Runs only after the delegate returns normally; a failure to enable is only logged and does
    // not undo the stored task.
    try {
      ComponentName receiver = new ComponentName(context, ConnectivityActionReceiver.class);
      PackageManager pm = context.getPackageManager();
      // DONT_KILL_APP keeps the running process alive when the component state changes.
      pm.setComponentEnabledSetting(receiver,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
          PackageManager.DONT_KILL_APP);
    } catch (Exception ex) {
      logger.error("failed enabling connectivity action receiver", ex);
    }

  }
}
