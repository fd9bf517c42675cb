package com.zenrivio.wp.sdk;

/**
 * Factory that creates no requests
 */
class ConfigurationFactory implements IHttpRequestFactory {
  /**
   * @see IHttpRequestFactory#newRequest()
   */
  @Override
  public IHttpRequest newRequest() {
    // Always returns null, so no request is ever made through it.
    return null;
  }

}
