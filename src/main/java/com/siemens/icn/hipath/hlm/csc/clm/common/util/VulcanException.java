package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Checked exception of the trace library; also turns stack traces into text.
 */
public
class VulcanException extends Exception
{
  public VulcanException
  (
    String message
  )
  {
    super(message);
  } //public VulcanException(String)

  /**
   * @return the printed stack trace of t as text
   */
  public
  static
  String getStackTrace
  (
    Throwable t
  )
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    pw.flush();
    return sw.toString();
  } //public static String getStackTrace(Throwable)

  /**
   * @return the printed stack trace of this exception as text
   */
  public
  String getStackTrace13
  ()
  {
    return getStackTrace(this);
  } //public String getStackTrace13()
} //public class VulcanException
