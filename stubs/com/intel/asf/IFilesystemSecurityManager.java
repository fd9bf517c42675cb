// Stand-in for the OEM security framework (ASF) SDK, which the device firmware ships: the file system interface.
package com.intel.asf;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

public interface IFilesystemSecurityManager extends IInterface {
    ParcelFileDescriptor traverseFilesystem(String baseDir, int flags, ExceptionHolder holder) throws RemoteException;

    int addWatch(String path, int mask, ExceptionHolder holder) throws RemoteException;

    void removeWatch(int handle, ExceptionHolder holder) throws RemoteException;

    void clearWatches(ExceptionHolder holder) throws RemoteException;

    void setSecurityEventHandler(ISecurityEventHandler handler) throws RemoteException;

    List<DirectoryEntry> readDirectory(String path, int flags, ExceptionHolder holder) throws RemoteException;

    InterfaceVersion getInterfaceVersion() throws RemoteException;

    List<Filesystem> getMountedFilesystems(ExceptionHolder holder) throws RemoteException;

    void watchMounts(boolean enable) throws RemoteException;

    boolean isMountWatchEnabled() throws RemoteException;

    void deleteFile(String path, ExceptionHolder holder) throws RemoteException;

    void renameFile(String oldPath, String newPath, ExceptionHolder holder) throws RemoteException;

    /** The service side (in-process: the caller gets the service object itself). */
    abstract class Stub extends Binder implements IFilesystemSecurityManager {
        private static final String DESCRIPTOR = "com.intel.asf.IFilesystemSecurityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IFilesystemSecurityManager asInterface(IBinder binder) {
            return binder == null ? null : (IFilesystemSecurityManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
