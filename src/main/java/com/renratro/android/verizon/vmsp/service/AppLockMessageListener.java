package com.renratro.android.verizon.vmsp.service;

import android.app.Service;

import com.renratro.android.lock.message.LockMessageListener;

/**
 * The program's lock listener, made by its message processor service.
 */
public class AppLockMessageListener extends LockMessageListener
{
    public AppLockMessageListener(Service service)
    {
    }
}
