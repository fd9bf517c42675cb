package com.zenrivio.wp.sdk;

/**
 * Records parser events as text: "so|", "eo|", "sa|", "ea|", "key:" and "v=value|". A key has no
 * bar, so key "abcd" with value 1 gives "abcd:v=1|".
 */
class TestObserver implements ResponseParser.IObserver {
  /**
   * A buffer that records the parser events as text
   */
  private StringBuilder mData;

  /**
   * Constructor
   */
  public TestObserver() {
    mData = new StringBuilder();
  }

  /**
   * - write a non-value label to the output data stream
   * 
   * @see ResponseParser.IObserver#addObject(java.lang.String)
   */
  @Override
  public void addObject(String o) throws ResponseParser.FormatException {
    mData.append(o + ":");
  }

  /**
   * @see ResponseParser.IObserver#endArray()
   */
  @Override
  public void endArray() {
    mData.append("ea|");
  }

  /**
   * @see ResponseParser.IObserver#endObject()
   */
  @Override
  public void endObject() {
    mData.append("eo|");
  }

  /**
   * - writes a new value on the output data stream
   * 
   * @see ResponseParser.IObserver#setValue(java.lang.String)
   */
  @Override
  public void setValue(String v) throws ResponseParser.FormatException {
    mData.append("v=" + v + "|");
  }

  /**
   * @see ResponseParser.IObserver#setValue(boolean)
   */
  @Override
  public void setValue(boolean v) throws ResponseParser.FormatException {
    mData.append("v=" + String.valueOf(v) + "|");
  }

  /**
   * @see ResponseParser.IObserver#setValue(int)
   */
  @Override
  public void setValue(int v) throws ResponseParser.FormatException {
    // Ints print without a decimal, so the parser must call this overload for 1 to appear as "v=1"
    // rather than "v=1.0".
    mData.append("v=" + String.valueOf(v) + "|");
  }

  /**
   * @see ResponseParser.IObserver#setValue(double)
   */
  @Override
  public void setValue(double v) throws ResponseParser.FormatException {
    mData.append("v=" + String.valueOf(v) + "|");
  }

  /**
   * @see ResponseParser.IObserver#startArray()
   */
  @Override
  public void startArray() {
    mData.append("sa|");
  }

  /**
   * @see ResponseParser.IObserver#startObject()
   */
  @Override
  public void startObject() {
    mData.append("so|");
  }

  /**
   * @return buffer mData
   */
  public StringBuilder getBuffer() {
    return mData;
  }

}
