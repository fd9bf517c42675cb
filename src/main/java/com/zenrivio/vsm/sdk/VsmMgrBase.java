package com.zenrivio.vsm.sdk;

/**
 * Abstract superclass of VirusScan Manager classes
 */
public abstract class VsmMgrBase {
	// shared by all managers
	protected static boolean active = false;
	
	/**
	 * The flag is static, so deactivating one manager marks all of them inactive. Only this
	 * instance gets onInactive, and it gets it on every false call, even when the flag was already
	 * false.
	 */
	protected void setActive(boolean active ) {
		VsmMgrBase.active = active;
		if( !active ) {
			onInactive();
		}
	}
	
	protected boolean isActive() {
		return active;
	}
	
	protected abstract void onInactive();
}
