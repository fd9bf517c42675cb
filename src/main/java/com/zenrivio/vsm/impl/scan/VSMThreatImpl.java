/*
 * Wraps a core scan Threat as a VSMThreat and works out its public type, risk level and content
 * type once, at construction. Metadata is kept in two layers: a local VSMMetaData store, which is
 * checked first, and the threat's own meta. An app hash is copied into that local store from the
 * threat's meta or from its response JSON. Equality and hash code depend only on the wrapped
 * threat. Parceling writes the threat and then the local metadata, and reading rebuilds the
 * derived fields by running init again.
 */
package com.zenrivio.vsm.impl.scan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.debug.Tracer;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.sdk.vsm.scan.VSMContentType;
import com.zenrivio.sdk.vsm.scan.VSMMetaData;
import com.zenrivio.sdk.vsm.scan.VSMThreat;
import com.zenrivio.vsm.impl.scan.converter.EnumConverter;

import org.json.JSONException;
import org.json.JSONObject;

public class VSMThreatImpl implements VSMThreat {
	/**
	 * Set only by mapThreatType, so they stay as they were when init ran.
	 */
	private TYPE threatType;
	private RISK riskLevel;
	private VSMContentType contentType;
	private final Threat threat;
	/**
	 * Both constructors set this to a non-null store before init runs, because applyResponseHash
	 * writes into it.
	 */
	private VSMMetaData metaData;

	/**
	 * Needs threat and metaData to be assigned first; the parcel constructor skips this call when
	 * no threat was read.
	 */
	private void init() {
		mapThreatType();
		contentType = EnumConverter.convertContentType(threat.getInfectedObjType());
		applyResponseHash();

	}

	/**
	 * A non-empty MCAppHash always wins, and the JSON is parsed only when it is missing; for
	 * example {"app":{"hash":"abc"}} stores "abc" under "hash". A missing "app" object, an empty
	 * hash or a JSON parse error leaves "hash" unset; the error is only logged.
	 */
	private void applyResponseHash() {
		String response = threat.getMeta("ThreatMeta.MCResponseJSON");
		String apphash = threat.getMeta("ThreatMeta.MCAppHash");

		if (!TextUtils.isEmpty(apphash)) {// App Hash from Threat Meta
			metaData.putMeta("hash", apphash);
		} else if (!TextUtils.isEmpty(response)) {// App Hash from Response JSON
			try {
				JSONObject json = new JSONObject(response);
				JSONObject appObj = json.optJSONObject("app");

				if (null != appObj) {
					String hash = appObj.optString("hash");

					if (!TextUtils.isEmpty(hash)) {
						metaData.putMeta("hash", hash);
					}
				}

			} catch (JSONException e) {
				if (Tracer.isLoggable("VSMThreatImpl", Log.INFO)) {
					Tracer.i("VSMThreatImpl", "Threat response JSON parse error:" + e);
				}
			}
		}

	}

	/**
	 * Types not listed fall to UNCLASSIFIED with LOW risk. Spam counts as HIGH, while the PUP
	 * variants and Suspicious count as MEDIUM.
	 */
	private void mapThreatType() {
		switch (threat.getType()) {
		case Exploit:
			threatType = TYPE.EXPLOIT;
			riskLevel = RISK.HIGH;
			break;
		case Ransomware:
			threatType = TYPE.RANSOMWARE;
			riskLevel = RISK.HIGH;
			break;
		case Malware:
			threatType = TYPE.MALWARE;
			riskLevel = RISK.HIGH;
			break;
		case Phishing:
			threatType = TYPE.PHISHING;
			riskLevel = RISK.HIGH;
			break;
		case Trojan:
			threatType = TYPE.TROJAN;
			riskLevel = RISK.HIGH;
			break;
		case Virus:
			threatType = TYPE.VIRUS;
			riskLevel = RISK.HIGH;
			break;
		case PUP_SPYWARE:
			threatType = TYPE.PUP_SPYWARE;
			riskLevel = RISK.MEDIUM;
			break;
		case PUP_ADWARE:
			threatType = TYPE.PUP_ADWARE;
			riskLevel = RISK.MEDIUM;
			break;
		case PUP:
			threatType = TYPE.PUP;
			riskLevel = RISK.MEDIUM;
			break;
		case Suspicious:
			threatType = TYPE.SUSPICIOUS;
			riskLevel = RISK.MEDIUM;
			break;
		case Spam:
			threatType = TYPE.SPAM;
			riskLevel = RISK.HIGH;
			break;
		default:
			threatType = TYPE.UNCLASSIFIED;
			riskLevel = RISK.LOW;
		}
		
	}

	public Threat getThreat() {
		return threat;
	}

	/**
	 * Local metadata is ignored, so two wrappers of equal threats are equal; this matches
	 * hashCode.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof VSMThreatImpl))
			return false;

		VSMThreatImpl other = (VSMThreatImpl) object;
		return threat.equals(other.getThreat());
	}

	@Override
	public Category getCategory() {
		return EnumConverter.convertCategory(threat.getCategory());
	}

	@Override
	public String getElementName() {
		return threat.getElementName();
	}

	@Override
	public String getInfectedObjID() {
		return threat.getInfectedObjID();
	}

	@Override
	public String getInfectedObjName() {
		return threat.getInfectedObjName();
	}

	@Override
	public VSMContentType getInfectedObjType() {
		return contentType;
	}

	@Override
	public String getInfectedObjUri() {
		return contentType.getTypeString() + "://" + threat.getInfectedObjID();
	}

	@Override
	public Object getMeta(String key) {
		// Meta set on this object takes precedence over the threat's own meta
		if (metaData.containsKey(key))
			return metaData.getMeta(key);
		// Falls back to the threat's meta only when the key was never put locally.
		return threat.getMeta(key);
	}

	@Override
	public String getName() {
		return threat.getName();
	}

	@Override
	public RISK getRiskLevel() {
		return riskLevel;
	}

	@Override
	public TYPE getType() {
		return threatType;
	}

	@Override
	public String getVariant() {
		return threat.getVariant();
	}

	@Override
	public int getWeight() {
		return threat.getWeight();
	}

	@Override
	public int hashCode() {
		return threat.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void putMeta(String key, Object value) {
		metaData.putMeta(key, value);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match the reads in the parcel constructor: threat first, then metadata.
		dest.writeParcelable(this.threat, flags);
		dest.writeParcelable(this.metaData, flags);
	}

	public VSMThreatImpl(Threat threat) {
		this.threat = threat;
		this.metaData = new VSMMetaData();
		init();

	}

	/**
	 * A null loader falls back to this class's loader. Missing metadata becomes an empty store,
	 * and without a threat the type, risk and content type stay null.
	 */
	private VSMThreatImpl(Parcel in, ClassLoader classLoader) {
		if (classLoader == null) {
			classLoader = this.getClass().getClassLoader();
		}

		this.threat = in.readParcelable(classLoader);

		metaData = in.readParcelable(classLoader);

		if (null == metaData) {
			metaData = new VSMMetaData();
		}

		if (null != threat) {
			this.init();
		}

	}

	public static final Parcelable.ClassLoaderCreator<VSMThreatImpl> CREATOR = new Parcelable.ClassLoaderCreator<VSMThreatImpl>() {

		@Override
		public VSMThreatImpl createFromParcel(Parcel in, ClassLoader loader) {
			return new VSMThreatImpl(in, loader);
		}

		@Override
		public VSMThreatImpl createFromParcel(Parcel source) {
			// The plain variant passes null, so the class's own loader is used for the nested
			// parcelables.
			return new VSMThreatImpl(source, null);
		}

		@Override
		public VSMThreatImpl[] newArray(int size) {
			return new VSMThreatImpl[size];
		}

	};

}
