/*
 * Removes an uninstalled package from the shared app manager and tells listeners in the process
 * that results changed. The package name is taken from the intent's data URI after its "package:"
 * prefix. For example, "package:com.example.app" becomes "com.example.app".
 */
package com.renratro.android.mts.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renratro.android.mts.apps.AppManager;

public class UninstallReceiver extends BroadcastReceiver {
    private AppManager appManager = createAppManager();

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri uri = intent.getData();
        String packageName = uri.toString();
        int index = packageName.indexOf("package:");
        packageName = packageName.substring(index + "package:".length());
        if (!TextUtils.isEmpty(packageName)) {
            appManager.removeApp(packageName);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("ACTION_RESULTS_UPDATED"));
        }
    }

    /**
     * Called from the field initializer, so an override runs before any subclass fields are set.
     * The default returns the shared AppManager instance.
     */
    protected AppManager createAppManager() {
        return AppManager.getInstance();
    }
}
