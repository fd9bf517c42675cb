/*
 * IntentService that replays disk-persisted tasks when the device is online. If an intent finds an
 * active connection, every non-empty subdirectory of the persistence directory is treated as a
 * key. That key's ReportChain is looked up in ReportRegistry, and a DiskPersistedTaskRunner
 * replays the files through it. With the connectivity-aware setting on, the receiver is disabled
 * before replaying and the receiver's wake lock is released at the end.
 */
package com.renratro.android.psscore.persistence;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renratro.psscore.chain.ReportChain;
import com.renratro.psscore.chain.ReportRegistry;
import com.renratro.psscore.utils.ConfigurationManager;

import java.io.File;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class PersistenceService extends IntentService {
  /**
   * Name passed to Context.getDir; every persister key is a subdirectory beneath it.
   */
  public static final String PERSISTENCE_DIR = "persistence";
  public static final String TASK_PROCESSOR_KEY_ANALYTICS = "analytics";
  public static final String TASK_PROCESSOR_KEY_OPTIN = "OptIn";
  public static final String TASK_PROCESSOR_KEY_REGISTRATION = "RegistrationCompleted";
  public static final String TASK_PROCESSOR_KEY_REPORTS = "reports";

  private static final Logger logger = LoggerFactory.getLogger(PersistenceService.class);

  public PersistenceService() {
    super(PersistenceService.class.getName());
  }

  /**
   * Recursively deletes the whole persistence directory, itself included; Context.getDir recreates
   * it on its next call.
   */
  public static void clearAllPersistedTasks(Context context) {
    File file = context.getDir(PERSISTENCE_DIR, Context.MODE_PRIVATE);
    if (file.exists())
      deleteFileOrDirectory(file);
  }

  private static void deleteFileOrDirectory(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        deleteFileOrDirectory(child);

    if (!fileOrDirectory.delete()) {
      logger.warn("Failed to delete persistence directory: " + fileOrDirectory.getAbsolutePath());
    }
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent workIntent) {
    // The intent built by ConnectivityActionReceiver carries no extras, so for it this is true,
    // and the active network check below decides.
    boolean hasConnectivity = !workIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    // Defaults to true when unset. PersistenceTaskHandlerFactory reads the same key and default to
    // decide whether writes re-enable the receiver.
    boolean shouldRunWhenConnectivityComesBack = ConfigurationManager.getInstance().get("ShouldRunPersistedTasksWhenInternetConnectivityIsBackOn", Boolean.class, true);

    if (hasConnectivity) {
      ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

      if (networkInfo != null && networkInfo.isConnected()) {
        runPersistors(this, shouldRunWhenConnectivityComesBack);
      }
    }

    // Releases the wake lock that startWakefulService took in ConnectivityActionReceiver, but only
    // when the setting is on.
    if (shouldRunWhenConnectivityComesBack)
      ConnectivityActionReceiver.completeWakefulIntent(workIntent);
  }

  private void disableConnectivityActionReceiver() {
    try {
      ComponentName receiver = new ComponentName(this, ConnectivityActionReceiver.class);
      PackageManager pm = this.getPackageManager();
      pm.setComponentEnabledSetting(receiver,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
          PackageManager.DONT_KILL_APP);
    } catch (Exception ex) {
      logger.error("failed disabling connectivity action receiver", ex);
    }

  }

  private void runPersistors(Context context, boolean connectivityAware) {
    synchronized (this) {
      synchronized (this) {
        // With the receiver disabled first, it comes back on only through
        // ConnectivityAwareDiskPersister, when a replayed task fails on connectivity and is stored
        // again.
        if (connectivityAware)
          disableConnectivityActionReceiver();

        for (File file : getDir(PERSISTENCE_DIR, MODE_PRIVATE).listFiles()) {
          // Empty key directories are skipped, so no handler is looked up for them.
          if (file.isDirectory() && file.listFiles().length > 0)
            runPersister(file.getName(), context, connectivityAware);
        }
      }
    }
  }

  private void runPersister(String key, Context context, Boolean connectivityAware) {
    try {
      // Keys without a registered handler are skipped, and their files stay on disk.
      ReportChain<Object> taskProcessor = (ReportChain<Object>) ReportRegistry.getHandler(key);
      if (taskProcessor != null) {
        PersisterSettings persisterSettings = PersisterSettingsRepository.get(key);

        // Stores retries in the same key directory the runner reads, using the key's own settings.
        IDiskPersister<Object> diskPersister = new DefaultDiskPersister<Object>(context, key, persisterSettings);
        if (connectivityAware)

          diskPersister = new ConnectivityAwareDiskPersister<Object>(diskPersister, this);
        IPersistedTaskRunner<Object> persistedTaskRunner = new DiskPersistedTaskRunner<Object>(context, taskProcessor, key, diskPersister);
        persistedTaskRunner.runTasks();
      }
    } catch (Exception ex) {
      logger.error(String.format("failed running disk persister, task processor %s", key), ex);
    }
  }

}
