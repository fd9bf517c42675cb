package com.cybemex.engage;

import android.net.Network;

/**
 * Interface to allow injected implementations to supply the Network value.
 */
public interface EngageNetworkService
{
     /**
      * Implementations supply the Network value. The interface sets no rule on returning null.
      */
     Network getNetwork();
}
