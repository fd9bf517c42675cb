/*
 * Holds a logging on/off flag, a click count, a click time span and a logging duration as
 * read-only values, with a toString that prints all four.
 */
package com.ixsarix.utils.logging;

public class LoggingConfig {
	
	private boolean enable_feature;
	private long clicks;
	private long clicks_span;
	private long logging_duration;

	/**
	 * Sets nothing, so a fresh instance reports logging off and zero for each count, span and
	 * duration.
	 */
	public LoggingConfig() {
	}
	
	public boolean isLoggingEnabled(){
		return enable_feature;
	}
	public long getNumberOfClicks(){
		return clicks;
	}
	public long getClicksTimeSpan(){
		return clicks_span;
	}
	public long getLoggingDuration(){
		return logging_duration;
	}
	@Override
	public String toString() {
		return "LoggingConfig [enable_feature=" + enable_feature + ", clicks="
				+ clicks + ", clicks_span=" + clicks_span
				+ ", logging_duration=" + logging_duration + "]";
	}
	
}
