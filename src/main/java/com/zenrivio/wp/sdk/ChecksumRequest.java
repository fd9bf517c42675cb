package com.zenrivio.wp.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 *  Checks the checksum in the URL and the encoded data it is sent, and returns a fixed response.
 */
class ChecksumRequest implements IHttpRequest {

  /**
   * Canned response for receive(). mUrl holds the single URL, which must be set before send()
   * compares it.
   */
  final byte[] out = "{\"version\":1,\"redirUrl\":\"[<1>][<2>][<3>]\",\"response\":{\"1\":{\"mhr\":\"0\",\"score\":0,\"dst\":\"testurl\"},\"0\":{\"mhr\":\"0\",\"score\":0}}".getBytes();
  int mPtr = 0;
  String mUrl = null;
  private static final String mClientKey = "test";

  public ChecksumRequest() {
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
    if (mPtr >= out.length) {
      return 0;
    }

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
    // Lowercase hex digits, high nibble first, so byte 0xA7 becomes "a7". The masks keep a
    // negative byte from sign-extending.
    char[] hexCode = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e) {
      // pretty much can't happen
      throw new RuntimeException("MD5 hash algoritm is not supported");
    }

    // Calculates the check sum of string
    md5.update(mClientKey.getBytes());
    // The digest covers the client key followed by the payload. It must be taken before the
    // payload is altered in place below.
    byte[] hash = md5.digest(buffer);

    StringBuilder md5OutBuf = new StringBuilder(hash.length*2);
    for (int i = 0; i < hash.length; i++) {
      md5OutBuf.append(hexCode[(hash[i] & 0xF0) >> 4]);
      md5OutBuf.append(hexCode[hash[i] & 0x0F]);
    }
    String cheksumStr = md5OutBuf.toString();
    // The expected URL carries the 32 hex digits of the MD5 result after c=.
    String url = String.format("http://lookup.rating.example/x2?v=%s&c=%s&spid=%s&o=%s", "1", cheksumStr, mClientKey, "1");
    
    // Check if the given URL is equal to generated URL
    if (!mUrl.equals(url)) {
      throw new RuntimeException("testSDK1: check sum is incorrect in the URL");
    }
    
    
    // deterministic cipher RC4 encoding/encryption
    if (buffer.length < 10)
      throw new RuntimeException("testSDK1: send() expects byte array to have at least 10 bytes.");

    // the first four bytes, inverted in place, form the cipher seed
    buffer[0] ^= 0xFF;
    buffer[1] ^= 0xFF;
    buffer[2] ^= 0xFF;
    buffer[3] ^= 0xFF;

    // Big-endian int from the inverted bytes. For example, 00 01 02 03 become FF FE FD FC, giving
    // 0xFFFEFDFC, a negative int.
    int key =
        ((buffer[0] & 0xFF) << 24)
        | ((buffer[1] & 0xFF) << 16)
        | ((buffer[2] & 0xFF) << 8)
        | (buffer[3] & 0xFF);

    (new WPConfiguration.ObfArc4(mClientKey.getBytes(), key)).encodeInPlace(buffer);
    

    // After decoding in place, bytes 5 to 9 must read a1, LF, a2.
    if (buffer[5] != 'a' ||
        buffer[6] != '1' ||
        buffer[7] != 10 ||
        buffer[8] != 'a' ||
        buffer[9] != '2') {
      throw new RuntimeException("testSDK1: Bad data in send()");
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
      throw new RuntimeException("testSDK1: BAD method in setMethod");
    }
  }

  /**
   * 
   * @see IHttpRequest#setUrl(java.lang.String)
   */
  @Override
  public void setUrl(String url) {
    // Only one URL per request; a second setUrl() throws.
    if (null == mUrl) {
      mUrl = url;
    }
    else {
      throw new RuntimeException ("URL null in testSDK1(): setUrl()");
    }
  }

}
