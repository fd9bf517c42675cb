/*
 * Collects badge capabilities and a badge strategy handed in through addItem, then forwards
 * isSupported and setBadge to the current strategy together with every capability collected so
 * far. Until a BadgeStrategy item arrives, a DefaultBadgeStrategy answers both calls.
 */
package com.zenrivio.capability.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.framework.ItemInflater;
import com.zenrivio.android.util.ListenerList;

public class BadgeCapabilityImpl implements ItemInflater.Parent<Object>, BadgeCapability {
    private final ListenerList<BadgeCapability> capabilities = new ListenerList<BadgeCapability>();
    private BadgeStrategy strategy = new DefaultBadgeStrategy();

    public BadgeCapabilityImpl(Context context, AttributeSet attrs) {
    }

    /* (non-Javadoc)
     * @see com.zenrivio.capability.badge.BadgeCapability#isSupported()
     */
    @Override
    public boolean isSupported() {
        return strategy.isSupported(capabilities.getAll());
    }

    /* (non-Javadoc)
     * @see com.zenrivio.capability.badge.BadgeCapability#setBadge(java.lang.String, int)
     */
    @Override
    public void setBadge(String launcherClass, int count) {
        strategy.setBadge(capabilities.getAll(), launcherClass, count);
    }

    @Override
    public void release() {
        // do nothing
    }

    @Override
    public void addItem(Object object) {
        // An object that is both a BadgeCapability and a BadgeStrategy is only added as a
        // capability, because the first matching branch wins.
        if (object instanceof BadgeCapability) {
            this.capabilities.add((BadgeCapability) object);
        } else if (object instanceof BadgeStrategy) {
            // A later BadgeStrategy replaces an earlier one, so only the last one added is used.
            strategy = (BadgeStrategy) object;
        } else if (Logger.isLoggable("BadgeCapabilityImpl", Log.WARN)) {
            Logger.warn("BadgeCapabilityImpl", "addItem() doens't support " + object.getClass());
        }
    }

    @Override
    public String getCapabilityName() {
        return "mfe:badge";
    }

}
