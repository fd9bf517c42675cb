package com.zenrivio.framework;

import com.zenrivio.component.Component;

/**
 * Named component with lifecycle callbacks driven by the framework.
 */
public interface Delegable extends Component {
	String getName();
	
	void initialize();
	
	void reset();
	
	void onConfigurationChanged();
	
	void onLowMemory();
}
