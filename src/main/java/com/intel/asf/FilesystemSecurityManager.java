/*
 * Forwards filesystem security calls from the client to a remote IFilesystemSecurityManager
 * service over Binder. Most calls pass a fresh ExceptionHolder to the service and turn a
 * RemoteException into a FilesystemException. They then call
 * FilesystemException.processExceptionHolder to throw any error the service reported. Events
 * arrive through the single eventHandler stub, which is handed to the service while a listener is
 * set. While that listener is registered, a death recipient is linked to the service binder and
 * reports SERVICE_TERMINATED to the listener if the service dies.
 */
package com.intel.asf;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class FilesystemSecurityManager {
    public static final int INVALID_WATCH_HANDLE = 0;
    private final IFilesystemSecurityManager service;
    /**
     * The caller's thread writes this field in setOnSecurityEventListener, and the Binder threads
     * running eventHandler and deathRecipient read it.
     */
    private OnSecurityEventListener listener = null;

    private final ISecurityEventHandler.Stub eventHandler =
        new ISecurityEventHandler.Stub() {
            public SecurityEventResponse handleSecurityEvent(SecurityEvent sev) {
                // Copying the field into a local before the null check means a listener cleared at
                // the same moment cannot become null between the check and the call.
                OnSecurityEventListener cb = listener;
                if (cb != null) {
                    if (sev != null && sev instanceof FilesystemSecurityEvent) {
                        FilesystemSecurityEvent fsev = (FilesystemSecurityEvent)sev;
                        // For EXCEPTION events only, the carried exception is replaced with the
                        // result of FilesystemException.specialize before the listener sees it.
                        if (fsev.getType() == FilesystemSecurityEvent.Type.EXCEPTION) {
                            fsev.setException(FilesystemException.specialize(fsev.getException()));
                        }
                    }
                    return cb.onSecurityEvent(sev);
                }
                // With no listener registered, null is sent back to the service as the response.
                return null;
            }
        };

    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
            public void binderDied() {
                Log.e("FilesystemSecurityManager", "remote service terminated");
                OnSecurityEventListener cb = listener;
                if (cb != null) {
                    // The event is built locally because the dead service can no longer send one,
                    // and the listener's response is discarded.
                    cb.onSecurityEvent(new FilesystemSecurityEvent(FilesystemSecurityEvent.Type.SERVICE_TERMINATED));
                }
            }
        };


    FilesystemSecurityManager(IFilesystemSecurityManager windowManager) {
        service = windowManager;
    }

    /**
     * A RemoteException here is only logged, so setOnSecurityEventListener goes on to link or
     * unlink the death recipient anyway.
     */
    private void proxySecurityEventHandler(ISecurityEventHandler handler) {
        try {
            service.setSecurityEventHandler(handler);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error proxying to setSecurityEventHandler()", ex);
        }
    }

    public Iterator<DirectoryEntry> getFilesystemIterator(String baseDir, int enumerationFlags)
        throws FilesystemException {

        // Strips every trailing separator before the path is sent, so "/data//" becomes "/data".
        // The root "/" becomes the empty string, since "" no longer ends with a separator.
        while (baseDir.endsWith(File.separator)) {
            baseDir = baseDir.substring(0, baseDir.length() - File.separator.length());
        }

        ParcelFileDescriptor fd = null;
        ExceptionHolder eh = new ExceptionHolder();
        try {
            fd = service.traverseFilesystem(baseDir, enumerationFlags, eh);
        } catch (RemoteException r) {
            Log.e("FilesystemSecurityManager", "traverseFilesystem() remote exception", r);
            throw new FilesystemException(r);
        }
        // A reported service error is thrown here, before the descriptor is wrapped into an
        // iterator.
        FilesystemException.processExceptionHolder(eh);

        try {
            // The iterator is given the descriptor the service returned along with the trimmed
            // base path.
            return new StreamingDirectoryEntryIterator(fd, baseDir);
        } catch (FilesystemException ex) {
            Log.e("FilesystemSecurityManager", "cannot stream directory entries", ex);
            throw ex;
        }
    }

    public Iterator<DirectoryEntry> getFilesystemIterator(final String baseDir)
        throws FilesystemException {
        // Overloads without flags pass 7, the same default that the other default overloads in
        // this class use for flags and masks.
        return getFilesystemIterator(baseDir, 7);
    }

    public int addWatch(final String filesystemPath, int mask) throws FilesystemException {
        ExceptionHolder res = new ExceptionHolder();
        try {
            // The service's return value overwrites mask. It is what the caller receives, but only
            // after any reported error has been thrown.
            mask = service.addWatch(filesystemPath, mask, res);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error proxying to addWatch()", ex);
            throw new FilesystemException(ex);
        }
        FilesystemException.processExceptionHolder(res);
        return mask;
    }

    public void clearWatches() throws FilesystemException {
        ExceptionHolder res = new ExceptionHolder();
        try {
            service.clearWatches(res);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error proxying to clearWatches()", ex);
            throw new FilesystemException(ex);
        }
        FilesystemException.processExceptionHolder(res);
    }

    /**
     * Synchronized so that setting the field, proxying the handler and linking the recipient
     * happen together on each call. Going from no listener to a listener links the death
     * recipient. Replacing one listener with another only re-sends the handler. Going from a
     * listener to null sends a null handler and unlinks.
     */
    public void setOnSecurityEventListener(OnSecurityEventListener l) {
        boolean preexisting;
        synchronized (this) {
            // preexisting tells whether the death recipient is currently linked, because it is
            // linked only while a listener is set.
            preexisting = (listener != null);
            listener = l;

            if (l == null) {
                proxySecurityEventHandler(null);
                if (preexisting) {
                    // remove the death recipient iff we had one registered previously
                    try {
                        // unlinkToDeath throws NoSuchElementException when the recipient is not
                        // linked; this is logged and ignored.
                        service.asBinder().unlinkToDeath(deathRecipient, 0);
                    } catch (java.util.NoSuchElementException ex) {
                        Log.e("FilesystemSecurityManager",
                              "binder death recipient not associated with binder");
                    }
                }
            } else {
                proxySecurityEventHandler(eventHandler);
                if (!preexisting) {
                    try {
                        // Linked only on the first non-null listener, so the same recipient is
                        // never linked twice. If linking fails, binderDied is called directly, and
                        // the new listener gets SERVICE_TERMINATED straight away.
                        service.asBinder().linkToDeath(deathRecipient, 0);
                    } catch (RemoteException ex) {
                        // the remote side is already gone
                        deathRecipient.binderDied();
                    }
                }
            }
        }
    }

    public void removeWatch(final int watchHandle) throws FilesystemException {
        ExceptionHolder res = new ExceptionHolder();
        try {
            service.removeWatch(watchHandle, res);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error proxying to removeWatch()", ex);
            throw new FilesystemException(ex);
        }
        FilesystemException.processExceptionHolder(res);
    }


    public List<DirectoryEntry> readDirectory(final String dirPath,
                                              final int enumerationFlags)
        throws FilesystemException {

        List<DirectoryEntry> listing = null;
        ExceptionHolder eh = new ExceptionHolder();
        try {
            listing = service.readDirectory(dirPath, enumerationFlags, eh);
        } catch (RemoteException r) {
            Log.e("FilesystemSecurityManager", "readDirectory() remote exception", r);
            throw new FilesystemException(r);
        }
        // The list is returned only if the service reported no error through the holder.
        FilesystemException.processExceptionHolder(eh);
        return listing;
    }

    public List<DirectoryEntry> readDirectory(final String dirPath) throws FilesystemException {
        return readDirectory(dirPath, 7);
    }

    /**
     * Returns null when the service cannot be reached, so callers must null-check before using the
     * version.
     */
    public InterfaceVersion getInterfaceVersion() {
        try {
            return service.getInterfaceVersion();
        } catch (RemoteException r) {
            // remote failure: no version available
        }
        return null;
    }

    public List<Filesystem> getMountedFilesystems() throws FilesystemException {
        List<Filesystem> filesystems = null;
        ExceptionHolder res = new ExceptionHolder();
        try {
            // Unlike the other calls, a RemoteException here is wrapped without being logged.
            filesystems = service.getMountedFilesystems(res);
        } catch (RemoteException ex) {
            // communication failure
            throw new FilesystemException(ex);
        }

        FilesystemException.processExceptionHolder(res);
        return filesystems;
    }

    public int addWatch(final Filesystem filesystem) throws FilesystemException {
        // A null filesystem throws NullPointerException at getPath(), before any remote call is
        // made.
        return addWatch(filesystem.getPath(), 7);
    }

    public int addWatch(final Filesystem filesystem, final int mask) throws FilesystemException {
        return addWatch(filesystem.getPath(), mask);
    }

    public Iterator<DirectoryEntry> getFilesystemIterator(final Filesystem filesystem)
        throws FilesystemException {
        return getFilesystemIterator(filesystem.getPath(), 7);
    }

    public Iterator<DirectoryEntry> getFilesystemIterator(final Filesystem filesystem,
                                                          final int enumerationFlags)
        throws FilesystemException {
        return getFilesystemIterator(filesystem.getPath(), enumerationFlags);
    }

    public void watchMounts(final boolean enable) {
        try {
            // Failures are only logged, so the caller gets no sign that the setting did not reach
            // the service.
            service.watchMounts(enable);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error proxying to watchMount()", ex);
        }
    }

    public boolean isMountWatchEnabled() {
        // A failed call also yields false, which cannot be told apart from a watch that is
        // disabled.
        boolean enabled = false;
        try {
            enabled = service.isMountWatchEnabled();
                } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "error getting watch state for mount.", ex);
        }
        return enabled;
    }

    public void deleteFile(final String pathToDelete) throws FilesystemException, UnsupportedInterfaceException {
        ExceptionHolder res = new ExceptionHolder();
        try {
            service.deleteFile(pathToDelete, res);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "deleteFile() remote exception", ex);
            throw new FilesystemException(ex);
        }
        // The held exception is checked first so that UnsupportedInterfaceException reaches the
        // caller with its own type. Any other reported exception is left to
        // processExceptionHolder.
        AsfException ex = res.getException();
        if (ex != null) {
            if (ex instanceof UnsupportedInterfaceException) {
                throw (UnsupportedInterfaceException)ex;
            } else {
                // throws FilesystemException, checked.
                FilesystemException.processExceptionHolder(res);
            }
        }
    }

    public void renameFile(final String oldPath, final String newPath)
        throws FilesystemException, UnsupportedInterfaceException {
        ExceptionHolder res = new ExceptionHolder();
        try {
            service.renameFile(oldPath, newPath, res);
        } catch (RemoteException ex) {
            Log.e("FilesystemSecurityManager", "renameFile() remote exception", ex);
            throw new FilesystemException(ex);
        }
        // Reported exceptions are handled the same way as in deleteFile.
        AsfException ex = res.getException();
        if (ex != null) {
            if (ex instanceof UnsupportedInterfaceException) {
                throw (UnsupportedInterfaceException)ex;
            } else {
                // throws FilesystemException, checked.
                FilesystemException.processExceptionHolder(res);
            }
        }
    }

}
