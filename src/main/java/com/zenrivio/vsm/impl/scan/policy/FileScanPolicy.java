/*
 * Scan policy for file content that keeps the strategy-driven choice of scanners from its base
 * class and lets an optional SDK VSMScanPolicy override how file infections are resolved.
 */
package com.zenrivio.vsm.impl.scan.policy;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.sdk.vsm.scan.VSMScanPolicy;
import com.zenrivio.sdk.vsm.scan.VSMScanStrategy;
import com.zenrivio.vsm.impl.scan.ThreatAdapter;

public class FileScanPolicy extends StrategyScanPolicy {
	protected final Context context;
	protected final VSMScanPolicy vsmPolicy;
	
	public FileScanPolicy(final Context context, final VSMScanStrategy strategy, final VSMScanPolicy vsmPolicy) {
		this.context = context.getApplicationContext();
		this.setStrategy(strategy);
		this.vsmPolicy = vsmPolicy;
	}
	
	@Override
	public String getSupportedContentType() {
		return ContentType.FILE.getTypeString();
	}
	
	@Override
	public InfectedObj resolveInfection(InfectedObj infection, InfectedObj old) {
		InfectedObj resolved = super.resolveInfection(infection, old);
		if (vsmPolicy == null) {
			return resolved;
		}
		
		if (resolved != null && resolved.getContentType().equals(ContentType.FILE.getTypeString())) {
			ThreatAdapter ta = new ThreatAdapter(resolved);
			ThreatAdapter tai = infection == null ? null : new ThreatAdapter(infection);
			ThreatAdapter tao = old == null ? null : new ThreatAdapter(old);
			ThreatAdapter tai2 = (ThreatAdapter) vsmPolicy.resolveInfection(ta, tai, tao);
			resolved = tai2 == null ? null : tai2.getInfectedObj();
		}
		return resolved;
	}
}
