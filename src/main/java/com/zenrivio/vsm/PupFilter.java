package com.zenrivio.vsm;

import app.manager.ThreatController;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;

/**
 * Drops the potentially unwanted programs (PUP, adware, spyware) found in apps, when PUP scanning
 * is off.
 */
public class PupFilter implements ThreatController.ActionFilter {

    /** The id under which the filter is kept: the content type that it filters. */
    public static String getId() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public String filteredContentType() {
        return getId();
    }

    @Override
    public void reportClean(String objUri, int scanId) {
    }

    @Override
    public Threat reportThreat(Threat threat) {
        Threat.Type type = threat.getType();
        if (type == Threat.Type.PUP || type == Threat.Type.PUP_ADWARE || type == Threat.Type.PUP_SPYWARE) {
            return null;
        }
        return threat;
    }
}
