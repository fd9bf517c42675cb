/*
 * Names a storage area "vpn.license" for VPN license values, built on NamedPrefStorage.
 */
package com.zenrivio.android.vpn.settings;

import android.content.Context;

import com.zenrivio.android.storage.NamedPrefStorage;

public class VPNLicense extends NamedPrefStorage {

	public VPNLicense(Context context) {
		super(context, "vpn.license");
	}
}
