/*
 * Scan policy for app content. It inherits the strategy-driven choice of scanners, adds cave
 * settings read from preferences, and, after the base class resolves an infection, lets an
 * optional SDK VSMScanPolicy decide app infections.
 */
package com.zenrivio.vsm.impl.scan.policy;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.sdk.vsm.scan.VSMScanPolicy;
import com.zenrivio.sdk.vsm.scan.VSMScanStrategy;
import com.zenrivio.vsm.impl.PreferenceHelper;
import com.zenrivio.vsm.impl.scan.ThreatAdapter;

public class AppScanPolicy extends StrategyScanPolicy {
	protected final Context context;
	protected final VSMScanPolicy vsmPolicy;
	
	public AppScanPolicy(final Context context, final VSMScanStrategy strategy, final VSMScanPolicy vsmPolicy) {
		this.context = context.getApplicationContext();
		this.setStrategy(strategy);
		this.vsmPolicy = vsmPolicy;
	}
	
	@Override
	protected void applyCaveSettings(final McsObjectScanner scanner, final boolean enabled) {
		super.applyCaveSettings(scanner, enabled);
		if (enabled) {
			final PreferenceHelper pref = PreferenceHelper.getInstance(context);
			scanner.setCaveProperties(pref.getBoolean("vsm.ca.force.use", false) ? 1: 0, pref.getBoolean("vsm.ca.can.use", false) ?  1 : 0, pref.getInt("vsm.ca.lupopt", -1));
		}
	}
	
	@Override
	public String getSupportedContentType() {
		return ContentType.APP.getTypeString();
	}
	
	@Override
	public InfectedObj resolveInfection(InfectedObj infection, InfectedObj old) {
		InfectedObj resolved = super.resolveInfection(infection, old);
		if (vsmPolicy == null) {
			return resolved;
		}
		
		if (resolved != null && resolved.getContentType().equals(ContentType.APP.getTypeString())) {
			ThreatAdapter ta = new ThreatAdapter(resolved);
			ThreatAdapter tai = infection == null ? null : new ThreatAdapter(infection);
			ThreatAdapter tao = old == null ? null : new ThreatAdapter(old);
			ThreatAdapter tai2 = (ThreatAdapter) vsmPolicy.resolveInfection(ta, tai, tao);
			resolved = tai2 == null ? null : tai2.getInfectedObj();
		}
		return resolved;
	}
}
