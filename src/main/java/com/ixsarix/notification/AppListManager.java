package com.ixsarix.notification;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.ixsarix.dataStorage.DataStorage;

/**
 * The list of installed apps, kept again after a package is added, changed or removed.
 */
public class AppListManager {

	public static void refresh(Context context, boolean removed) {
		StringBuilder list = new StringBuilder();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			list.append(info.packageName).append(';');
		}
		DataStorage.getInstance(context).putString("installed_apps", list.toString());
	}
}
