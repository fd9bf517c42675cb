/*
 * Reports the SDK version as one fixed string.
 */
package com.evdedex.mobile.android;

public class Version
{
  public static String get()
  {
    return "1.5.319";
  }
}
