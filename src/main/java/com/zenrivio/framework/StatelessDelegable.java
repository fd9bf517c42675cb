package com.zenrivio.framework;

/**
 * For delegates with no state: initialize and reset are final no-ops.
 */
public abstract class StatelessDelegable implements Delegable 
{       
	public final void initialize() { }

	public final void reset() { }

	public void onConfigurationChanged() { }
	
	public void onLowMemory() { }
}
