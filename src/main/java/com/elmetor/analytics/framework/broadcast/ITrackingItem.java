/*
 * A finished hit as a map from field names to text values, read by broadcasters.
 */
package com.elmetor.analytics.framework.broadcast;

import java.util.Map;

/**
 * A finished hit.
 */
public interface ITrackingItem {
    Map<String, String> getData();
}
