/*
 * Shared entity under the key overview, sent to android-overview, bundling app package, Android
 * id, telephony, storage and OS version details, make and model, a culture string, a GCM
 * registration id and account types.
 */
package com.renratro.android.pss.report.overview;

import com.renratro.android.pss.report.storage.StorageInfo;
import com.renratro.psscore.datacollection.SharedEntity;

import java.util.List;

public class OverviewReport extends SharedEntity {

	private static final long serialVersionUID = 78850287585006286L;

	public String AppPackageName;

	public String AndroidId;

	public Telephony Telephony;

	public StorageInfo Storage;

	public OsVersion OsVersion;

	public String Make;

	public String Model;

	public String Culture;

	public String GcmRegistrationId;

	public List<Account> Accounts;

	@Override
	public String getListenerUrlPath() {
		return "android-overview";
	}

	@Override
	public String getKey() {
		return "overview";
	}
}
