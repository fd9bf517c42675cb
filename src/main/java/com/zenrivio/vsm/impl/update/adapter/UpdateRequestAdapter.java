/*
 * Builds an update request for the update manager from an SDK request. It turns the SDK proxy
 * settings into an McsProxy and keeps the SDK request so that UpdateStateAdapter can recover it
 * from a running task.
 */
package com.zenrivio.vsm.impl.update.adapter;

import app.manager.UpdateManager.UpdateRequest;

import com.zenrivio.mcs.engine.McsEnv.McsProxy;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateProxy;
import com.zenrivio.sdk.vsm.manager.VSMUpdateManager.VSMUpdateRequest;

public class UpdateRequestAdapter extends UpdateRequest {

	private VSMUpdateRequest request;

	public UpdateRequestAdapter(VSMUpdateRequest aRequest, int scannerID,
			String oldVersion, String newVersion, String cookie,
			String host, String path, boolean useDelta, int lastBackoffTimeSec) {
		// toMcsProxy runs as an argument to the super constructor, before this object exists,
		// which is why it is static and request is assigned only afterwards.
		super(scannerID, oldVersion, newVersion, cookie, host, path,
				toMcsProxy(aRequest), useDelta, lastBackoffTimeSec);
		this.request = aRequest;
	}

	public VSMUpdateRequest getRequest() {
		return request;
	}

	private static McsProxy toMcsProxy(VSMUpdateRequest aRequest) {
		if (aRequest == null) {
			return null;
		}
		VSMUpdateProxy vsmUpdateProxy = aRequest.getProxy();
		if (vsmUpdateProxy == null) {
			return null;
		}

		McsProxy mcsProxy = new McsProxy();
		McsProxy.PROXY_TYPE proxyType =null;
		
		// Every proxy type other than SOCKS, including null, becomes HTTP.
		proxyType =
                (vsmUpdateProxy.getProxyType() == VSMUpdateProxy.PROXY_TYPE.SOCKS) ? 
                        McsProxy.PROXY_TYPE.SOCKS : McsProxy.PROXY_TYPE.HTTP;
                        
		mcsProxy.mProxyType = proxyType;
		mcsProxy.mAddress = vsmUpdateProxy.mProxyAddress;
		// SOCKS proxies always get SOCKS_NONE auth, even though a user name and password are still
		// copied below; HTTP proxies get HTTP_BASIC only for BASIC.
		if (McsProxy.PROXY_TYPE.SOCKS == proxyType) {
			mcsProxy.mAuthType = McsProxy.AUTH_TYPE.SOCKS_NONE;
		} else {
			mcsProxy.mAuthType =
                (vsmUpdateProxy.mHttpProxyAuthType == VSMUpdateProxy.HTTP_PROXY_AUTH_TYPE.BASIC) 
                        ? McsProxy.AUTH_TYPE.HTTP_BASIC : McsProxy.AUTH_TYPE.HTTP_NONE;                			
		}
		mcsProxy.mPort = vsmUpdateProxy.mProxyPort;
		mcsProxy.mUserName = vsmUpdateProxy.mProxyUserName;
		mcsProxy.mPassword = vsmUpdateProxy.mProxyPassword;
		return mcsProxy;
	}

}
