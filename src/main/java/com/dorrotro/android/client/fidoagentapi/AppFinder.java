/*
 * Finds installed components that can handle the two operation actions and filters the results.
 * getIntentApps resolves activities for the intent action, and getServiceApps resolves services
 * for the service action. Both go through queryApps, which matches either the MIME type given at
 * construction or, for the client MIME type, a package read from AppSDKConfig. Callers can then
 * shrink an activity list with removeAidlApps, which drops every package that also offers the
 * service, or with removeUserApps, which keeps only system apps.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.List;

public class AppFinder {

    /**
     * The action decides which PackageManager query queryApps runs: services for SERVICE_ACTION,
     * activities for INTENT_ACTION.
     */
    public static final String SERVICE_ACTION = "org.fidoalliance.aidl.FIDO_OPERATION";
    public static final String INTENT_ACTION = "org.fidoalliance.intent.FIDO_OPERATION";
    public static final String MIME_TYPE_ASM = "application/fido.uaf_asm+json";
    public static final String MIME_TYPE_CLIENT = "application/fido.uaf_client+json";

    private Context context;
    private String mimeType;


    public AppFinder(Context context, String mimeType) {
        this.context = context;
        this.mimeType = mimeType;
    }

    /*
     * Query the applications that can handle the specified action.
     * Place the customClient in the serverPackage parameter
     * */
    private List<ResolveInfo> queryApps(String intentAction, String serverPackage) {
        List<ResolveInfo> list;
        Intent intent = new Intent();
        intent.setAction(intentAction);

        // With a package given, no type is set on the intent, so matching rests on the action and
        // that package alone. Without one, any component declaring the action with this finder's
        // MIME type matches.
        if (serverPackage == null) {
            intent.setType(mimeType);
        } else {
            intent.setPackage(serverPackage);
        }

        // Any action other than the two constants throws IllegalArgumentException, so callers must
        // pass one of them.
        switch (intentAction) {
            case SERVICE_ACTION:
                list = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);
                break;
            case INTENT_ACTION:
                list = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
                break;
            default:
                throw new IllegalArgumentException("unexpected action");
        }

        return list;
    }

    /*
     * Remove by package name
     * */
    private void removeAppsByPackage(List<ResolveInfo> list, String packageName) {
        Iterator<ResolveInfo> it = list.iterator();
        while (it.hasNext()) {
            ResolveInfo res = it.next();
            // Reads activityInfo, so the list must come from an activity query, since service
            // entries carry serviceInfo instead.
            if (res.activityInfo.applicationInfo.packageName.equals(packageName)) {
                it.remove();
            }
        }
    }

    /**
     * Remove Samsung service apps.
     *
     * @param list list of service apps to filter
     */
    private void removeSamsungApps(List<ResolveInfo> list) {
        Iterator<ResolveInfo> it = list.iterator();
        while (it.hasNext()) {
            ResolveInfo value = it.next();
            // Drops each service whose package name begins with either fixed prefix. It reads
            // serviceInfo, so the list must come from a service query.
            if (value.serviceInfo.packageName.startsWith("com.samsung.") || value.serviceInfo.packageName.startsWith("com.sec.")) {
                it.remove();
            }
        }
    }

    public List<ResolveInfo> getIntentApps() {
        String customClient = null;

        // The custom client package is looked up only when this finder was built for the client
        // MIME type. For the ASM type the query always goes by MIME type.
        if (MIME_TYPE_CLIENT.equals(mimeType)) {
            customClient = (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null) ?
                    AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() : null;
        }

        return queryApps(INTENT_ACTION, customClient);
    }

    /*
     * Return the applications bound to the FIDO service action, without Samsung apps.
     * Place the customClient into serverPackage parameter
     * */
    public List<ResolveInfo> getServiceApps() {
        String customClient = null;

        if (MIME_TYPE_CLIENT.equals(mimeType)) {
            customClient = (AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient) != null) ?
                    AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() : null;
        }

        List<ResolveInfo> list = queryApps(SERVICE_ACTION, customClient);

        // Filtering is skipped for a null or empty result.
        if (list != null && !list.isEmpty()) {
            removeSamsungApps(list);
        }

        return list;
    }

    /**
     * Modify the incoming list of regular intent apps, removing any duplicate aidl apps
     *
     * @param appList list that will be reduced with duplicate aidl apps
     */
    public void removeAidlApps(@NonNull List<ResolveInfo> appList) {
        // Each call runs the service query again, so the filter reflects the packages installed at
        // call time.
        List<ResolveInfo> aidlApps = getServiceApps();

        //Now find the duplicates by package name.
        for (ResolveInfo res : aidlApps) {
            // Removal is by package name, so every activity entry from a package that also exposes
            // the service is dropped, even when it is a different component.
            removeAppsByPackage(appList, res.serviceInfo.applicationInfo.packageName);
        }
    }

    /*
     * Remove the non-system apps from the list
     * */
    public void removeUserApps(List<ResolveInfo> list) {
        Iterator<ResolveInfo> it = list.iterator();
        while (it.hasNext()) {
            ResolveInfo res = it.next();
            // Entries from either query kind are accepted: activity info is used when present,
            // otherwise service info.
            ApplicationInfo aInfo = res.activityInfo != null ? res.activityInfo.applicationInfo : res.serviceInfo.applicationInfo;
            boolean isSystemApp = (aInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

            if (!isSystemApp) {
                it.remove();
            }
        }
    }
}
