/*
 * An in-process bound interface for the visit service that reports a process id; its Stub is a
 * Binder that hands itself out as its own binder.
 */
package com.evdedex.mobile.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The visit service's bound interface (in-process).
 */
public interface ILPMobileService extends IInterface
{
    int getPid();

    abstract class Stub extends Binder implements ILPMobileService
    {
        /**
         * Returning this means a caller in the same process gets the stub object itself, with no
         * proxy.
         */
        @Override
        public IBinder asBinder()
        {
            return this;
        }
    }
}
