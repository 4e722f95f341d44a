package com.siemens.icn.hipath.hlm.csc.clm.core.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The stored settings, read from PersistentData.properties in the working directory.
 */
public
class PersistentData
{
  private static final String FILE_NAME = "PersistentData.properties";

  private Properties data = new Properties();

  /**
   * Reads the stored settings; a missing or unreadable file leaves none.
   */
  public
  void loadData
  ()
  {
    File f = new File(FILE_NAME);
    if (!f.isFile())
      return;
    try (InputStream in = new FileInputStream(f))
    {
      data.load(in);
    }
    catch (IOException e)
    {
      System.err.println("PersistentData: cannot read " + f.getAbsolutePath() + ": " + e);
    }
  } //public void loadData()

  /** @return the stored number of trace files, 0 when none is stored */
  public int getTraceFiles
  ()
  {
    return getInt("traceFiles");
  } //public int getTraceFiles()

  /** @return the stored number of entries per trace file, 0 when none is stored */
  public int getTraceEntries
  ()
  {
    return getInt("traceEntries");
  } //public int getTraceEntries()

  private int getInt
  (
    String key
  )
  {
    try
    {
      return Integer.parseInt(data.getProperty(key, "0").trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  } //private int getInt(String)
} //public class PersistentData
