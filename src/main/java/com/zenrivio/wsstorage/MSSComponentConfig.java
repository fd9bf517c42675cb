/*
 * Lists features as bit flags and decides whether each one is enabled, displayed or premium. A
 * feature's flag counts as set only if all of its bits appear in a mask from ConfigManager. ESNP,
 * ESAFE_WIFI, EIDTP and ESECURITY_ADVISOR read separate masks from the other constants. Optional
 * restrictions must all be satisfied before a feature counts as enabled or displayed.
 */
package com.zenrivio.wsstorage;

import android.content.Context;

import com.zenrivio.utils.CallRestriction;
import com.zenrivio.utils.FeatureRestriction;
import com.zenrivio.utils.ModesRestriction;
import com.zenrivio.utils.SdkVersionRestriction;
import com.zenrivio.utils.WearRestriction;
import com.zenrivio.utils.WifiRestriction;

public enum MSSComponentConfig implements FeatureConfig {
    /**
     * A value of zero always passes isFeatureEnabled, and this constant has no restrictions.
     * isEnabled and isDisplayed are therefore true for any mask.
     */
    EEnabled(0x00000000L),
    EWS(0x00000001L),
    /**
     * Passing false clears the activation requirement. Only EEnabled and EWS keep the default of
     * true.
     */
    EVSM(0x00000002L, false),
    ESiteAdvisor(0x00000004L, false),
    ESNP(0x00000008L, false),
    EAppAlert(0x0000010L, false),
    ESAFE_WIFI(0x0000010L, false),
    /**
     * The restrictions that follow the flag are stored as an array, and supports checks them.
     */
    EMcAfeeModes(0x00000040L, false, ModesRestriction.create()),
    EIDTP(0x00000040L, false),
    ESECURITY_ADVISOR(0x00000040L, false),
    EFAILED_RETRY(0x00000080L, false),
    EWiFiProtection(0x00000100L, false, WifiRestriction.create()),
    EBO(0x00000200L, false),
    EMC(0x00000400L, false),
    EDM(0x00000800L, false),
    ESC(0x00001000L, false),
    EWear(0x00002000L, false, WearRestriction.create()),
    ENoAds(0x00004000L, false),
    ECSF(0x00008000L, false, CallRestriction.create(0, true)),
    EAppLock(0x00010000L, false, ModesRestriction.create()),
    EDialerProtection(0xFFFFFFFFFFFFE000L, false, CallRestriction.create(0, true), SdkVersionRestriction.create(17, true));

    private long lEnumVal;
    /**
     * Defaults to true. The two-argument constructor overrides it.
     */
    private boolean mActivationRequired = true;
    /**
     * Null means the feature has no restrictions, and supports treats that as satisfied.
     */
    private FeatureRestriction[] mRestrictions = null;

    MSSComponentConfig(long value) {
        lEnumVal = value;
    }

    MSSComponentConfig(long value, boolean activationRequired) {
        this(value);
        mActivationRequired = activationRequired;
    }

    MSSComponentConfig(long value, boolean activationRequired, FeatureRestriction... restrictions) {
        this(value, activationRequired);
        mRestrictions = restrictions;
    }

    public long getEnumValue() {
        return lEnumVal;
    }

    /**
     * Helper function to check is bit in the offered config number is set.
     *
     * @param config bit combination remembered
     * @return true if all bits of this feature are set, false otherwise.
     */
    public boolean isFeatureEnabled(long config) {
        // Every bit of the value must be set in the mask. For EVSM, whose value is 2, a mask of
        // 0x6 gives 6 & 2 = 2, which is true, while a mask of 0x5 gives 0, which is false.
        return ((config & getEnumValue()) == getEnumValue());
    }

    /**
     * Checks whether specific features are enabled or not
     *
     * @param ctx context of calling application
     * @return true if enabled, false otherwise
     */
    @Override
    public boolean isEnabled(Context ctx) {
        // These four constants are checked against a separate feature mask. All other constants
        // use the current MSS mask.
        if (this == ESNP || this == ESAFE_WIFI || this == EIDTP || this == ESECURITY_ADVISOR) {
            return (isFeatureEnabled(ConfigManager.getInstance(ctx).getVzSecureFeatureEnum())) &&
                    supports(ctx);
        } else {
            return (isFeatureEnabled(ConfigManager.getInstance(ctx).getCurrentMssEnum()) &&
                    supports(ctx));
        }


    }

    /**
     * Works like isEnabled(Context), but the mode picks the mask. The four special constants
     * ignore the mode.
     */
    public boolean isEnabled(Context ctx, int mode) {
        if (this == ESNP || this == ESAFE_WIFI || this == EIDTP || this == ESECURITY_ADVISOR) {
            return isFeatureEnabled(ConfigManager.getInstance(ctx).getVzSecureFeatureEnum()) && supports(ctx);
        } else {
            return (isFeatureEnabled(ConfigManager.getInstance(ctx).getMssEnum(mode)) && supports(ctx));
        }

    }

    @Override
    public boolean isDisplayed(Context ctx) {
        if (this == ESNP || this == ESAFE_WIFI || this == EIDTP || this == ESECURITY_ADVISOR) {
            return isFeatureEnabled(ConfigManager.getInstance(ctx).getVzSecureDisplayEnum()) && supports(ctx);
        } else {
            return isFeatureEnabled(ConfigManager.getInstance(ctx).getMssDisplayEnum()) && supports(ctx);
        }
    }

    @Override
    public boolean isPremium(Context ctx) {
        // A feature that is not displayed always counts as premium. A displayed feature is premium
        // unless all its bits are set in the free mask.
        if (isDisplayed(ctx)) {
            return !isFeatureEnabled(ConfigManager.getInstance(ctx).getMssFreeEnum());
        } else {
            return true;
        }
    }

    public boolean isActivationRequired() {
        return mActivationRequired;
    }

    /**
     * Every restriction must be satisfied. The loop stops at the first one that fails.
     */
    private boolean supports(Context ctx) {
        boolean supports = true;
        if (mRestrictions != null) {
            for (FeatureRestriction restriction : mRestrictions) {
                if (!restriction.isSatisfied(ctx)) {
                    supports = false;
                    break;
                }
            }
        }
        return supports;
    }

}
