package com.zenrivio.dsf.threat;

import com.zenrivio.dsf.scan.core.Threat;

/**
 * Sees the threats and clean reports of one content type before they are recorded; it may
 * replace a threat or drop it (null).
 */
public interface ThreatFilter {
    String filteredContentType();

    void reportClean(String objUri, int scanId);

    Threat reportThreat(Threat threat);
}
