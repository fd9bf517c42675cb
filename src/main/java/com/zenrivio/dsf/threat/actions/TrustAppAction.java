/*
 * Lets an app flagged as suspicious or as a PUP be trusted, by adding its infected object ID and
 * threat name to the discovery store. The action applies only when the threat's infected object
 * type is the app content type. It needs no other action to run first and counts as reversible.
 */
package com.zenrivio.dsf.threat.actions;

import android.content.Context;

import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.impl.DiscoveryStore;

import java.util.ArrayList;
import java.util.List;

public class TrustAppAction extends Action {

	private List<String> supportedContentTypes = null;

	public TrustAppAction(Context ctx) {
		super(ctx);
	}

	@Override
	protected boolean isApplicable(Threat threat) {
		return ((threat != null) && (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) 
				&& ((threat.getType() == Threat.Type.Suspicious) || (threat.getType() == Threat.Type.PUP)) );
	}

	@Override
	protected boolean isReversible(Threat threat) {
		return true;
	}

	@Override
	public boolean isDestructive() {
		return true;
	}

	@Override
	public String getActionType() {
		return ActionType.Trust.getTypeString();
	}

	@Override
	public String getDependedActionType(Threat threat) {
		return null;
	}

	@Override
	protected boolean trustThreat(Threat threat) {
		// The trusted entry is keyed by the infected object's ID and carries the threat name; the
		// result is whatever the store's add returns.
		TrustedThreatMgr.TrustedObject obj = new TrustedThreatMgr.TrustedObject(threat.getInfectedObjID(), threat.getName());
		DiscoveryStore ds = DiscoveryStore.getInstance(getContext());
		return ds.add(obj);
	}

	@Override
	public String getDescription() {
		return "Trust App";
	}

	@Override
	public List<String> getSupportedContentTypes() {
		// Built on the first call and then returned as the same list on later calls, in the order
		// app, SMS, MMS, file.
		if (null == supportedContentTypes) {
			supportedContentTypes = new ArrayList<String>(1);
			supportedContentTypes.add(ContentType.APP.getTypeString());
			supportedContentTypes.add(ContentType.SMS.getTypeString());
			supportedContentTypes.add(ContentType.MMS.getTypeString());
			supportedContentTypes.add(ContentType.FILE.getTypeString());
		}
		return supportedContentTypes;
	}
}
