/*
 * Common base for the on-access scanners: it holds the application context and the realtime
 * manager, and declares the enable, disable and destroy lifecycle plus getType.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.vsm.sdk.RealtimeScanMgr;

public abstract class OasScanBase {
	protected RealtimeScanMgr mOasMgr = null;
	protected Context mContext = null;
	protected boolean mEnabled = false;

	public abstract void destroy() ;
	
	public abstract void disable() ;
	
	public abstract void enable() ;
	
	public abstract String getType() ;
	
	public OasScanBase(Context context, RealtimeScanMgr oasMgr) {
		mContext = context.getApplicationContext() ;
		mOasMgr = oasMgr ;
	}
}
