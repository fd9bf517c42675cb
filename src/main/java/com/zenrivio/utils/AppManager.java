package com.zenrivio.utils;

import android.content.pm.IPackageDeleteObserver;
import android.os.RemoteException;

public class AppManager {

	private static AppManager instance;

	/**
	 * Records the outcome of a package delete. The done flag is set and waiters are woken under
	 * this object's monitor, so a thread waiting on the observer sees the result.
	 */
	private static final class PackageDeleteObserver extends IPackageDeleteObserver.Stub
	{
		private boolean deleted = false;
		private boolean done = false;

		@Override
		public void packageDeleted (String packageName, int returnCode) throws RemoteException {
            // a return code of 1 means the package was deleted
            deleted = 1 == returnCode;
            signalDone();
		}
		
		/**
		 * This is the boolean form of the callback. Both forms end in signalDone.
		 */
		public void packageDeleted (boolean succeeded) throws RemoteException{
			deleted = succeeded;
			signalDone();
		}

		private void signalDone (){
			synchronized (this){
				done = true;
				notifyAll();
			}
		}
	}
}
