/*
 * Removes a threat by uninstalling the package named in its target, through the package manager's
 * deletePackage method. canHandle checks for the DELETE_PACKAGES permission and a supported threat
 * type. removeThreat starts the delete and blocks until PackageDeleteObserver reports back.
 * isThreatRemoved then checks whether the package is still installed.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.dsf.scan.core.Threat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SysDeleteAppAction extends BaseThreatAction {

	public SysDeleteAppAction(Context context) {
		super(context);
	}
	
	@Override
	protected boolean canHandle(Threat threat) {
		int result = getContext().checkPermission("android.permission.DELETE_PACKAGES", 
				android.os.Process.myPid(), android.os.Process.myUid());
		// -1 is PackageManager.PERMISSION_DENIED; without the permission, no threat type is
		// accepted.
		if(-1 == result)
		{
			return false;
		}
		
		return super.getSupportedTypes().contains(threat.getType());
	}

	@Override
	protected boolean isThreatRemoved(Threat threat) {
		try {
			getContext().getPackageManager().getPackageInfo(threat.getTarget(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// Only a not-found lookup counts as removed. Any other failure falls through to false,
			// so the threat is treated as still present.
			return true;
		} catch (Exception ex)
		{
			
		}
		
		return false;
	}
	
	@Override
	protected boolean removeThreat(Threat threat) {
		boolean status = false;
		String pkgName = threat.getTarget();
		
		try {
			// deletePackage is a hidden PackageManager API, so it is reached through reflection
			Method m = getContext().getPackageManager().getClass().getMethod("deletePackage",
			        String.class, android.content.pm.IPackageDeleteObserver.class, int.class);			
			
			PackageDeleteObserver observer = new PackageDeleteObserver(pkgName);
			// Flags 0 requests a plain delete; the outcome arrives later on the observer.
			m.invoke(getContext().getPackageManager(), pkgName, observer, 0);

			// Blocks the calling thread until a matching packageDeleted callback marks the
			// observer finished. If reflection or the invoke throws, status stays false.
			status = observer.waitFinshed();			
		} catch (Exception e) {
			Logger.d("SysDeleteAppAction", "exception: " + e.getMessage());
		} 
		
		return status;
	}

	private final class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
		private final String packageName;

		private boolean finished = false;
		private boolean deleted = false;

		public PackageDeleteObserver(String pkgName) {
			this.packageName = pkgName;
		}

		/**
		 * The one-argument callback form records the outcome without any package check.
		 */
		public void packageDeleted(boolean success) throws RemoteException {
			deleted = success;
			markFinished();
		}

		@Override
		public void packageDeleted(String pkgName, int returnCode) throws RemoteException {
			// Callbacks for other packages are ignored, so the waiting thread keeps waiting.
			if(!pkgName.equals(packageName)) {
				return;
			}
			
			// Falls back to 1 when the DELETE_SUCCEEDED constant cannot be read by reflection.
			int deleteSucceeded = 1;
			try {
				Field f = getContext().getPackageManager().getClass()
				        .getField("DELETE_SUCCEEDED");
				deleteSucceeded = f.getInt(null);
			} catch (Exception e) {
				
			}
			
			deleted = (deleteSucceeded == returnCode ? true : false);
			markFinished();
		}

		public boolean waitFinshed() {
			synchronized (this) {
				// The loop means a spurious wake or a swallowed interrupt just goes back to
				// waiting until finished is set.
				while (!finished) {
					try {
						wait();
					} catch (Exception e) {
					}
				}

				return deleted;
			}
		}

		/**
		 * Sets the flag and wakes waiters under the same monitor that waitFinshed holds, so the
		 * waiting thread sees the result.
		 */
		private void markFinished() {
			synchronized (this) {
				finished = true;
				this.notifyAll();
			}
		}
	}
	@Override
	public String getDisplayName() {
		return "Sys Delete Application";
	}
}
