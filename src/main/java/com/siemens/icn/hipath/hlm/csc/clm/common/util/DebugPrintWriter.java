package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import com.siemens.icn.hipath.hlm.csc.clm.Version;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes a trace file that is well-formed XML after every line: the closing tags always sit at the
 * end, and println seeks back over them, writes the line and appends them again.
 */
public 
class DebugPrintWriter
{
  //------------------------------------------------------------------------------------------------------
  // Variables
  //------------------------------------------------------------------------------------------------------

  /** Shared by all writers and by Debug's entries; not thread-safe, so used only in formatDate. */
  private static final SimpleDateFormat myFormatter = new SimpleDateFormat("dd.MM.yyyy 'at' HH:mm:ss");

  static String formatDate(Date date)
  {
    synchronized (myFormatter)
    {
      return myFormatter.format(date);
    }
  }

  /**
   * Opened in "rwd" mode, so every write reaches the storage device before returning; flush() has
   * nothing to do.
   */
  private RandomAccessFile fileOut = null;
  /** name of the trace file */
  private String name = null;
  private int blockCounter = 0;

  /** number of entries per DebugEntryBlock */
  private static final int MAX_BLOCK_SIZE = 10;

  public
  String getName
  ()
  {
    return name;
  } //String getName()

  //------------------------------------------------------------------------------------------------------
  // Methods
  //------------------------------------------------------------------------------------------------------

  private
  synchronized
  void write
  (
    String msg
  )
  throws IOException
  {
    if (isValid())
      fileOut.writeBytes(msg);
  } //private synchronized void write(String)

  /**
   * 37 characters. writeBytes writes one byte per character, so this is also its byte length in
   * the file, which removeClosedTags relies on.
   */
  public static final String closeingTags =
    "</DebugEntryBlock>\n"
    + "</DebugEntryList>\n";

  private
  synchronized
  void closeOpenTags
  ()
  throws IOException
  {
    if (isValid())
    {
      write(closeingTags);
    }
  } //private synchronized void closeOpenTags()

  private
  synchronized
  void removeClosedTags
  ()
  throws IOException
  {
    if (isValid())
    {
      long len = fileOut.length();
     // Moves the write pointer onto the closing tags so the next write overwrites them. The file
     // must end exactly with closeingTags.
     if (len > closeingTags.length())
        fileOut.seek(len - closeingTags.length());
    }
  } //private synchronized void removeClosedTags()


  public DebugPrintWriter(java.lang.String filename)
  {
    try
    {
      createParents(filename);

      File f = new File(filename);
      // A reused rotation slot is deleted first; opening without deleting would not truncate, and
      // old bytes past the new end would remain.
      if (f.length() > 0)
        f.delete();

      fileOut = new RandomAccessFile(filename, "rwd");
      // writeBytes keeps only the low byte of each character, which matches the declared
      // ISO-8859-1 encoding.
      write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
      // Relative to the dated run directory, so the stylesheet is expected in the trace base
      // directory.
      write("<?xml-stylesheet type=\"text/xsl\" href=\"../trace.xsl\"?>\n");
      write("<DebugEntryList>\n");
      write("<APS>" + Version.baseVersion() + "</APS>\n");
      write("<DisplayVersion>" + Version.displayVersion + "</DisplayVersion>\n");
      write("<Start>" + formatDate(new Date()) + "</Start>\n");
      write("<DebugEntryBlock>\n");
      // The file is closed off right away, so it is valid XML even with no entries.
      closeOpenTags();

      blockCounter = 1;
      name = filename;
    }
    catch (IOException e)
    {
      // Failure closes an opened file and leaves the writer invalid; every later call checks
      // isValid() and does nothing.
      close();
      fileOut = null;
      System.err.println(e.toString() + " filename = '" + filename + "'\n"
            + VulcanException.getStackTrace(e));
    }
  } //public DebugPrintWriter(java.lang.String)

  private synchronized void createParents(String filename)
  {
    String sep = System.getProperties().getProperty("file.separator");
    // filename must use the platform separator, or no parent directory is created.
    int i = filename.lastIndexOf(sep);
    if (i != -1)
    {
      String parentName = filename.substring(0, i);
      File parent = new File(parentName);
      parent.mkdirs();
    }
  }

  public
  synchronized
  int getBlockCounter
  ()
  {
    return blockCounter;
  } //int getBlockCounter()

  /**Make sure, the File fileOut is not null
   */
  public
  synchronized
  boolean isValid
  ()
  {
    return fileOut != null;
  } //boolean isValid()

  public
  void finalize
  ()
  throws Throwable
  {
    super.finalize();
    System.err.println("Finalize this = " + this);
    close();
  } //public void finalize()

  /**
   * close out the stream
   */
  public synchronized void close()
  {
    if (isValid())
    {
      try
      {
        fileOut.close();
        fileOut = null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  } //public synchronized void close()

  /**
   * Print current line into open block of trace file
   * @param line
   */
  public synchronized void println(String line)
  {
    if (isValid())
    {
      try
      {
        removeClosedTags();

        write(line + "\n");

        // blockCounter starts at 1, so a new DebugEntryBlock begins after the 10th, 20th, ...
        // line.
        if ((blockCounter++ % MAX_BLOCK_SIZE) == 0)
        {
          write("</DebugEntryBlock>\n");
          write("<DebugEntryBlock>\n");
        }

        closeOpenTags();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  } //public synchronized void println(String)

  public
  synchronized
  void flush
  ()
  {
    if (isValid())
    {
      // nothing to do, the file is opened in "rwd" mode
    }
  } //void flush()
} //public class DebugPrintWriter
