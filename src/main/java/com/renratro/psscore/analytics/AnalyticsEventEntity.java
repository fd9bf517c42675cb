/*
 * A serializable analytics event with public name and scope fields plus three keyed maps; the
 * constructor creates each map empty so callers can add entries without null checks.
 */
package com.renratro.psscore.analytics;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsEventEntity implements Serializable {

    private static final long serialVersionUID = -1888893748508192061L;
    public Map<String, Object> ExtraData;
    public Map<String, String> Identities;
    public String Name;
    public Map<String, Object> MetaData;
    public String Scope;

    public AnalyticsEventEntity() {
        ExtraData = new HashMap<String, Object>();
        Identities = new HashMap<String, String>();
        MetaData = new HashMap<String, Object>();
    }
}
