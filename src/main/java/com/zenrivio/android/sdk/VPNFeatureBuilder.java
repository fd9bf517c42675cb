/*
 * Supplies the VPN feature's wiring to the framework. It names the one service the feature depends
 * on and, by item type, hands over new component-factory, storage and license objects built on the
 * application context.
 */
package com.zenrivio.android.sdk;

import android.content.Context;
import android.util.Pair;

import com.zenrivio.android.framework.FrameworkService;
import com.zenrivio.android.network.NetworkService;
import com.zenrivio.android.vpn.core.component.VPNComponentFactory;
import com.zenrivio.android.vpn.settings.VPNLicense;
import com.zenrivio.android.vpn.settings.VPNStorage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class VPNFeatureBuilder implements FeatureBuilder {
	private Context mContext = null;
	
	// Constructor
	public VPNFeatureBuilder(Context context) {
		// Keeping the application context rather than the caller's context avoids holding an
		// activity alive through every object this builder creates.
		mContext = context.getApplicationContext();
	}
	
	@Override
	public Collection<Pair<String, Class<? extends FrameworkService>>> getDependentServices() {
		Collection<Pair<String, Class<? extends FrameworkService>>> services = new ArrayList<>(1);
		services.add(new Pair<String, Class<? extends FrameworkService>>("mfe.network", NetworkService.class));
		return services;
	}
	
	@Override
	public Collection<Object> getDepositedItems(String type) {
		Collection<Object> items = null;
		
		if ( "mfe.component".equals(type) ) {
			items = new ArrayList<Object>(1);
			items.add(new VPNComponentFactory(mContext));
			
		} else if ( "mfe.storage".equals(type) ) {
			items = new ArrayList<Object>(2);
			items.add(new VPNStorage(mContext));
			items.add(new VPNLicense(mContext));
			
		} else {
			// Any other type, including null, gets an immutable empty list rather than null.
			items = Collections.emptyList();
		}
		
		return items;
	}
}
