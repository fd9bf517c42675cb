/*
 * Abstracts one HTTP exchange: set the URL, method and headers, send the body, receive into caller
 * buffers, then close.
 */
package com.zenrivio.wp.sdk;

public interface IHttpRequest {
	void send(byte[] data) throws Exception;

	int receive(byte[] buffer) throws Exception;

	void setUrl(String url);

	void setMethod(String method);

	void setHeaderField(String name, String value);

	void close();

	boolean isAsynchronous();
}
