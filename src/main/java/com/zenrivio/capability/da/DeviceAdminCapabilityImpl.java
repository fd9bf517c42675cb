package com.zenrivio.capability.da;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.framework.ItemInflater;
import com.zenrivio.capability.Capability;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.LinkedList;
import java.util.List;

/**
 * The Class DeviceAdminCapabilityImpl.
 */
public class DeviceAdminCapabilityImpl implements ItemInflater.Parent<Object>, DeviceAdminCapability {

    /** The capabilities **/
    private final List<Capability> capabilities = new LinkedList<Capability>();

    /**
     * Instantiates a new device admin capability impl.
     * 
     * @param context the context
     */
    public DeviceAdminCapabilityImpl(Context context) {
        // do nothing
    }

    /**
     * Instantiates a new device admin capability impl.
     * 
     * @param context the context
     */
    public DeviceAdminCapabilityImpl(Context context, AttributeSet attrs) {
        // do nothing
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the caller's context may not be an Activity, and
     * starting an activity from such a context requires a new task.
     */
    @Override
    public void openDeviceAdmin(Context context) {
        Intent intent = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.getIntentObj(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Release.
     */
    @Override
    public void release() {
        // do nothing
    }

    /**
     * Checks if is supported.
     * 
     * @return true, if is supported
     */
    @Override
    public boolean isSupported() {
        // Always reported as supported, whatever items were added.
        return true;
    }

    /**
     * Gets the capability name.
     * 
     * @return the capability name
     */
    @Override
    public String getCapabilityName() {
        return "mfe:DeviceAdminCapability";
    }

    /**
     * Adds the item.
     */
    @Override
    public void addItem(Object t) {
        // Only DeviceAdminCapability items are kept. Anything else is dropped, with a warning at
        // log level 5.
        if (t instanceof DeviceAdminCapability) {
            this.capabilities.add((Capability)t);
            Logger.debug("DeviceAdminCapabilityImpl", "addItem() " + t.getClass().getName());
        } else if (Logger.isLoggable("DeviceAdminCapabilityImpl", Log.WARN)) {
            Logger.warn("DeviceAdminCapabilityImpl", "addItem() doens't support "
                    + t.getClass().getName());
        }
    }
}
