/*
 * Lets an SDK threat filter act as the controller's action filter, converting content types, clean
 * reports and threats between the internal and SDK forms; with no filter set, every method does
 * nothing or returns null.
 */
package com.zenrivio.vsm.impl.threat.adapter;

import app.manager.ThreatController.ActionFilter;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.sdk.vsm.manager.VSMThreatManager.VSMThreatFilter;
import com.zenrivio.sdk.vsm.scan.VSMThreat;
import com.zenrivio.vsm.impl.scan.VSMThreatImpl;

public class ThreatFilterAdapter implements ActionFilter{
private final VSMThreatFilter filter;
	
	public ThreatFilterAdapter(VSMThreatFilter filter) {
		this.filter = filter;
	}

	@Override
	public String filteredContentType() {
		if (filter == null) {
			return null;
		}
		return ContentTypeConverter.toTypeName(filter.filteredContentType());
	}

	@Override
	public void reportClean(String threatName, int scanID) {
		if (filter == null) {
			return;
		}
		filter.reportClean(ContentTypeConverter.toCleanType(threatName), scanID);
	}

	@Override
	public Threat reportThreat(Threat threat) {
		if (filter == null) {
			return null;
		}
		VSMThreat vsmThreat = filter.reportThreat(new VSMThreatImpl(threat));
		if (vsmThreat == null) {
			return null;
		}
		// Only a VSMThreatImpl carries an internal Threat to unwrap, so any other VSMThreat the
		// filter returns is dropped as null, the same as a null reply.
		if (!(vsmThreat instanceof VSMThreatImpl)) {
			return null;
		}
		return ((VSMThreatImpl) vsmThreat).getThreat();
	}
}
