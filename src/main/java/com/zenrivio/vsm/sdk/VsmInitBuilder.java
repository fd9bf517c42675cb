/*
 * Callbacks bracketing initialization, reporting each named manager object as created.
 */
package com.zenrivio.vsm.sdk;

public interface VsmInitBuilder {

	void onInitializationBegin();
	
	void onVsmMgrCreated(String name, Object obj);
	
	void onInitializationEnd();
	
}
