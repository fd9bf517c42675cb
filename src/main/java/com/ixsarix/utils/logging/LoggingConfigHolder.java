/*
 * Wraps one LoggingConfig created at construction and hands out that same instance. toString
 * delegates to it, or prints null when it is absent.
 */
package com.ixsarix.utils.logging;

public class LoggingConfigHolder{
	
	private LoggingConfig logging_config = null;
	
	public LoggingConfigHolder() {
		logging_config = new LoggingConfig();
	}
	public LoggingConfig getLoggingConfig(){
		return logging_config;
	}
	@Override
	public String toString() {
		return (logging_config != null)? logging_config.toString():"null";
	}
}
