package com.renratro.android.common;

import com.renratro.android.verizon.vms.R;

/**
 * The resources that the common code uses, by the names it knows them under.
 */
public final class ResourceIds
{
    private ResourceIds()
    {
    }

    public static final class raw
    {
        public static final int config = R.raw.legacy_config;
        public static final int logger = R.raw.legacy_logger;
    }
}
