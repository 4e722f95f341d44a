package com.siemens.icn.hipath.hlm.csc.clm.common.util;

/**
 * Java side of the native library clmwin, which answers installation values such as
 * "tomcat_home". Without the library the first use throws UnsatisfiedLinkError.
 */
public
class PackageData
{
  static
  {
    System.loadLibrary("clmwin");
  }

  /**
   * @return the value of key, or a text starting with "Could not find" when there is none
   */
  public static native String getValue(String key);
} //public class PackageData
