/*
 * Collects the on/off state of the advanced permissions for analytics as a map of "Yes", "No" or
 * "Not applicable". prepareData starts PermissionStatusTask and waits on get() for its map, so the
 * calling thread blocks until the background pass ends. The getters hold no state; most return
 * "Not applicable" below the SDK level where the setting exists. If the wait is interrupted or the
 * task fails, an empty map is returned.
 */
package com.zenrivio.analytics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.notificationtray.StickyNotificationHelper;
import com.zenrivio.utils.PermissionUtils;
import com.ixsarix.managers.DeviceAdminManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class AnalyticsAdvancedPermissionDataSet extends DataSet {
    private static final String PERMISSION_NOT_APPLICABLE = "Not applicable" ;
    private static final String PERMISSION_GRANTED = "Yes" ;
    private static final String PERMISSION_NOT_GRANTED = "No" ;

    /**
     * Used by the getters running on the background thread.
     */
    private Context mContext;
    public AnalyticsAdvancedPermissionDataSet(Context context, IConfiguration configuration) {
        super(context, configuration);
        mContext = context;
    }

    @Override
    protected Map<String, String> prepareData() {
        // Starts empty, so that an interrupted or failed task yields an empty map rather than
        // null.
        Map<String, String> advancedPermissionStatusMap =  new HashMap<>();
        try {
            AsyncTask<Void, Void, Map<String, String>> permissionStatusTask = new PermissionStatusTask();
            permissionStatusTask.execute();
            // get() blocks until doInBackground returns, which turns the async task into a
            // synchronous result for prepareData.
            advancedPermissionStatusMap = permissionStatusTask.get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
        return advancedPermissionStatusMap;
    }

    private class PermissionStatusTask extends AsyncTask<Void, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(Void ... params) {
            return getLatestPermissionStatus();
        }
    }

    /**
     * Builds eight fixed keys, each filled by one status getter.
     */
    private Map<String, String> getLatestPermissionStatus() {
        Map<String, String> advancedPermissionStatusMap = new HashMap<>();
        advancedPermissionStatusMap.put("Product_Permission_StickyNotification", getStickyNotificationStatus());
        advancedPermissionStatusMap.put("Product_Permission_ModifySystemSettings", getModifySystemSettingPermissionStatus());
        advancedPermissionStatusMap.put("Product_Permission_DrawOverOtherApps", getDrawOverAppsPermissionStatus());
        advancedPermissionStatusMap.put("Product_Permission_UsageAccess", getUsageAccessPermissionStatus(mContext));
        advancedPermissionStatusMap.put("Product_Permission_IgnoreOptimizations", getIgnoreOptimizationStatus());
        advancedPermissionStatusMap.put("Product_Permission_Accessibility", getAcessbilityPermissionStatus());
        advancedPermissionStatusMap.put("Product_Permission_DeviceAdmin", getDeviceAdminStatus());
        advancedPermissionStatusMap.put("Device_GAID_OptOutFlag", getGAIDOptOutStatus());
        return advancedPermissionStatusMap;
    }

    /**
     * Usage access is reported as "Not applicable" below LOLLIPOP; on newer devices it is "Yes" or
     * "No" from PermissionUtils.
     */
    private String getUsageAccessPermissionStatus(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (PermissionUtils.hasUsageAccess(context)) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    private String getModifySystemSettingPermissionStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (PermissionUtils.canWriteSettings(mContext)) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    private String getDrawOverAppsPermissionStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (PermissionUtils.canDrawOverlays(mContext)) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * The policy is read before the SDK check. The check uses <=, so LOLLIPOP_MR1 itself is "Not
     * applicable". Above that, "Yes" means only that the monitor policy is the
     * accessibility-service one.
     */
    private String getAcessbilityPermissionStatus() {
        AppMonitorPolicy.MonitorPolicy policy = AppMonitorPolicy.getInstance(mContext).getMonitorPolicy();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (policy == AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * Below O this is "Not applicable". From O on, it reflects whether the "sticky" notification
     * channel is enabled.
     */
    private String getStickyNotificationStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (StickyNotificationHelper.isChannelEnabled(mContext, "sticky")) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    private String getIgnoreOptimizationStatus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return PERMISSION_NOT_APPLICABLE;
        }
        if (PermissionUtils.isIgnoringBatteryOptimizations(mContext)) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * Has no SDK check, so it is always "Yes" or "No", following whether device admin is active.
     */
    private String getDeviceAdminStatus(){
        DeviceAdminManager deviceAdminManager = DeviceAdminManager.getInstance(mContext);
        if (deviceAdminManager.isAdminActive()) {
            return PERMISSION_GRANTED;
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * Returns "No" on every call, whatever the device state.
     */
    private String getGAIDOptOutStatus(){
        return PERMISSION_NOT_GRANTED;
    }
}
