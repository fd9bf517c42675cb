package com.renratro.android.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the program holds the runtime permissions of each group it needs.
 */
public final class PermissionHandler
{
    /** The permission groups, each with the permissions it needs. */
    public enum PermissionList
    {
        PERMISSION_PHONE(Manifest.permission.READ_PHONE_STATE),
        PERMISSION_SMS(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS),
        PERMISSION_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        PERMISSION_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        PERMISSION_CONTACT(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

        final String[] permissions;

        PermissionList(String... permissions)
        {
            this.permissions = permissions;
        }
    }

    private final Context context;

    private PermissionHandler(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static PermissionHandler getInstance(Context context)
    {
        return new PermissionHandler(context);
    }

    public boolean hasPermission(PermissionList group)
    {
        for (String permission : group.permissions)
        {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    public boolean isGranted(PermissionList group)
    {
        return hasPermission(group);
    }
    /** Whether the running program lacks a permission of any group. */
    public static boolean arePermissionsMissing()
    {
        PermissionHandler handler = getInstance(com.renratro.android.common.application.BaseApplication.getInstance());
        for (PermissionList group : PermissionList.values())
        {
            if (!handler.hasPermission(group))
            {
                return true;
            }
        }
        return false;
    }

    /** The permission groups granted, by name, comma separated. */
    public String getGrantedPermissions()
    {
        StringBuilder granted = new StringBuilder();
        for (PermissionList group : PermissionList.values())
        {
            if (hasPermission(group))
            {
                granted.append(granted.length() == 0 ? "" : ",").append(group.name());
            }
        }
        return granted.toString();
    }
}
