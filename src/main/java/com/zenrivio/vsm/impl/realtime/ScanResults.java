/*
 * Turns scan-engine objects into SDK ScanResult values and hands them to an observer. Each method
 * reads tokens that scanners attach to a ScanObj, namely a cloud failure code, unknown flags and
 * an app hash, and copies them into result metadata. An infected object yields one result per
 * threat. A scanned object yields a single result, which is either a default result for unknown
 * objects or a clean result.
 */
package com.zenrivio.vsm.impl.realtime;

import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.sdk.vsm.RealTimeScan;
import com.zenrivio.sdk.vsm.ScanObserver;
import com.zenrivio.sdk.vsm.ScanResult;
import com.zenrivio.sdk.vsm.content.ScanSource;
import com.zenrivio.vsm.impl.ScanItemInfo;
import com.zenrivio.vsm.impl.observer.CleanScanResult;
import com.zenrivio.vsm.impl.observer.ScanResultDefault;
import com.zenrivio.vsm.impl.observer.ScanResultImpl;
import com.zenrivio.vsm.impl.observer.ThreatInfo;
import app.manager.ScanController;
import app.scan.oas.AppPreInstallScanner;

import java.util.ArrayList;
import java.util.List;

public class ScanResults
	implements RealTimeScan {

	/**
	 * A null receiver makes this a no-op. Otherwise each threat of the object is reported
	 * separately with the same source, and each result carries the cloud failure code when that
	 * token is set. The token must hold an Integer, or the cast fails.
	 */
	public static void reportInfectedObj(final InfectedObj obj,
			final ScanObserver receiver) {
		if (receiver != null) {
			final ScanSource scanSource = ScanItemInfo.toScanSource(obj.getScanObj());
			final Threat[] threats = obj.getThreats();
			for (final Threat threat : threats) {
				final ScanResultImpl detail = new ScanResultImpl(
						new ThreatInfo(threat));
				Integer errorCode = (Integer)obj.getScanObj().getToken("CloudAppScanner.FailCode");
				if (errorCode != null) {
					detail.putMeta("com.zenrivio.vsm.cloud.scan.error.code", errorCode);
					if (Tracer.isLoggable(LOG_TAG, Log.DEBUG))
						Tracer.d(LOG_TAG, "cloud scan error code is " + errorCode);
				}
				receiver.onScanned(scanSource, detail);
			}
		}
	}

	public static void reportScanObj(final ScanObj obj,
			final ScanObserver receiver) {
		if (receiver != null) {
			final ScanSource scanSource = ScanItemInfo.toScanSource(obj);
			Integer errorCode = (Integer) obj
					.getToken("CloudAppScanner.FailCode");
			Boolean unKnown = (Boolean) obj
					.getToken("CloudAppScanner.Unknown");
			Boolean mcsUnknown = (Boolean) obj
					.getToken("McsObjectScanner.Unknown");
			// Either scanner's unknown flag marks the object unknown. Missing tokens count as
			// false, so an object with neither token is reported clean.
			boolean isUnknown = (unKnown != null && unKnown)
					|| (mcsUnknown != null && mcsUnknown);
			String appHash = (String) obj.getToken("McsObjectScanner.MCAppHash");
			if (Tracer.isLoggable(LOG_TAG, Log.DEBUG))
				Tracer.d(LOG_TAG, "cloud scan error code is " + errorCode
						+ ", ScanObj:" + obj + ", isUnknown:" + isUnknown);
			ScanResultDefault scanResult = null;
			if (isUnknown) {
				scanResult = new ScanResultDefault(scanSource);
                // Unknown results carry the error code only when one is present, whereas the clean
                // branch below stores it even when it is null.
                if (errorCode != null) {
                    scanResult.putMeta(
                            "com.zenrivio.vsm.cloud.scan.error.code",
                            errorCode);
                    if (Tracer.isLoggable(LOG_TAG, Log.DEBUG))
                        Tracer.d(LOG_TAG, "cloud scan error code for unknown result is " + errorCode);
                }
			} else {
				scanResult = new CleanScanResult(scanSource);
                scanResult.putMeta("com.zenrivio.vsm.cloud.scan.error.code", errorCode);
                if (Tracer.isLoggable(LOG_TAG, Log.DEBUG))
                    Tracer.d(LOG_TAG, "cloud scan error code is " + errorCode);
			}
			// The hash is added to either kind of result whenever the token is set.
			if (appHash != null) {
				if (Tracer.isLoggable(LOG_TAG, Log.DEBUG)) {
					Tracer.d(LOG_TAG, "App Hash:" + appHash);
				}
				scanResult.putMeta("com.security.mcafee.app.scan.hash", appHash);
			}
			receiver.onScanned(scanSource, scanResult);
		}
	}

	/**
	 * Flattens the objects into one result per threat, so objects with 2 and 1 threats give 3
	 * results. Null or empty input returns null, not an empty list.
	 */
	public static List<ScanResult> convertInfectedList(
			final List<InfectedObj> objs) {

		List<ScanResult> details = null;
		if (objs != null && objs.size() > 0) {
			details = new ArrayList<ScanResult>();
			for (final InfectedObj obj : objs) {
				final Threat[] threats = obj.getThreats();
				for (final Threat threat : threats) {
					final ScanResultImpl detail = new ScanResultImpl(
							new ThreatInfo(threat));

					Integer errorCode = (Integer)obj.getScanObj().getToken("CloudAppScanner.FailCode");
					if (errorCode != null) {
						detail.putMeta("com.zenrivio.vsm.cloud.scan.error.code", errorCode);
						if (Tracer.isLoggable(LOG_TAG, Log.DEBUG))
							Tracer.d(LOG_TAG, "cloud scan error code is " + errorCode);
					}
					details.add(detail);
				}
			}

			// Input objects that all have zero threats also end as null, so callers see null for
			// every case with no threats.
			if (details.size() == 0)
				details = null;
		}

		return details;
	}

	private static final String LOG_TAG = "RealTimeScanImpl";
}
