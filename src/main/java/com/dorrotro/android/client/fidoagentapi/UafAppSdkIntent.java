/*
 * Launches an external FIDO UAF client activity through the FIDO_OPERATION intent, using one
 * process-wide instance. init stores the Context and the client package name, then
 * processUAFMessage resolves an explicit component, either from an extra or from a package query,
 * and hands the intent to startUafClientActivity. The package name is shared state: a failed
 * launch clears it, and package-based lookups then report NOT_INSTALLED until init sets it again.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import java.util.List;
import java.util.Random;

public class UafAppSdkIntent {

    private static final String TAG = "UafAppSdkIntent";

    /**
     * package name of the app to communicate with
     */
    private String packageName = null;

    private static UafAppSdkIntent sInstance = null;

    private Context context = null;

    /**
     * singleton
     */
    private UafAppSdkIntent() {
    }

    /**
     * helper method for ProcessUAFMessage for FIDO_OPERATION
     *
     * @param intent intent to start the UAF client with
     * @return Outcome
     */
    private Outcome startUafClientActivity(final Activity activity, Intent intent) {
        Outcome res = Outcome.SUCCESS;
        // nextInt(Short.MAX_VALUE) gives 0..32766, so after adding 1 the request code falls in
        // 1..32767, positive and within 16 bits.
        int requestCode = new Random().nextInt(Short.MAX_VALUE) + 1;
        Logger.i(TAG, "startUAFClientActivity with requestCode " + Integer.toString(requestCode));

        intent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_client+json");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        try {
            activity.startActivityForResult(intent, requestCode);
            // Passing zero for both animations suppresses the transition, in line with
            // FLAG_ACTIVITY_NO_ANIMATION set above.
            activity.overridePendingTransition(0, 0);
        } catch (ActivityNotFoundException ex) {

            Logger.w(TAG, "Error starting uaf client activity", ex);
            // Clearing the package makes the next processUAFMessage call without an explicit
            // component return NOT_INSTALLED.
            packageName = null;
            res = Outcome.NOT_INSTALLED;
        }

        return res;
    }

    /**
     * get instance method for singleton
     *
     * @return UafAppSdkIntent instance
     */
    public static UafAppSdkIntent instance() {
        if (sInstance == null)
            sInstance = new UafAppSdkIntent();
        return sInstance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * process UAF message
     *
     * @param intent intent carrying the UAF message
     * @return Outcome of starting the UAF client
     */
    public Outcome processUAFMessage(final Activity activity, Intent intent) {
        // A caller-supplied component skips the package lookup entirely, so neither context nor
        // packageName is used on this path.
        ComponentName componentName = (ComponentName) intent.getParcelableExtra("ExplicitComponentName");
        if (componentName != null) {
            intent.setComponent(componentName);
            return startUafClientActivity(activity, intent);
        }

        // Requires context to have been set by one of the init methods before this point.
        PackageManager pmanager = context.getPackageManager();

        int flags = PackageManager.GET_RESOLVED_FILTER;
        Intent lContent = new Intent();
        lContent.setPackage(packageName);

        AppSDKConfig conf = AppSDKConfig.getInstance(context);
        // With a custom client configured, only the package filters the query, so activities of
        // that package match without declaring the UAF MIME type.
        if (conf.get(AppSDKConfig.Key.customClient) == null || AppSDKConfig.getInstance(context).get(AppSDKConfig.Key.customClient).getAsString() == null) {
            // if customFidoClient is configured, we set package name only. otherwise, we also set type
            lContent.setType("application/fido.uaf_client+json");
        }

        List<ResolveInfo> lResInfo = pmanager.queryIntentActivities(lContent, flags);

        // packageName is checked only after the query; when it is null, setPackage(null) leaves
        // the query unrestricted, yet the call still reports NOT_INSTALLED.
        if (lResInfo.isEmpty() || packageName == null)
            return Outcome.NOT_INSTALLED;

        // When several activities match, the first entry in the order PackageManager returns them
        // is used.
        ComponentName compName = new ComponentName(lResInfo.get(0).activityInfo.applicationInfo.packageName, lResInfo.get(0).activityInfo.name);

        // use Explicit Intent
        intent.setComponent(compName);
        return startUafClientActivity(activity, intent);
    }

    public Outcome init(Context context, Handler initCompleteHandler, String fidoClient) {
        this.context = context;
        if (this.context == null)
            return Outcome.FAILURE;
        packageName = fidoClient;
        // Posts an empty message with what = 0 to the handler; SUCCESS is returned whether or not
        // a handler was given.
        if (initCompleteHandler != null)
            initCompleteHandler.sendEmptyMessage(0);
        return Outcome.SUCCESS;
    }
}
