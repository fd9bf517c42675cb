/*
 * Implements the communication client contract with Intents. getServiceModuleList lists installed
 * apps that handle the UAF client MIME type, after filtering them by configuration and a
 * permission check. sendRequest forwards a caller-built Intent to IntentHelperActivity, and the
 * result arrives through the supplied response callback, so the returned request id carries no
 * meaning here.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses Intent-based communication with FIDO UAF client apps
 */
public class UafIntentCommClient implements ICommunicationClient {
    private static final String TAG = "UafIntentCommClient";
    private final Context context;

    public UafIntentCommClient(Context context) {
        this.context = context;
    }

    private boolean isValidFidoClient(ResolveInfo fidoClient) throws PackageManager.NameNotFoundException {
        Logger.i(TAG, "Checking FIDO UAF client with packageName, " + fidoClient.activityInfo.applicationInfo.packageName);
        final PackageManager pmanager = context.getPackageManager();
        // On API 21 and later every candidate passes; older versions require the package to
        // declare the FIDO client permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the FIDO client permission is not checked
            return true;
        } else {
            final PackageInfo packageWithPerms = pmanager.getPackageInfo(fidoClient.activityInfo.applicationInfo.packageName, PackageManager.GET_PERMISSIONS);
            final PermissionInfo[] permissions = packageWithPerms.permissions;

            // A package that declares no permissions yields null rather than an empty array, and
            // is rejected.
            if (permissions == null) {
                return false;
            }

            for (PermissionInfo permission : permissions) {
                if (permission.name.matches("org.fidoalliance.uaf.permissions.FIDO_CLIENT")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * discoveryData is not read; the result holds the package names of the qualifying apps and may
     * be empty.
     */
    @Override
    public String[] getServiceModuleList(String discoveryData) {
        Logger.i(TAG, "getServiceModuleList() called.");

        AppFinder finder = new AppFinder(context, "application/fido.uaf_client+json");
        List<ResolveInfo> resolveInfos = finder.getIntentApps();

        // optionally drop AIDL-capable apps and non-preloaded apps
        boolean aidl_bind_preloaded_only = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.useAidlService).getAsBoolean();
        boolean intent_mode_preloaded_only = AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.usePreloadedOnly).getAsBoolean();
        // The finder prunes the list in place, according to the useAidlService and
        // usePreloadedOnly configuration flags.
        if (aidl_bind_preloaded_only)
            finder.removeAidlApps(resolveInfos);
        if (intent_mode_preloaded_only)
            finder.removeUserApps(resolveInfos);

        List<String> intentApps = new ArrayList<>();
        // The own package is skipped so the app never lists itself as a client.
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Check all fidoClient apps in installed apps
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals(context.getPackageName())) {
                // skip this app itself
                continue;
            }

            // A package that vanishes between the query and the lookup throws
            // NameNotFoundException; it is logged and left out, and the scan continues.
            try {
                if (isValidFidoClient(resolveInfo)) {
                    intentApps.add(resolveInfo.activityInfo.applicationInfo.packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.e(TAG, "Error while determining if an installed App is a client", e);
            }
        }

        return intentApps.toArray(new String[intentApps.size()]);
    }

    @Override
    public long sendRequest(String destination, String message, Object r, ICommunicationClientResponse clientResponse) {
        // r must be an Intent; any other type throws ClassCastException.
        Intent uafIntent = (Intent) r;
        // the request is handled by IntentHelperActivity
        uafIntent.setClass(context, IntentHelperActivity.class);
        uafIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
        // MULTIPLE_TASK and CLEAR_TOP are added with it.
        if (!(context instanceof Activity)) {
            uafIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // The helper activity delivers the outcome to clientResponse; 0 is passed as the request
        // code.
        ActivityStarter.startActivityForResult(context, uafIntent, clientResponse, 0);
        return 0;
    }

    @Override
    public void postRequest(String destination, String message, Object r) {
    }

    @Override
    public void removeRequest(long requestId) {
    }

    @Override
    public void waitForResponse(long requestId) {
    }
}
