package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The trace settings of one creator class, kept in the file "creator.properties" of a directory.
 */
public
class TraceInfo
{
  private String  creator;
  private int     level;
  private boolean beVisible;
  private boolean beVerbose;

  public TraceInfo
  (
    String creator,
    int level,
    boolean beVisible,
    boolean beVerbose
  )
  {
    this.creator = creator;
    this.level = level;
    this.beVisible = beVisible;
    this.beVerbose = beVerbose;
  } //public TraceInfo(String, int, boolean, boolean)

  public int getLevel
  ()
  {
    return level;
  } //public int getLevel()

  public boolean getBeVisible
  ()
  {
    return beVisible;
  } //public boolean getBeVisible()

  public boolean getBeVerbose
  ()
  {
    return beVerbose;
  } //public boolean getBeVerbose()

  /**
   * Writes the settings into dir, which is created when missing; a failure is only reported.
   */
  public
  void save
  (
    String dir
  )
  {
    File d = new File(dir);
    d.mkdirs();
    Properties p = new Properties();
    p.setProperty("level", Integer.toString(level));
    p.setProperty("beVisible", Boolean.toString(beVisible));
    p.setProperty("beVerbose", Boolean.toString(beVerbose));
    try (OutputStream out = new FileOutputStream(new File(d, creator + ".properties")))
    {
      p.store(out, "trace settings of " + creator);
    }
    catch (IOException e)
    {
      System.err.println("TraceInfo: cannot save " + creator + " in " + dir + ": " + e);
    }
  } //public void save(String)

  /**
   * @return the settings kept for creator in dir, null when none are kept
   */
  public
  static
  TraceInfo load
  (
    String dir,
    String creator
  )
  throws IOException
  {
    File f = new File(dir, creator + ".properties");
    if (!f.isFile())
      return null;
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(f))
    {
      p.load(in);
    }
    return new TraceInfo(creator,
                         Integer.parseInt(p.getProperty("level")),
                         Boolean.valueOf(p.getProperty("beVisible")).booleanValue(),
                         Boolean.valueOf(p.getProperty("beVerbose")).booleanValue());
  } //public static TraceInfo load(String, String)
} //public class TraceInfo
