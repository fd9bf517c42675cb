/*
 * Holds the home screen's tab setup as parallel arrays: fragmentClasses and titles share indexes,
 * so entry 0 is SupportFragment titled by home_tab_support. The lock flag is fixed once in the
 * constructor from the subscription type.
 */
package com.renratro.android.verizon.vmsp.actionbar;

import android.content.Context;

import com.renratro.android.mts.fragments.SupportFragment;
import com.renratro.android.verizon.vms.R;
import com.renratro.android.verizon.vmsp.common.SubscriptionUtil;

/**
 * The home screen's tabs for a subscription type: the support tab, locked on a plan without
 * support.
 */
public class ActionBarTabs
{
    private final SubscriptionUtil.SubscriptionType subscriptionType;
    private final Class<?>[] fragmentClasses = { SupportFragment.class };
    private final CharSequence[] titles;
    private final boolean supportTabsLocked;

    public ActionBarTabs(Context context, SubscriptionUtil.SubscriptionType subscriptionType)
    {
        this.subscriptionType = subscriptionType;
        this.titles = new CharSequence[] { context.getString(R.string.home_tab_support) };
        // Only PREMIUM unlocks; any other type, null included, leaves the support tab locked.
        this.supportTabsLocked = subscriptionType != SubscriptionUtil.SubscriptionType.PREMIUM;
    }

    public SubscriptionUtil.SubscriptionType getSubscriptionType()
    {
        return subscriptionType;
    }

    public Class<?>[] getFragmentClasses()
    {
        return fragmentClasses;
    }

    public CharSequence[] getTitles()
    {
        return titles;
    }

    public boolean isSupportTabsLocked()
    {
        return supportTabsLocked;
    }
}
