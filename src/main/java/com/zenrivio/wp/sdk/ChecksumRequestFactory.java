package com.zenrivio.wp.sdk;

/**
 * Factory that knows to create ChecksumRequest objects. 
 * 
 */
class ChecksumRequestFactory implements IHttpRequestFactory {
  /**
   * @see IHttpRequestFactory#newRequest()
   */
  @Override
  public IHttpRequest newRequest() {
    // A fresh request per call, so mUrl starts null and setUrl() accepts one URL.
    return new ChecksumRequest();
  }
}
