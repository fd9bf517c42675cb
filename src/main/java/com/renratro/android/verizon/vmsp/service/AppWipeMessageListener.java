/*
 * Sets up the wipe listener with the given reset flags and lock listener, and names the program's
 * own wipe service as the one that performs the wipe.
 */
package com.renratro.android.verizon.vmsp.service;

import android.app.Service;

import com.renratro.android.lock.message.LockMessageListener;
import com.renratro.android.wipe.message.WipeMessageListener;

/**
 * The program's wipe listener: runs the program's own wipe service.
 */
public class AppWipeMessageListener extends WipeMessageListener
{
    public AppWipeMessageListener(Service service, boolean factoryResetAfterSync, boolean resetApplication,
            LockMessageListener lockListener)
    {
        super(factoryResetAfterSync, resetApplication, lockListener);
    }

    @Override
    protected String getWipeServiceName()
    {
        // The fully qualified class name of WipeService is returned, so the base class finds the
        // program's own wipe service by that name.
        return WipeService.class.getName();
    }
}
