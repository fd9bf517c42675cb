package com.zenrivio.wp.sdk;

/**
 * Factory that knows to create FixedResponseRequest objects
 */
class FixedResponseRequestFactory implements IHttpRequestFactory {
  /**
   * @see IHttpRequestFactory#newRequest()
   */
  @Override
  public IHttpRequest newRequest() {
    // A fresh request per call, so each one reads the response from byte 0.
    return new FixedResponseRequest();
  }

}
