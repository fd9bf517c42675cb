package com.zenrivio.wp.sdk;

/**
 * Makes the HTTP request objects the rating SDK sends its queries with.
 */
public interface IHttpRequestFactory {
  /**
   * @return a new request, or null when this factory makes none
   */
  IHttpRequest newRequest();
}
