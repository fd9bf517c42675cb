package com.renratro.android.verizon.vmsp.scan;

import android.content.Context;

import com.zenrivio.dsf.scan.core.DefaultScanPolicy;

/**
 * The policy of the manual device scan: every object through every scanner.
 */
public class DeviceScanPolicy extends DefaultScanPolicy
{
    public DeviceScanPolicy(Context context)
    {
    }
}
