/*
 * Stores each payload as its own gzip-compressed, Java-serialized file in a per-persister
 * subdirectory of the app's private persistence directory. Each file name carries the payload's
 * simple class name, a random UUID and the retry count, and the task runner later parses that
 * count back. After each write, an oversized file is discarded. Otherwise the oldest files with
 * the same class name are trimmed so that at most maxElements remain.
 */
package com.renratro.android.psscore.persistence;

import android.content.Context;

import com.renratro.android.util.util.CursorUtil;
import com.renratro.android.util.util.UtcTimesToken;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class DefaultDiskPersister<T> implements IDiskPersister<T> {

  /**
   * Passing this as maxElements disables trimming. Zero and other negative values also skip it.
   */
  public static final int PERSIST_ALL = -1;
  private static final Logger logger = LoggerFactory.getLogger(DiskPersistedTaskRunner.class);
  private File mDir;

  private PersisterSettings mPersisterSettings;
  private final Context mContext;

  public DefaultDiskPersister(Context context, String persisterName, PersisterSettings persisterSettings) {
    mContext = context;
    mPersisterSettings = persisterSettings;
    try {
      // The result of mkdir is ignored, so an existing directory is reused. Any failure here is
      // logged and not rethrown.
      File dir = mContext.getDir(PersistenceService.PERSISTENCE_DIR, Context.MODE_PRIVATE);
      mDir = new File(dir, persisterName);

      mDir.mkdir();
    } catch (Exception ex) {
      logger.error(String.format("failed initializing disk persister: task processor: %s", persisterName), ex);
    }
  }

  @Override
  public void persist(T payload, int retryCount) {

    if (payload != null) {
      // For a payload whose class is named Report, on its first attempt the name is
      // Report_<uuid>_0. The UUID keeps equal payloads from overwriting each other.
      File file = persistToFile(getPayloadClassName(payload) + "_" + UUID.randomUUID().toString() + "_" + retryCount, payload);

      // persistToFile deletes the file when writing fails, so exists() is then false and only
      // trimming runs.
      if (file.exists() && file.length() > mPersisterSettings.maxDataSizeInBytes) {
        file.delete();
      } else {
        // Trims after writing, counting the new file. With maxElements 10 and 11 matching files, one
        // oldest file is removed.
        deleteOldTasksIfNeeded(payload, mPersisterSettings.maxElements);
      }
    }
  }

  private File persistToFile(String fileName, T payload) {
    File file = new File(mDir, fileName);
    OutputStream fout = null;
    ObjectOutputStream oos = null;
    try {
      fout = new FileOutputStream(file);
      // Written data passes through the object stream, then gzip, then the UtcTimesToken wrapper
      // before reaching disk. The reader must unwrap these in reverse order.
      fout = UtcTimesToken.wrapOutputStream(fout);
      fout = new GZIPOutputStream(fout);
      oos = new ObjectOutputStream(fout);
      oos.writeObject(payload);
      // Closing the object stream flushes its buffered data down the chain
      fout = oos;
    } catch (NotSerializableException ex) {
      file.delete();
      logger.error(String.format("Failed to persist task, type is not serializable, path: %s, type: %s", mDir.getName(), payload.getClass().getName()), ex);
    } catch (Exception ex) {
      file.delete();
      logger.error(String.format("Failed to persist task, path: %s", mDir.getName()), ex);
    } finally {
      // fout points at oos only after a successful write, so closing it finishes the gzip stream.
      // On failure, the partly built chain is closed from wherever fout last pointed.
      CursorUtil.closeQuietly(fout);
    }
    return file;
  }

  /**
   * Uses the first element's class for a non-empty list, so a list of Report objects is filed as
   * Report. An empty list falls back to the list's own class name, such as ArrayList.
   */
  final String getPayloadClassName(T payload) {
    if (payload instanceof List<?>) {
      @SuppressWarnings("unchecked")
      List<T> listPayload = (List<T>) payload;

      if (listPayload.isEmpty()) {
        return payload.getClass().getSimpleName();
      }
      return listPayload.get(0).getClass().getSimpleName();
    } else {
      return payload.getClass().getSimpleName();
    }
  }

  private void deleteOldTasksIfNeeded(final T payload, int maxElements) {

    if (maxElements != PERSIST_ALL && maxElements > 0) {
      try {

        File[] files = mDir.listFiles(new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            // Matching is a case-insensitive substring test, so files of another class whose name
            // contains this one are counted too.
            return pathname.getName().toLowerCase(Locale.ENGLISH).contains(getPayloadClassName(payload).toLowerCase(Locale.ENGLISH));
          }
        });

        // The file just written is already among the listed files.
        int delta = files.length - maxElements;

        if (delta > 0) {
          // There are too many tasks, sort them and remove
          // the oldest ones
          Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File arg0, File arg1) {
              // Oldest first. Files with equal timestamps compare as equal.
              long time0 = arg0.lastModified();
              long time1 = arg1.lastModified();
              return time0 < time1 ? -1 : (time0 == time1 ? 0 : 1);
            }
          });

          int index = 0;

          for (File file : files) {
            file.delete();
            // With 12 matching files and maxElements 10, delta is 2. The two oldest files are
            // deleted, then index reaches 2 and the loop stops.
            if (++index >= delta) {
              break;
            }
          }
        }
      } catch (Exception ex) {
        // Trimming failures are only logged, and the newly written file stays.
        logger.error("Error deleting old tasks", ex);
      }
    }
  }
}
