/*
 * Reports the status of six standard runtime permissions for analytics as "Yes", "No" or "Not
 * applicable". prepareData builds the map directly on the caller's thread. Each key is filled by
 * checkPermission for this app's own process.
 */
package com.zenrivio.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elmetor.analytics.enrichment.datasets.DataSet;
import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.zenrivio.utils.PermissionUtils;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPermissionStandardDataSet extends DataSet {

    /**
     * The three status values placed in the map.
     */
    private final String NOT_APPLICABLE = "Not applicable";
    private final String PERMISSION_NOT_GRANTED = "No" ;
    private final String PERMISSION_GRANTED = "Yes" ;

    private Context mContext;

    public AnalyticsPermissionStandardDataSet(Context context, IConfiguration configuration) {
        super(context, configuration);
        mContext = context;
    }

    @Override
    protected Map<String, String> prepareData() {
        return getLatestPermissionStatus();
    }

    /**
     * Six fixed keys, each paired with one manifest permission checked through
     * getPermissionStatus.
     */
    private Map<String, String> getLatestPermissionStatus() {
        Map<String, String> standardPermissionStatusMap = new HashMap<>();
        standardPermissionStatusMap.put("Product_Permission_Camera",getPermissionStatus(mContext,Manifest.permission.CAMERA));
        standardPermissionStatusMap.put("Product_Permission_Contacts",getPermissionStatus(mContext,Manifest.permission.READ_CONTACTS));
        standardPermissionStatusMap.put("Product_Permission_Location",getPermissionStatus(mContext,Manifest.permission.ACCESS_FINE_LOCATION));
        standardPermissionStatusMap.put("Product_Permission_Phone",getPermissionStatus(mContext,Manifest.permission.READ_PHONE_STATE));
        standardPermissionStatusMap.put("Product_Permission_SMS",getPermissionStatus(mContext,Manifest.permission.READ_SMS));
        standardPermissionStatusMap.put("Product_Permission_Storage",getPermissionStatus(mContext,Manifest.permission.READ_EXTERNAL_STORAGE));
        return standardPermissionStatusMap;
    }

    /**
     * When runtime permissions are unsupported, every entry is "Not applicable". Otherwise the
     * permission is checked for this process's pid and uid, and only PERMISSION_GRANTED maps to
     * "Yes".
     */
    private String getPermissionStatus(Context mContext, String permission) {
        if (!PermissionUtils.isRuntimePermissionSupported()) {
            return NOT_APPLICABLE ;
        }
        if(mContext.checkPermission(permission,
                android.os.Process.myPid(), android.os.Process.myUid())
                != PackageManager.PERMISSION_GRANTED){
            return PERMISSION_NOT_GRANTED;
        }
        else{
            return PERMISSION_GRANTED;
        }
    }
}
