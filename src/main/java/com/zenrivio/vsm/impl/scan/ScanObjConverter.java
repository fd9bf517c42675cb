/*
 * Turns a core ScanObj into the matching SDK VSMScanObj wrapper, chosen by the content type that
 * EnumConverter maps it to. It then copies a few scanner tokens into the wrapper's meta.
 * copyTokenMeta runs only when a wrapper was built.
 */
package com.zenrivio.vsm.impl.scan;

import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.DataScanObj;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.MmsMessageScanObj;
import com.zenrivio.dsf.scan.impl.SmsMessageScanObj;
import com.zenrivio.sdk.vsm.scan.VSMContentType;
import com.zenrivio.sdk.vsm.scan.VSMScanObj;
import com.zenrivio.vsm.impl.scan.converter.EnumConverter;

public class ScanObjConverter {
	public static VSMScanObj toVSMScanObj(final ScanObj scanObj) {
		if (scanObj == null)
			return null;

		VSMScanObj target = null;
		final VSMContentType type = EnumConverter
				.convertContentType(scanObj.getContentType());
		if (type != null) {
			// A null mapped type, or one with no case here, leaves target null, so the method
			// returns null and copies no meta. Each cast needs the object to be the subclass that
			// matches its content type; otherwise it throws ClassCastException.
			switch (type) {
			case FILE:
				target = new VSMFileScanObjImpl((FileScanObj) scanObj);
				break;
			case APP:
				target = new VSMAppScanObjImpl((AppScanObj) scanObj);
				break;
			case DATA:
				target = new VSMDataScanObjImpl((DataScanObj) scanObj);
				break;
			case MMS:
				target = new VSMMmsMsgScanObjImpl((MmsMessageScanObj) scanObj);
				break;
			case SMS:
				target = new VSMSmsMsgScanObjImpl((SmsMessageScanObj) scanObj);
				break;
			}
		}

		if (target != null)
			copyTokenMeta(scanObj, target);
		return target;
	}
	
	private static void copyTokenMeta(final ScanObj scanObj, final VSMScanObj target) {
		final Integer cloudErrorCode = (Integer) scanObj.getToken("CloudAppScanner.FailCode");
		final Boolean cloudUnknownToken = (Boolean) scanObj.getToken("CloudAppScanner.Unknown");
		final Boolean mcsUnknownToken = (Boolean) scanObj.getToken("McsObjectScanner.Unknown");
		// && binds tighter than ||, so unknown is true when either token is Boolean.TRUE, and a
		// missing token counts as false. For example, a null cloud token and a true MCS token give
		// 1.
		boolean unknown = (cloudUnknownToken != null)  
		                  && cloudUnknownToken 
		                  || (mcsUnknownToken != null)
		                  && mcsUnknownToken;
		final String hash = (String) scanObj.getToken("McsObjectScanner.MCAppHash");
		
		if (cloudErrorCode != null)
			target.putMeta("vsm.object.cloud.scan.error.code", cloudErrorCode);
		if (hash != null)
			target.putMeta("vsm.app.apphash", hash);
		// Written on every call, so a built wrapper always carries this key, even when neither
		// token was set.
		target.putMeta("vsm.object.unknown", unknown ? 1 : 0);
	}
}
