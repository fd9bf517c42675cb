package com.zenrivio.framework;

import com.zenrivio.component.Component;

import java.util.Collection;

/**
 * Supplies the framework's services and maps an intent string to a service name.
 */
public interface FrameworkBuilder extends Component {
	Collection<Delegable> getServices();
	
	String getServiceName(String intent);
	
	Collection<Object> getServiceChildren(String name);
}
