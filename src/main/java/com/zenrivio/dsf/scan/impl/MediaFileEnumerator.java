/*
 * Walks the file paths recorded in the MediaStore audio, video and image tables, external then
 * internal for each, and returns them one at a time as FileScanObj objects. The position is kept
 * as a table index plus a row index. Each lookup re-queries the current table and moves to that
 * row, so no cursor stays open between calls. hasNext prefetches one object and next hands it out,
 * attaching a progress fraction. close and reset rewind to the first table.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zenrivio.debug.LeakTracer;
import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

public class MediaFileEnumerator implements ContentEnumerator {

    private Context context = null;
    private ScanObj nextObj = null;
    private float weight = 1.0f;
    /**
     * Fraction from 0 to 1 computed for the last row returned; next attaches it to the object it
     * gives out.
     */
    private float progress = 0.0f;

    // MediaStore base Uri's to read the different datastores
    private final Uri[] mediaUris = {
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Video.Media.INTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        MediaStore.Images.Media.INTERNAL_CONTENT_URI
                                        };
    /**
     * Index into mediaUris of the table being read; rowIndex is the next row to read in it.
     */
    private int uriIndex = 0;
    private int rowIndex = 0;

    public MediaFileEnumerator(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        LeakTracer.m(this, "MediaFileEnumerator");
    }

    /**
     * Returns the next row with a non-empty path, or null once all six tables are done.
     */
    private ScanObj queryNextFile() {
        ContentResolver cr = context.getContentResolver();
        Cursor cursorResult = null;

        try {
            int rowCount = 0;
            // Skips tables that have no rows or whose rows were already read, starting each new
            // table at row 0.
            while (uriIndex < mediaUris.length) {
                cursorResult = cr.query(mediaUris[uriIndex], new String[] { "_data" }, null, null, null);

                rowCount = cursorResult.getCount();
                if ((rowCount == 0)||(rowCount <= rowIndex)) {
                    cursorResult.close();
                    cursorResult = null;
                     uriIndex++;
                    rowIndex = 0;
                    continue;
                }
                break;
            }

            if (cursorResult != null) {
                // rowIndex advances past rows with an empty path too, so those rows are skipped
                // and not read again.
                while (cursorResult.moveToPosition(rowIndex++)) {
                    String path = cursorResult.getString(cursorResult.getColumnIndexOrThrow("_data"));
                    if (!TextUtils.isEmpty(path)) {
                        // Example: at uriIndex 2, row 5 of 10, this gives (5/10)/6 + 2/6 = about 0.42.
                        progress = ((float)rowIndex / (float)rowCount) / (float)mediaUris.length;
                        progress += ((float)uriIndex / (float)mediaUris.length);

                        // After a table's last row the position moves on right away. For example,
                        // with 3 rows, reading row 2 makes rowIndex 3, so the next call starts on
                        // the next table.
                        if (rowCount <= rowIndex) {
                            uriIndex++;
                            rowIndex = 0;
                        }
                        return new FileScanObj(path);

                    }
                }
                // Every remaining row had an empty path, so the search continues from the next
                // table.
                cursorResult.close();
                cursorResult = null;
                uriIndex++;
                rowIndex = 0;
                return queryNextFile();
            }
            return null;
        } catch (Exception e) {
            Tracer.d("MediaFileEnumerator", "getMediaDirectories", e);
            // A table that throws, such as one whose query returns null, is skipped. The recursion
            // ends because uriIndex only grows toward the table count.
            uriIndex++;
            rowIndex = 0;
            return queryNextFile();
        } finally {
            // This also closes the cursor of a row being returned. Cursors closed earlier were set
            // to null, so none is closed twice.
            if (cursorResult != null) {
                cursorResult.close();
            }
        }
    }

    @Override
    public void close() {
        // Rewinds to the first table and resets progress.
        progress = 0;
        uriIndex = 0;
        rowIndex = 0;
    }

    @Override
    public String getEnumeratorName() {
        // Uses the runtime class, so a subclass reports its own name.
        return this.getClass().getName();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.FILE.getTypeString();
    }

    @Override
    public float getWeight() {
        return weight;
    }

    @Override
    public boolean hasNext() {
        // Prefetches one object; repeated calls do not advance until next takes it.
        if (nextObj == null) {
            nextObj = queryNextFile();
        }

        return (nextObj != null);
    }

    @Override
    public ScanObj next() {
        // Works without a prior hasNext call by querying directly.
        ScanObj result = ((nextObj != null) ? nextObj : queryNextFile());

        if (result != null) {
            result.attachToken("DeviceContentEnumerator.Progress", progress);
        }
        nextObj = null;
        return result;
    }

    @Override
    public void open() {

    }

    @Override
    public void reset() {
        close();
        open();
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }
}
