/*
 * Drains the persisted task files from one subdirectory of the private persistence directory and
 * hands them all to the report chain in a single batch. Each file is read back by reversing the
 * persister's stream chain and is deleted before processing. A task therefore survives a failed
 * batch only if it is written again through the disk persister. On connectivity failures, tasks
 * below the retry limit are re-persisted with their count raised by one; on any other failure the
 * batch is dropped.
 */
package com.renratro.android.psscore.persistence;

import android.content.Context;

import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;
import com.renratro.android.util.util.CursorUtil;
import com.renratro.android.util.util.UtcTimesToken;
import com.renratro.psscore.chain.ReportChain;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class DiskPersistedTaskRunner<T> implements IPersistedTaskRunner<T> {
  private static final Logger logger = LoggerFactory.getLogger(DiskPersistedTaskRunner.class);
  private ReportChain<T> mTaskProcessor;
  /**
   * Tasks whose file name already carries this count are not re-persisted after a connectivity
   * failure.
   */
  private int mMaxRetryCountForTask = 5;
  private final Context mContext;
  private File mDir;

  private IDiskPersister<T> mDiskPersister;

  public DiskPersistedTaskRunner(Context context, ReportChain<T> taskProcessor, String chainResolverKey, IDiskPersister<T> diskPersister) {
    mContext = context;
    try {
      File dir = mContext.getDir(PersistenceService.PERSISTENCE_DIR, Context.MODE_PRIVATE);
      mDir = new File(dir, chainResolverKey);
      mDir.mkdir();
      mTaskProcessor = taskProcessor;
      mDiskPersister = diskPersister;
    } catch (Exception ex) {
      logger.error(String.format("failed initializing disk persister: task processor: %s", taskProcessor.getClass().getName()), ex);
    }
  }

  @Override
  public void runTasks() {
    ArrayList<T> tasks = new ArrayList<T>();
    ArrayList<ItemMetadata> metadataList = new ArrayList<ItemMetadata>();
    for (File file : mDir.listFiles()) {
      InputStream fin = null;
      ObjectInputStream oin = null;
      T payload = null;
      try {
        fin = new FileInputStream(file);
        fin = UtcTimesToken.wrapInputStream(fin);
        fin = new GZIPInputStream(fin);
        oin = new ObjectInputStream(fin);
        payload = (T) oin.readObject();
        fin = oin;
        fin.close();
        // A payload joins the batch only when its file could be deleted. A file that stays on disk
        // is not handled now and is read again on a later run.
        if (file.delete()) {
          tasks.add(payload);
          metadataList.add(new ItemMetadata(payload, file.getName()));
        }

      } catch (NotSerializableException ex) {
        file.delete();
        logger.error("failed to deserialize task, type is not serializable, path:" + mDir.getName(), ex);
      } catch (Exception e) {
        // Unreadable files are logged and removed.
        logger.error("failed to read persisted task, removing file: " + file.getName() + ", path:" + mDir.getName(), e);
        file.delete();
      } finally {
        CursorUtil.closeQuietly(fin);
      }
    }

    try {
      // handle receives the whole batch, even an empty list when no files were read.
      mTaskProcessor.handle(tasks);
    } catch (Exception e) {

      // The files are already deleted, so returning here drops every task in the batch.
      if (e instanceof RestException) {
        return;
      }

      if (e instanceof ConnectException || e instanceof UnknownHostException || e instanceof RequestFailedException || e instanceof SocketTimeoutException) {
        int failedTasksCount = 0;
        for (ItemMetadata itemMetadata : metadataList) {

          // File names end with "_<retryCount>"
          String[] nameParts = itemMetadata.FileName.split("_");
          // For Report_<uuid>_3 the last part is 3. UUIDs use hyphens, not underscores, so only
          // the retry count follows the last underscore.
          int currentRetryCount = Integer.parseInt(nameParts[nameParts.length - 1]);

          // With the limit of 5, a task read with count 3 is written again with 4, while one read
          // with 5 is counted as failed and dropped.
          if (currentRetryCount < mMaxRetryCountForTask) {
            mDiskPersister.persist(itemMetadata.Item, currentRetryCount + 1);

          } else {
            failedTasksCount++;
          }
        }

        if (failedTasksCount > 0) {
          logger.error(String.format("Failed to process persisted tasks," + "FailedTasksCount: %s, Path: %s", failedTasksCount, mDir.getName()));
        }
      } else {
        // Any other exception drops the batch, since its files were deleted while reading.
        logger.error("unable to handle non connectivity exception, not handing and removing task", e);
      }
    }
  }

  /**
   * Keeps each payload together with the name of its deleted file, because that name is the only
   * place the retry count is stored.
   */
  private class ItemMetadata {
    public T Item;
    public String FileName;

    public ItemMetadata(T item, String fileName) {
      Item = item;
      FileName = fileName;
    }
  }
}
