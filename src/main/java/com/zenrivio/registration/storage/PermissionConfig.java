/*
 * Maps each runtime permission the app may ask for to a single-bit flag and its permission group,
 * and decides which of them still need asking. isRequired and isOptional test the bit against
 * masks from PermissionBitmask and drop phone-related entries on devices without telephony. The
 * static helpers walk the constants in declaration order and collect the permissions or groups
 * that are wanted but not yet granted.
 */
package com.zenrivio.registration.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenrivio.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public enum PermissionConfig {
    /**
     * Each value is a distinct bit, so a mask such as 0x05 marks E_ReadPhone and E_WriteStorage at
     * once.
     */
    E_ReadPhone(0x00000001L, Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE), 
    E_ReadSMS(0x00000002L, "android.permission.READ_SMS", "android.permission-group.SMS"),
    E_WriteStorage(0x00000004L, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE),
    E_ReadContact(0x00000008L, Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS),
    E_ReadCallLog(0x00000010L, Manifest.permission.READ_CALL_LOG, Manifest.permission_group.PHONE),
    E_CallPhone(0x00000020L, Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
    
    PermissionConfig(long value, String permission, String permissionGroup) {
        mValue = value;
        mPermission = permission;
        mPermissionGroup = permissionGroup;
    }

    /**
     * True only if every bit of this constant's value is set in config; for a single-bit value
     * this means that one bit is on.
     */
    private boolean isBitOn(long config) {
        return ((config & mValue) == mValue);
    }
    
    public boolean isRequired(Context context) {
        return (isBitOn(PermissionBitmask.getRequiredMask(context)) && isSupport(context));
    }
    
    public boolean isOptional(Context context) {
        return (isBitOn(PermissionBitmask.getOptionalMask(context)) && isSupport(context));
    }
    
    /**
     * Phone, SMS, call-log and call entries count only where telephony exists; the others are
     * treated as supported on every device.
     */
    public boolean isSupport(Context context) {
        switch(this) {
        case E_ReadPhone:
        case E_ReadSMS:
        case E_ReadCallLog:
        case E_CallPhone:
            return hasTelephony(context);            
        default:
            return true;
        }        
    }

    private boolean hasTelephony(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Either a phone radio type or the declared telephony feature is enough to count as having
        // telephony.
        boolean simCheck = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        boolean featureCheck = context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        return (simCheck || featureCheck);
    }
    
    public String getPermission() {
        return mPermission;
    }
    
    public String getPermissonGroup() {
        return mPermissionGroup;
    }
    
    public long getValue() {
        return mValue;
    }

    private String mPermission;
    private long mValue;
    private String mPermissionGroup;
    
    /**
     * Each group is added at most once: if E_ReadPhone and E_CallPhone both still need granting,
     * the result holds the phone group a single time.
     */
    public static String[] getPermissionGroups2Check(Context context) {
        List<String> list = new ArrayList<>();
        for(PermissionConfig config : values()) {
            if((config.isOptional(context) || config.isRequired(context)) && 
                    !PermissionUtils.hasPermission(context, config.getPermission()) &&
                    !list.contains(config.getPermissonGroup())) {
                list.add(config.getPermissonGroup());
            }
        }       
        return list.toArray(new String[0]);
    }

    // filterout the pre-grant permissions
    public static String[] getRequiredPermissions2Check(Context context) {
        List<String> list = new ArrayList<String>();
        for (PermissionConfig config : values()) {
            // Permissions already granted are skipped, so an empty array means nothing required is
            // left to request.
            if (config.isRequired(context) && !PermissionUtils.hasPermission(context, config.getPermission())) {
                list.add(config.getPermission());
            }
        }       
        return list.toArray(new String[0]);
    }
    
    public static String[] getPermissions2Check(Context context) {
        List<String> list = new ArrayList<String>();
        for(PermissionConfig config : values()) {
            if((config.isOptional(context) || config.isRequired(context)) && 
                           !PermissionUtils.hasPermission(context, config.getPermission())) {
                list.add(config.getPermission());
            }
        }       
        return list.toArray(new String[0]);
      
    }
    
    /**
     * The comparison uses TextUtils.equals, so a null argument matches no constant and, like an
     * unknown permission, yields null.
     */
    public static PermissionConfig getPermissionConfig(String permission) {
        for (PermissionConfig config : values()) {
            if(TextUtils.equals(config.getPermission(), permission)) {
                return config;
            }
        }
        return null;
    }
}
