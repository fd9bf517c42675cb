/*
 * Reads length-prefixed Parcel records from a file descriptor and yields them as DirectoryEntry
 * objects, always keeping one entry read ahead. Each record is a 4-byte little-endian length
 * followed by a parcel whose first int tags either an entry or a serialized FilesystemException.
 * The constructor reads the first entry, and next returns the held entry and reads the following
 * one. End of stream or a null entry ends iteration. Read errors surface as FilesystemException
 * from the constructor and as NoSuchElementException with the cause attached from next.
 */
package com.intel.asf;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class StreamingDirectoryEntryIterator implements Iterator<DirectoryEntry> {

    private InputStream stream;
    private DirectoryEntry next;
    /**
     * Records larger than 128 KiB are rejected; payloadBuffer is reused for every record.
     */
    private static final int MAX_PARCEL_SIZE = 128*1024;
    private byte[] headerBuffer = new byte[4];
    private byte[] payloadBuffer = new byte[MAX_PARCEL_SIZE];
    private String basePath;

    StreamingDirectoryEntryIterator(ParcelFileDescriptor pfd, String basePath) throws FilesystemException {
        stream = new BufferedInputStream(new FileInputStream(pfd.getFileDescriptor()), 256*1024);
        this.basePath = basePath;
        try {
            next = readNextEntry();
        } catch (FilesystemException e) {
            next = null;
            throw e;
        }
    }
    
    private DirectoryEntry parseEntry(byte[] buffer, int payloadLength) throws FilesystemException {
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(buffer, 0, payloadLength);
            p.setDataPosition(0);

            // Tag 0 is an entry and tag 1 an exception; the following int is a presence marker,
            // where 0 means null.
            int objType = p.readInt();
            switch (objType) {
            case 0:
                if (p.readInt() != 0) {
                    return DirectoryEntry.CREATOR.createFromParcel(p);
                }
                // A null entry stops iteration, since hasNext only checks for a held entry.
                return null;
            case 1:
                if (p.readInt() != 0) {
                    // An exception record is rethrown, which ends iteration at that point.
                    throw FilesystemException.specialize(FilesystemException.CREATOR.createFromParcel(p));
                }
                Log.e("StreamingDirectoryEntryIterator", "null FilesystemException encountered in traversal stream");
                throw new FilesystemException("null exception");
            }
            Log.e("StreamingDirectoryEntryIterator", "unknown buffer type in traversal stream");
            throw new FilesystemException("unknown buffer type in traversal stream");
        } finally {
            // The parcel is recycled in finally, so it is released on returns and throws alike.
            p.recycle();
        }
    }

    private boolean readFully(byte[] buffer, int size) throws IOException {
        int nRead = 0;
        while (nRead < size) {
            int rv = stream.read(buffer, nRead, size-nRead);
            // End of stream before any byte of a read returns false, which readNextEntry treats as
            // a clean end.
            if (rv == -1 && nRead == 0) {
                return false;
            }
            nRead += rv;
        }
        return true;
    }
    
    private DirectoryEntry readNextEntry() throws FilesystemException {
        int payloadLength;

        try {
            if (!readFully(headerBuffer, 4)) {
                return null;
            }
            // Little-endian assembly: bytes 0x10, 0x00, 0x00, 0x00 give 16.
            payloadLength = ((headerBuffer[0]&0xff) | ((headerBuffer[1]&0xff) << 8) |
                             ((headerBuffer[2]&0xff) << 16) | ((headerBuffer[3]&0xff) << 24));
            // Also rejects lengths whose top bit is set, since they come out negative.
            if (payloadLength <= 0) {
                throw new IOException("invalid directoryentry parcel size");
            }
            if (payloadLength > MAX_PARCEL_SIZE) {
                throw new IOException("max directoryentry parcel size exceeded");
            }
            if (!readFully(payloadBuffer, payloadLength)) {
                throw new IOException("buffer underrun");
            }
        } catch (IOException e) {
            throw new FilesystemException(e);
        }

        DirectoryEntry entry = parseEntry(payloadBuffer, payloadLength);
        // Relative paths are prefixed with basePath: "a.txt" under base "/data" becomes
        // "/data/a.txt".
        if (entry != null && !entry.getPath().startsWith(File.separator)) {
            entry.setPath(basePath + File.separator + entry.getPath());
        }
        return entry;
    }

    @Override
    public boolean hasNext() { return next != null; }

    @Override
    public void remove() { throw new UnsupportedOperationException(); }

    @Override
    public DirectoryEntry next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        DirectoryEntry rv = next;
        try {
            next = readNextEntry();
        } catch (FilesystemException e) {
            // Clearing next makes hasNext return false after a failed read.
            next = null;
            NoSuchElementException e2 = new NoSuchElementException();
            e2.initCause(e);
            throw e2;
        }
        return rv;
    }
    
}
