package com.zenrivio.sdk.vsm;

/**
 * Values of the module's properties: the cloud look-up optimizations ("vsm.ca.lupopt"), in the
 * engine's order.
 */
public final class VSMProperties {
    public static final int CAVE_LOOKUP_OPTIMIZATION_NONE = 0;
    public static final int CAVE_LOOKUP_OPTIMIZATION_DISABLE_ALL_NO_DAT_LOOKUPS = 1;
    public static final int CAVE_LOOKUP_OPTIMIZATION_DISABLE_UNKNOWN_NO_DAT_LOOKUPS = 2;

    private VSMProperties() {
    }
}
