/*
 * Groups static helpers for copying files, building directory chains, writing assets, raw
 * resources or streams to disk, and extracting zip archives, along with a thin per-path wrapper
 * over File. Extraction passes every entry name through lastSeparatorIndex, to find the parent
 * directory to create, and resolveEntry, which throws for names whose canonical path falls outside
 * the target directory. Instance methods forward to the wrapped File. The exception is isWritable,
 * which first checks once per process, under sLock, whether the root of a secondary external media
 * volume accepts new files. Most helpers swallow I/O errors instead of reporting them.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class FileUtils {
    /**
     * Static cache shared by all instances and filled by the first isWritable call: whether a
     * probe file could be created under the secondary media root, and that root, which is empty
     * when none was found.
     */
    private static boolean sExternalWritable = true;
    private static String sExternalPath = "";

    /**
     * Set after the first probe so that later isWritable calls from any instance reuse the cached
     * values; sLock keeps two first calls from probing at the same time.
     */
    private static boolean sWritableChecked = false;
    private static Object sLock = new Object();

    /**
     * The wrapped path; every instance method below forwards to it.
     */
    private File mFile;

    public FileUtils(String path) {
        mFile = new File(path);
    }

    /**
     * Create directory if the path doesn't exist
     *
     * @param dirPath The path to create
     */
    private static void mkdirIfMissing(String dirPath) {
        // Makes only the last path segment (mkdir, not mkdirs), so createDir must call it for each
        // prefix in order; a SecurityException leaves the directory missing with no signal to the
        // caller.
        final File file = new File(dirPath);
        if (!file.exists()) {
            try {
                file.mkdir();
            } catch (SecurityException e) {
                /* ignored */
            }
        }
    }

    /**
     * Finds the root of a media directory that lies outside primary external storage by cutting
     * the app's /Android/media/<package> suffix off its path, so
     * /storage/X/Android/media/<package> yields /storage/X. It returns the first match, or an
     * empty string below API 21, when the array is null or empty, or when no entry matches.
     */
    private String getExternalMediaRoot(Context context) {
        String mediaRoot = "";
        if (Build.VERSION.SDK_INT >= 21) {
            File[] dirs = context.getExternalMediaDirs();
            if (dirs != null && dirs.length > 0) {
                for (File dir : dirs) {
                    if (dir != null && !TextUtils.isEmpty(dir.getPath())) {
                        if (!dir.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                            if (dir.getPath().endsWith("/Android/media/" + context.getPackageName())) {
                                int idx = dir.getPath().indexOf("/Android/media/" + context.getPackageName());
                                mediaRoot = dir.getPath().substring(0, idx);
                                break;
                            }
                        }
                    }
                }
            }
        }

        return mediaRoot;
    }

    /**
     * Tests write access by creating a file named test plus the current millis inside path,
     * checking that it exists, then deleting it; an empty path or a failed creation yields false.
     */
    private boolean canWriteDirectory(String path) {
        boolean result = false;
        File tmp;

        if (!TextUtils.isEmpty(path)) {
            tmp = new File(path + "/test" + System.currentTimeMillis());
            try {
                tmp.createNewFile();
            } catch (IOException e) {

            }

            result = tmp.exists();
            if(result) {
                tmp.delete();
            }
        }

        return result;
    }

    // Copies the file at path to destPath, replacing destPath if it exists
    public static void copyFile(String path, String destPath) {
        OutputStream xfos = null;
        InputStream xfis = null;
        try {
            File path1 = new File(path);
            // A missing source returns before the destination is touched.
            if (!path1.exists()) {
                return;
            }
            xfis = new FileInputStream(path);
            path1 = new File(destPath);
            // The old destination is deleted before the new stream opens; if a later step throws,
            // the exception is swallowed and the destination is left missing or partly written.
            if (path1.exists()) {
                path1.delete();
            }
            xfos = new FileOutputStream(destPath);
            // Copies in 128-byte chunks until read returns -1 at end of file.
            byte[] buf = new byte[128];
            int num = 0;
            while ((num = xfis.read(buf)) != -1) {
                xfos.write(buf, 0, num);
            }
        } catch (Exception e) {

        } finally {
            try {
                if (xfis != null) {
                    xfis.close();
                }
                if (xfos != null) {
                    xfos.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Create directory
     *
     * @param path The path to create
     */
    public static boolean createDir(String path) {
        // Returns true only when the path already exists; after creating it returns false whether
        // or not the directories were made.
        final File rootDir = new File(path);
        if (rootDir.exists())
            return true;

        int startIndex = 0;
        // Creates each prefix that ends before a '/', from the root down, because mkdirIfMissing
        // makes one level only. For /a/b/c it tries "", /a and /a/b, and the call after the loop
        // adds /a/b/c.
        while ((startIndex = path.indexOf('/', startIndex)) != -1) {
            mkdirIfMissing(path.substring(0, startIndex++));
        }

        mkdirIfMissing(path);
        return false;
    }

    /**
     * Both paths are canonicalized, which resolves ".." segments and symbolic links, and the
     * target must equal the base or start with the base plus a separator. With base /data/out, the
     * name ../x resolves to /data/x and throws; the added separator keeps /data/outside from
     * passing as a child of /data/out.
     */
    private static File resolveEntry(String unzipPath, String name) throws IOException {
        final File file = new File(unzipPath + name);
        final String base = new File(unzipPath).getCanonicalPath();
        final String target = file.getCanonicalPath();
        final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return file;
    }

    /**
     * Returns the later of the last '/' and the last '\\', or -1 when the name has neither, so
     * both separator styles are handled; for a/b\\c.txt it returns 3.
     */
    private final static int lastSeparatorIndex(String filenameWithPath) {
        int p1 = filenameWithPath.lastIndexOf('/');
        int p2 = filenameWithPath.lastIndexOf('\\');
        return (p1 > p2) ? p1 : p2;
    }

    /**
     * Opens the named asset and passes it to dumpFile, then closes it here, because dumpFile does
     * not close its input; any failure, including a missing asset, is swallowed.
     */
    public static void dumpAssetFile(Context context, String rootPath, String filename, String assetFile) {
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(assetFile);
            dumpFile(rootPath, filename, is);
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Creates rootPath, then writes the stream to rootPath/filename and replaces any existing
     * file. The caller keeps ownership of is, and errors are swallowed, which can leave a partial
     * file.
     */
    public static void dumpFile(String rootPath, String filename, InputStream is) {
        OutputStream os = null;

        try {
            createDir(rootPath);
            os = new FileOutputStream(rootPath + File.separator + filename);
            byte[] buf = new byte[128];
            int num;

            while ((num = is.read(buf)) != -1) {
                os.write(buf, 0, num);
            }
        } catch (Throwable t) {
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same flow as dumpAssetFile, but reads a raw resource by id.
     */
    public static void dumpRawFile(Context context, String rootPath, String filename, int resId) {
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            dumpFile(rootPath, filename, is);
        } catch (Throwable t) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes everything below dir depth-first, so each subdirectory is emptied before its own
     * delete; dir itself is kept, and a non-directory argument does nothing.
     */
    public static final void emptyDir(File dir) {
        if (dir.isDirectory()) {
            File files[] = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    emptyDir(file);
                }
                file.delete();
            }
        }
    }

    /**
     * Remove the file or empty directory
     *
     * @param path The file path to remove
     * @return The result to remove the file or directory
     */
    public static boolean removePath(String path) {
        // Returns true when nothing exists at path. A non-empty directory is not removed, because
        // File.delete only removes empty directories, and that case yields false.
        final FileUtils file = new FileUtils(path);
        boolean result = true;
        try {
            if (file.exists()) {
                result = file.delete();
            }
        } catch (SecurityException e) { /* ignored */
        }
        return result;
    }

    public static final void unzip(ZipFile zipFile, String unzipPath) throws Exception {
        // The trailing separator lets resolveEntry and the log message join unzipPath and the
        // entry name by plain concatenation.
        if (!unzipPath.endsWith(File.separator))
            unzipPath += File.separator;

        final byte[] buf = new byte[1024];
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            String filename = entry.getName();
            final int p1 = lastSeparatorIndex(filename);
            // A name that ends in a separator is a directory entry and is skipped, as is an empty
            // name, where p1 is -1; parent directories are created from file entries instead.
            if ((p1 + 1) == filename.length()) {
                // directory
                continue;
            }
            // Validated before any directory is created, so a rejected name throws before anything
            // for this entry is written.
            final File target = resolveEntry(unzipPath, filename);
            // The parent part is validated as well before mkdirs; for a/b/c.txt that part is a/b.
            if (-1 != p1) {
                // Create directory if need
                resolveEntry(unzipPath, filename.substring(0, p1)).mkdirs();
            }
            InputStream is = zipFile.getInputStream(entry);

            // If the output cannot be opened, the entry stream is closed before rethrowing so that
            // it does not stay open.
            FileOutputStream os;
            try {
                os = new FileOutputStream(target);
            } catch (IOException e) {
                is.close();
                throw e;
            }
            try {
                if (Tracer.isLoggable("FileUtils", Log.DEBUG))
                    Tracer.d("FileUtils", "Extracting: " + unzipPath + filename);
                int num;
                while (-1 != (num = is.read(buf)))
                    os.write(buf, 0, num);
            } finally {
                try {
                    os.close();
                } catch (Exception e) {
                }
                is.close();
            }
        }
    }

    /**
     * Reads entries in sequence from one stream; read returns -1 at the end of the current entry,
     * so each pass of the loop copies one entry, and the zip stream is left open for the caller.
     */
    public static final void unzip(ZipInputStream is, String unzipPath) throws Exception {
        if (!unzipPath.endsWith(File.separator))
            unzipPath += File.separator;

        final byte[] buf = new byte[1024];
        while (true) {
            ZipEntry entry = is.getNextEntry();
            if (entry == null)
                break;

            String filename = entry.getName();
            final int p1 = lastSeparatorIndex(filename);
            if ((p1 + 1) == filename.length()) {
                // directory
                continue;
            }
            final File target = resolveEntry(unzipPath, filename);
            if (-1 != p1) {
                // Create directory if need
                resolveEntry(unzipPath, filename.substring(0, p1)).mkdirs();
            }

            FileOutputStream os = new FileOutputStream(target);
            try {
                if (Tracer.isLoggable("FileUtils", Log.DEBUG))
                    Tracer.d("FileUtils", "Extracting: " + unzipPath + filename);
                int num;
                while (-1 != (num = is.read(buf)))
                    os.write(buf, 0, num);
            } finally {
                os.close();
            }
        }
    }

    public boolean canRead() {
        return mFile.canRead();
    }

    /**
     * @see File#createNewFile()
     * @throws IOException
     */
    public boolean createNewFile() throws IOException {
        return mFile.createNewFile();
    }

    public boolean delete() {
        return mFile.delete();
    }

    public boolean exists() {
        return mFile.exists();
    }

    public long getLastModifyTime() {
        return mFile.lastModified();
    }

    public String getName() {
        return mFile.getName();
    }

    public String getPath() {
        return mFile.getPath();
    }

    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    public boolean isFile() {
        return mFile.isFile();
    }

    /**
     * if SD card path, return the flag is writable of mount root dir
     *
     * @param context The application context
     * @return The result is the specified path writable
     */
    public boolean isWritable(Context context) {
        synchronized (sLock) {
            if (!sWritableChecked) {
                sExternalPath = getExternalMediaRoot(context);
                sExternalWritable = canWriteDirectory(sExternalPath);
            }

            sWritableChecked = true;
        }

        // A path under an unwritable secondary media root is reported as not writable without
        // asking File; every other path, including all paths when no root was found, falls back to
        // File.canWrite.
        if (!sExternalWritable && !TextUtils.isEmpty(sExternalPath)) {
            if (this.mFile.getPath().startsWith(sExternalPath)) {
                return false;
            }
        }

        return mFile.canWrite();
    }

    public String[] list() {
        return mFile.list();
    }

    public boolean mkdir() {
        return mFile.mkdir();
    }

    /**
     * Renames to the other wrapper's path by unwrapping its File.
     */
    public boolean renameTo(FileUtils file) {
        return mFile.renameTo(file.mFile);
    }
}
