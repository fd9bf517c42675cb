package com.zenrivio.wp.sdk;

/**
 * Receives the rating SDK's log messages.
 */
public interface ILogger {
  void log(String msg);
}
