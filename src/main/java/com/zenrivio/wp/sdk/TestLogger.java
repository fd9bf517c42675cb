/*
 * Test logger that keeps only the most recently logged message.
 */
package com.zenrivio.wp.sdk;

class TestLogger implements ILogger {
  public String mMsg;

  /**
   * 
   * @see ILogger#log(java.lang.String)
   */
  @Override
  public void log(String msg) {
    mMsg = msg;
  }

}
