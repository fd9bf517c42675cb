package com.zenrivio.wp.sdk;

/*
 * Helper class that implements IHTTPRequest. Used for unit testing. This implementation always assumes that:
 * - the HTTP method used is POST
 * - the URL used is a fixed lookup URL
 * - that the data sent starts with a1[LF]a2
 * 
 * It returns a fixed JSON response.
 */
class FixedResponseRequest implements IHttpRequest {

  /**
   * Canned response returned by receive(); mPtr counts the bytes already handed out.
   */
  final byte[] out = "{\"version\":1,\"redirUrl\":\"[<1>][<2>][<3>]\",\"response\":{\"1\":{\"mhr\":\"0\",\"score\":0,\"dst\":\"testurl\"},\"0\":{\"mhr\":\"0\",\"score\":0}}".getBytes();
  int mPtr = 0;

  public FixedResponseRequest() {
  }
  
  /**
   * 
   * @see IHttpRequest#close()
   */
  @Override
  public void close() {
  }

  /**
   * 
   * @see IHttpRequest#isAsynchronous()
   */
  @Override
  public boolean isAsynchronous() {
    return false;
  }

  /**
   * 
   * @see IHttpRequest#receive(byte[] buffer)
   */
  @Override
  public int receive(byte[] buffer) {
    // Returns 0 once the whole response has been read.
    if (mPtr >= out.length) {
      return 0;
    }

    // Copies at most buffer.length bytes per call. With 20 bytes left and a 16-byte buffer, this
    // call gives 16 and the next gives 4.
    int cnt = (out.length - mPtr < buffer.length) ? out.length - mPtr : buffer.length;
    System.arraycopy(out, mPtr, buffer, 0, cnt);
    mPtr += cnt;
    return cnt;
  }

  /**
   * 
   * @see IHttpRequest#send(byte[] buffer)
   */
  @Override
  public void send(byte[] buffer) {
    // The payload must start with a1, LF (10), a2. A buffer shorter than five bytes throws
    // ArrayIndexOutOfBoundsException.
    if (buffer[0] != 'a' ||
        buffer[1] != '1' ||
        buffer[2] != 10 ||
        buffer[3] != 'a' ||
        buffer[4] != '2') {
      throw new RuntimeException("Bad data in send()");
    }
  }

  /**
   * 
   * @see IHttpRequest#setHeaderField(java.lang.String, java.lang.String)
   */
  @Override
  public void setHeaderField(String field, String value) {
  }

  /**
   * 
   * @see IHttpRequest#setMethod(java.lang.String)
   */
  @Override
  public void setMethod(String method) {
    if (! "POST".equals(method)) {
      throw new RuntimeException("BAD method in setMethod");
    }
  }

  /**
   * 
   * @see IHttpRequest#setUrl(java.lang.String)
   */
  @Override
  public void setUrl(String url) {
    // Any other URL fails, including different query parameters or a different order.
    if (! "https://lookup.rating.example/x2?v=1&c=7f68f2d8ad8c20b434a9fa31e3d5c29a&dla=1&spid=test&o=0".equals(url)) {
      throw new RuntimeException ("Bad URL in setUrl");
    }
  }

}
