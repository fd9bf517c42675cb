/*
 * Converts trusted-app records between the store's TrustedApp and the SDK's VSMTrustedObject, one
 * at a time or as a list.
 */
package com.zenrivio.vsm.impl.trusted.adapter;

import app.manager.TrustedAppsStore.TrustedApp;

import com.zenrivio.sdk.vsm.manager.VSMTrustedThreatManager.VSMTrustedObject;

import java.util.ArrayList;
import java.util.List;

public class TrustedObjectConverter {

	public static VSMTrustedObject toVsmObject(TrustedApp aApp) {
		return new VSMTrustedObject(aApp.packageName, aApp.signature);
	}

	public static TrustedApp toInternalObject(VSMTrustedObject aObj) {
		return new TrustedApp(aObj.getPackageName(), aObj.getInfection());
	}

	public static List<VSMTrustedObject> toVsmObjects(List<TrustedApp> aApps) {
		// Null and empty input both give null rather than an empty list, and a null element inside
		// the list fails on its field access in toVsmObject.
		if (aApps == null || aApps.size() == 0) {
			return null;
		}

		List<VSMTrustedObject> trustedObjs = new ArrayList<VSMTrustedObject>(
				aApps.size());

		for (TrustedApp app : aApps) {
			trustedObjs.add(toVsmObject(app));
		}
		return trustedObjs;
	}

}
