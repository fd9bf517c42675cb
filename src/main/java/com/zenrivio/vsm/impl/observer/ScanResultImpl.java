/*
 * Wraps a Threat as an SDK ScanResult and attaches a string-keyed metadata map to it. If the
 * threat is a ThreatInfo, the constructor copies its name, hash, filepath and msg_id values into
 * the map under fixed keys, skipping any that are empty. More entries can be added later with
 * putMeta, and getMeta looks them up directly.
 */
package com.zenrivio.vsm.impl.observer;

import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.sdk.vsm.ScanResult;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.HashMap;

public class ScanResultImpl implements ScanResult{
    	private Threat threat;
	/**
	 * Never holds null values: the constructor only stores non-empty strings, and putMeta rejects
	 * null values. A null from getMeta therefore means the key is absent.
	 */
	private HashMap<String, Object> metaData = new HashMap<String, Object>();
	private static final String TAG = "g";

	public ScanResultImpl(Threat threat){
		this.threat = threat;
		// Any other Threat type leaves the map empty until putMeta is called.
		if (threat instanceof  ThreatInfo) {
			String packageName = ((ThreatInfo) threat).getValue("name") ;
			String pkgHash = ((ThreatInfo) this.threat).getValue("hash");
			if (!TextUtils.isEmpty(packageName)) {
				metaData.put("com.security.mcafee.app.scan.package_name", packageName);
			}
			if (!TextUtils.isEmpty(pkgHash)) {
				metaData.put("com.security.mcafee.app.scan.hash", pkgHash);
			}

			String thFilePath = ((ThreatInfo) this.threat).getValue("filepath");
			if (!TextUtils.isEmpty(thFilePath)){
				metaData.put("com.security.mcafee.file.scan.file_path", thFilePath);
			}

            String tMsgId = ((ThreatInfo) this.threat).getValue("msg_id");
            if (!TextUtils.isEmpty(tMsgId)){
                metaData.put("com.security.mcafee.message.msg.id", tMsgId);
            }

            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "Constructor: package name:"+packageName+", hash:"+pkgHash
                    +", filePath:"+thFilePath+", MsgId:"+tMsgId);
            }
		}
	}

	public void putMeta(String metaType, Object metaValue){
		// A null value or an empty or null key is silently ignored instead of being stored.
		if (metaValue != null && !TextUtils.isEmpty(metaType)) {
			this.metaData.put(metaType, metaValue);
		}
	}
	
	@Override
	public Object getMeta(String metaType) {
		return this.metaData.get(metaType);
	}

	@Override
	public Threat getThreat() {
		return this.threat;
	}

	@Override
	public int getCategory() {
        // The same category is returned whatever the threat is.
        return 1;
	}


}
