package com.siemens.icn.hipath.hlm.csc.clm.common.util;

import com.siemens.icn.hipath.hlm.csc.clm.core.data.PersistentData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Per-creator trace channel. Each instance keeps its last MAX_DEBUG_MESSAGE_ENTRIES entries in
 * memory, appends every entry as XML to its own rotating set of trace files and echoes it to
 * System.out. All instances are registered in debugEntities under classMonitor.
 */
public 
class Debug
{
  /** min number of trace files value */
  public static final int TRACEFILEQUANT_MIN = 2;
  
  /** max number of trace files value */
  public static final int TRACEFILEQUANT_MAX = 200;

  /** default nuber of trace files value */
  public static final int TRACEFILEQUANT_DEF = 3;

  /** min number of trace entries value */
  public static final int TRACEENTRIES_MIN = 200;

  /** max number of trace entries value */
  public static final int TRACEENTRIES_MAX = 10000;

  /** default number of trace entries value */
  public static final int TRACEENTRIES_DEF = 1000;

  /****************************************************************************
   * Inner class TraceDirs is the only one who can delete the contents
   * of a Trace Dir
   *
   */
  private static  class TraceDirs implements Comparator
  {
    /** name of dir */
    private File name;
    /** modification time of Dir */
    private long modTime;

    /**
     * Only used as comparator and factory for cleanUp; name stays null, so delete() must not be
     * called on an instance built this way.
     */
    public TraceDirs
    ()
    {
      name = null;
      modTime = 0;
    }
    /**
     * creates the class combination of File name and its modification time
     * @param f dir in which trace files are
     */
    public TraceDirs
    (
        File f
    )
    {
      // A null file leaves name null and modTime 0.
      if ((f != null))
      {
        name = f;
        modTime = f.lastModified();
      }
    }


    /****************************************************************************
     * deletes complete directory with all files
     * @return the return value is TRUE if the directory is deleted or is no directory, FALSE if not
     */
    public boolean delete
    ()
    {
      // listFiles() returns null when name is not a directory. Only direct children are removed,
      // so a child directory that still has content is left, and then name.delete() returns false.
      File[] files = name.listFiles();
      if (files != null)
      {
        for (int j=0; j < files.length; j++)
        {
          files[j].delete();
        }
      }
      // A plain file in the trace base dir is not removed; it only reports success.
      if (name.isDirectory())
        return name.delete();
      else
        return true;
    }
    /**
     * Creates a array of TraceDirs from a array of dirs
     * @param files is the array of Files from the corresponding directory
     * @return the return value is a Array of TraceDirs
     */
    public TraceDirs[] create
    (
        File[] files
    )
    {
      // Null input gives a null result, which cleanUp checks for.
      TraceDirs[] dirs=null;
      if (files != null)
      {
        dirs = new TraceDirs[files.length];
        for (int j=0; j < files.length; j++)
        {
          dirs[j] = new TraceDirs(files[j]);
        }
      }

      return dirs;
    }
    //------------------------------------------------------------------------------------------------------
    // Implementation of interface java.util.Comparator
    //------------------------------------------------------------------------------------------------------
    /**
     * compares two objects TraceDirs with corresponding modification times,
     * so that the newest dir comes first
     * @param o1 must be from type TraceDirs
     * @param o2 must be from type TraceDirs
     * @return the return value is
     * <p> 1 if o1.modTime <  o2.modTime
     * <p> 0 if o1.modTime == o2.modTime
     * <p>-1 if o1.modTime >  o2.modTime
     * @exception ClassCastException
     */
    public int compare
    (
        Object o1,
        Object o2
    )
    throws ClassCastException
    {
      int result=0;

      TraceDirs fn1 = (TraceDirs)o1;
      TraceDirs fn2 = (TraceDirs)o2;

      // Descending order by modification time. Example: o1 at 100 and o2 at 200 give modDiff 100
      // and result 1, so o1 sorts after the newer o2.
      long modDiff = fn2.modTime - fn1.modTime;
      if (modDiff > 0)
        result = 1;
      else if (modDiff < 0)
        result = -1;

      return result;
    }

    public boolean equals
    (
        Object obj
    )
    {
      boolean result=false;

      // Equality means equal modification time; obj must be a TraceDirs or the cast in compare
      // throws.
      result = (compare(this, obj) == 0);

      return result;
    }

    //------------------------------------------------------------------------------------------------------
    // End of implementation of interface java.util.Comparator
    //------------------------------------------------------------------------------------------------------

    public String toString()
    {
      return "b: " + name + " mt = " + modTime;
    }
  } //class TraceDirs

  //------------------------------------------------------------------------------------------------------
  // Begin: Definition of inner class Debug.Entry
  //------------------------------------------------------------------------------------------------------
  /**
   * Entry holds the trace message data
   */
  public class Entry
  {
    private long   myID;
    private String myCreator;
    private String myThread;
    private String msg;
    private int    vLevel;

    private Date   timeStamp;
    private String stackTrace;
    private int    entryNo;

    //------------------------------------------------------------------------------------------------------
    // Constructors of class Entry
    //------------------------------------------------------------------------------------------------------
    public Entry
    (
      long id,
      String creator,
      String thread,
      String message,
      int level,
      String stackTraceText
    )
    {
      this.myID = id;
      this.myCreator = creator;
      this.myThread = thread;
      this.vLevel = level;
      this.msg = message;
      timeStamp = new Date();
      stackTrace = stackTraceText;
      // -1 marks an entry not yet numbered; insertEntry assigns the real number.
      entryNo = -1;
    } //Constructor Entry(long, String, String, String, int, String)


  /**
   * Keeps the given timestamp instead of the creation time, so copy() preserves when the original
   * was logged.
   */
  private Entry( long id, String creator, String thread,
                String message, int level, String stackTraceText,
                Date time)
  {
    this(id, creator, thread, message, level, stackTraceText);
    this.timeStamp = time;
  } //private Constructor Entry(long, String, String, String, int, String, Date)

    //------------------------------------------------------------------------------------------------------
    // End of constructors of class Entry
    //------------------------------------------------------------------------------------------------------

  private 
  String createTag
  (
    String tagName,
    String tagValue
  )
  {
    // tagValue is inserted verbatim; a null value appears as the text null.
    return "<" + tagName + ">" + tagValue + "</" + tagName + ">";
  } //private String createTag(String, String)


  private 
  String convertEmbeddedCDATA
  (
      String s
  )
  {
    StringBuffer sb ;
    sb = new StringBuffer();
    sb.append(s);

    int i,l;
    // msg is wrapped in a CDATA section, and an embedded "]]>" would end that section early. Each
    // pass rewrites the first opening marker left and the first "]]>" in the buffer. The loop ends
    // because the replacement no longer contains "<![CDATA[". Example: "a<![CDATA[b]]>c" becomes
    // "a&lt;![CDATA[b]]&gt;c". A "]]>" left over, without an opening marker, is rewritten after it.
    while ( sb.indexOf("<![CDATA[") >= 0) {
        i = sb.indexOf("<![CDATA[");
        l = "<![CDATA[".length();
        sb = sb.replace(i, i+l, "&lt;![CDATA[");
        
        i = sb.indexOf("]]>");
        l = "]]>".length();
        if (i != -1)
          sb = sb.replace(i, i+l, "]]&gt;");
    }
    while ((i = sb.indexOf("]]>")) >= 0)
      sb = sb.replace(i, i+"]]>".length(), "]]&gt;");
    return sb.toString();
  }
  
  private 
  String createCDATATag
  (
    String tagName,
    String tagValue
  )
  {
    return "<" + tagName + "><![CDATA[" + tagValue + "]]></" + tagName + ">";
  } //private String createCDATATag(String, String)

  
  /**
   * Return an XML representation of the Debug entry.
   * @return the entry as XML element
   */
  public String toXML()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("    <Entry>\n");
    sb.append("        ").append(createTag("creator", myCreator)).append("\n");
    sb.append("        ").append(createTag("entryNo", Integer.toString(entryNo))).append("\n");
    sb.append("        ").append(createTag("date", DebugPrintWriter.formatDate(timeStamp))).append("\n");
    sb.append("        ").append(createTag("rawDate", Long.toString(timeStamp.getTime()))).append("\n");
    sb.append("        ").append(createTag("thread", myThread)).append("\n");
    sb.append("        ").append(createTag("id", Long.toString(myID))).append("\n");
    sb.append("        ").append(createTag("level", Integer.toString(vLevel))).append("\n");
    sb.append("        ").append(createCDATATag("msg", convertEmbeddedCDATA(msg))).append("\n");
   
    // The stackTrace element is written only when a stack was captured.
    if (stackTrace!=null )
    {
      sb.append("        ").append(createTag("stackTrace", stackTrace)).append("\n");
    }
    
    sb.append("    </Entry>");
    
      return sb.toString();
  } //String toXML()
  
  /**
   * Return the String representation of the Debug entry.
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    String genDate = DebugPrintWriter.formatDate(timeStamp);
    String all = "\n###  " + myCreator + ": [" + myThread + ", ID-" + myID + ", L-" + vLevel + "]\n" +
                 entryNo + "(" + genDate + "): " + msg ;
    if (stackTrace!=null )
    {
      all += stackTrace;
    }
    return all;
  } //toString()



  /**
   * Produces a message split into lines of at most 75 characters
   */
  public String toBlockedString
  ()
  {
    String totalBlock = null;
    String headLine = blockIt(myCreator  + ": [" + myThread + ", ID-" + myID + ", L-" + vLevel + "]");
    String blockedMsg = blockIt("   " + entryNo + ": " + msg );
    if (stackTrace!=null )
    {
      String blockedST = stackTrace;
      totalBlock =
        headLine  + "\n" + blockedMsg + "\n"
        + "###\n"
        + "### Stack-Trace:\n" + blockedST + "\n"
        + "###";
    }
    else
    {
      totalBlock =
        headLine  + "\n" + blockedMsg + "\n"
        + "###";
    }
    return totalBlock;
  } //String toBlockedString()

  /**
   * Splits into lines of 75 characters, each prefixed by "### ". Example: 160 characters give
   * lines of 75, 75 and 10; 75 characters or fewer give one line.
   */
  private 
  String blockIt
  (
      String fullMsg
  )
  {
    StringBuffer sb = new StringBuffer();
    int len = fullMsg.length();
    int start = 0; //startIndex of substring
    int delta = 75; //take substring of length exactly 75
    int end = start + delta;
    if (len > delta)
    {
      if (end >= len) end = len -1;
      sb.append("### ").append(fullMsg.substring(start, end));
      start = end;
      while (start < len)
      {
        end = start + delta;
        if (end >= len) end = len;
        sb.append("\n### " + fullMsg.substring(start , end));
        start = end;
      }
    }
    else
      sb.append("### ").append(fullMsg);

    return sb.toString();
  } //String blockIt(String)

  /**
   * Produces a short one-line trace message.
   */
  public String toShortString
  ()
  {
    return "[" + myThread + ", ID-" + myID + ", L-" + vLevel + "] : " + entryNo + ": " + msg;
  } //String toShortString()

  public int getLevel
  ()
  {
    return vLevel;
  } //getLevel

  public Date getTimeStamp
  ()
  {
    return timeStamp;
  } //Date getTimeStamp()

  public String getMessage
  ()
  {
    return msg;
  } //String getMessage()

  public long getID
  ()
  {
    return myID;
  } //long getID()

  public String getCreator
  ()
  {
    return myCreator;
  } //String getCreator()

  public String getThread
  ()
  {
    return myThread;
  } //String getThread()

  public
  void setMessage
  (
    String m
  )
  {
    msg = m;
  } //void setMessage(String)

  public
  Object copy()
  {
    // The copy keeps the original timestamp and entry number.
    Entry copy = new Entry(this.myID, this.myCreator, this.myThread, this.msg, this.vLevel, this.stackTrace, this.timeStamp);
    copy.setEntryNo(this.entryNo);
    return copy;
  } //Object copy()

  /**
   * Set an ascending Number which is the creation number of the entry.
   * This will be used out of the Containing Debug class.
   * @param entryNo
   */
  public
  void setEntryNo
  (
      int entryNo
  )
  {
    this.entryNo = entryNo;
  } //void setEntryNo(int)
} //public class Entry

  //------------------------------------------------------------------------------------------------------
  // End: Definition of Entry
  //------------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------------
  // Begin: Definiton of public static variables
  //------------------------------------------------------------------------------------------------------

  //trace levels
  /**
   * max 1
   * exceptions in general
   */
  public static int TRC_LVL_EXCEPTION       =  1;
  
  /**
   * max 2
   * trace some details of clm system control
   */
  public static int TRC_LVL_SYSTEM_CTRL     =  2;
  
  /**
   * Level  3
   * trace some details of external interfaces
   */
  public static int TRC_LVL_EXT_INTERFACES  =  3;
  
  /**
   * Level  3
   * trace some Details of communication from outside
   */
  public static int TRC_LVL_RECEIVER        =  3;
  
  /**
   * max  4
   * trace public calls of components, get/set-functions etc.
   */
  public static int TRC_LVL_COMPONENT       =  4;
  
  /**
   * max  4
   * see TRC_LVL_COMPONENT
   */
  public static int TRC_LVL_FCT_CALL_EXPORTED = 4;
  
  /**
   * max  6
   * trace private functions of components
   */
  public static int TRC_LVL_FCT_CALL_PRIVATE=  6;
  
  /**
   * max  7
   * trace timer activities
   */
  public static int TRC_LVL_TIMER           =  7;
  
  /**
   * max  8
   * trace dynamic data changes
   */
  public static int TRC_LVL_DATA            =  8;
 
  /**
   * max 1
   */
  public static int TRC_LVL_FEW_DETAILS     =  TRC_LVL_EXCEPTION;
  /**
   * max 9
   */
  public static int TRC_LVL_MANY_DETAILS    =  9;
  
  /**
   * reserved level to prevent output
   */
  public static int TRC_LVL_NEVER_SHOWN     =  TRC_LVL_MANY_DETAILS + 1;

  //------------------------------------------------------------------------------------------------------


  //------------------------------------------------------------------------------------------------------
  // Begin: Definiton of static variables
  //------------------------------------------------------------------------------------------------------
  private static int INSTANCE_TRACE_ON = 1;
  /**
   * Bit flags combined in globalTraceState; INSTANCE_TRACE_ON is 1 and GLOBAL_TRACE_ON is 2, so
   * both can be set at once.
   */
  private static int GLOBAL_TRACE_ON = 2;
  /**
   * Guards debugEntities. The static synchronized methods lock Debug.class instead, so holding one
   * of these locks does not exclude the other.
   */
  static private Object classMonitor = new Object();
  static private int globalTraceState ;
 
  static private int globalTraceLevel ;
  
  static private long globalID ;
  static private boolean stackTraceFlag ;
  static private Vector<Debug> debugEntities;
  private static final String TRACE_PATH_DEFAULT_NAME = "web_comp_trace";
  private static final String TRACE_INFO_DIR_NAME = "config" ;


  /****************************************************************************
   * Base Trace Path for storing trace files from all instances.
   * Ends with special directories based on the trace sub-system startup
   * date-time.
   */
  private static String TRACE_PATH = null;

  //------------------------------------------------------------------------------------------------------
  // End. Definiton of static variables
  //------------------------------------------------------------------------------------------------------

  //------------------------------------------------------------------------------------------------------
  // Private Methods
  //------------------------------------------------------------------------------------------------------
  
  /**
   * Return the path of the parent process for storing traceInfos for all traces.
   * @return
   */
  private
  synchronized
  String getTraceInfoPath
  ()
  {
    // Resolves to the parent of the dated run directory, so all runs share one config directory.
    // Example: ".../web_comp_trace/date_x" gives ".../web_comp_trace/date_x/../config/".
    String sep = System.getProperties().getProperty("file.separator");
    String pathname =
      getTracePath(false)
      + sep + ".." + sep
      + TRACE_INFO_DIR_NAME + sep;
    return pathname;
  } //private synchronized String getTraceInfoPath()


  private synchronized void updateDB
  ()
  {
    // Persists this instance's settings under myCreator so the next instance for the same class
    // starts with them.
    TraceInfo ti = new TraceInfo(myCreator, traceLevel, beVisible, beVerbose);
    String traceInfoPath = getTraceInfoPath();
    ti.save(traceInfoPath);
  } //private void updateDB()


  private synchronized boolean refreshFromDB
  (
    int levelPar
  )
  {
    String traceInfoPath = getTraceInfoPath();
    TraceInfo ti = null;
    boolean isRefreshed = false;
    try
    {
      // Any failure while loading counts as nothing stored; the caller then writes the current
      // settings instead.
      ti = TraceInfo.load(traceInfoPath, myCreator);
      isRefreshed = (ti != null);
    }
    catch(Exception e)
    {
      isRefreshed = false;
    }
    // Stored settings override the level the constructor just set.
    if (isRefreshed && ti!=null)
    {
      this.beVisible = ti.getBeVisible();
      this.traceLevel = ti.getLevel();
      this.beVerbose = ti.getBeVerbose();
    }
    return isRefreshed;
  } //private boolean refreshFromDB(int)


  public static
  synchronized
  void finishTrace
  ()
  {
    synchronized (classMonitor)
    {
      ;
    }
  } //public static synchronized void finishTrace()


  public
  synchronized
  void finishThisTrace
  ()
  {
    // The file is closed before isFinished is set; entries arriving afterwards go to System.err
    // instead of a file.
    finishTraceWithLogRotate(false);
    isFinished = true;
  } //public synchronized void finishThisTrace()


  private
  synchronized
  String getTraceFileName
  ()
  {
    String sep = System.getProperties().getProperty("file.separator");

    String shortCreator = myCreator;
    // Keeps only the simple class name. Example: "a.b.Foo" gives "Foo"; a name ending in '.' is
    // used whole.
    int i = myCreator.lastIndexOf('.');
    if (i != -1 && i + 1 < myCreator.length())
      shortCreator = myCreator.substring(i + 1);

    // Example: creator Foo, myID 7 and traceFileNumber 2 give ".../Foo7.2.xml".
    String filename =
      getTracePath(false)
      + sep + shortCreator + myID + "." + traceFileNumber + ".xml";

    // Cycles 1..maxNumberOfTraceFiles. With 3: 1→2, 2→3, 3→1, so the oldest slot is reused and
    // DebugPrintWriter clears it.
    traceFileNumber = (traceFileNumber % maxNumberOfTraceFiles) + 1 ;

    // Normalises '/' to the platform separator, which createParents relies on to find the parent
    // directory.
    String realName = filename.replace('/', sep.charAt(0)) ;

    return realName;
  } //private synchronized String getTraceFileName()

  private
  static
  void traceMsg
  (
    String msg
  )
  {
    try
    {
      System.err.println(msg);
    }
    catch (Throwable t)
    {
      System.err.println(t.toString());
    }
  } //private static void traceMsg(String)

  /****************************************************************************
   * return the path of the logfile
   * The logpath is only created when rehash is true; otherwise the stored
   * TRACE_PATH is returned unchanged
   * @param rehash if true the TRACE_PATH is created by asking environment if false nothing will happen
   * @return the return value is the TRACE_PATH (default: tmpdir + "web_comp_trace" + date dir)
   */
  private
  static
  synchronized
  String getTracePath
  (
    boolean rehash
  )
  {
    // Only the base entity passes true, during class initialisation; all other calls return the
    // stored TRACE_PATH.
    if (rehash)
    {
      // Fallbacks used when the property lookup throws.
      String sep = "\\";
      String startPath = ".\\";
      try
      {
        sep = System.getProperties().getProperty("file.separator");
        startPath = System.getProperty("java.io.tmpdir") + sep;

      }
      catch (Exception e)
      {
        startPath = ".\\";
      }
      String baseDir = startPath + TRACE_PATH_DEFAULT_NAME;

      try
      {
        // A null result throws inside this try and is caught below, keeping the temp-dir default.
        String path = PackageData.getValue("tomcat_home");

        // A result starting with "Could" is treated as a lookup failure text, not a path.
        if (!path.startsWith("Could"))
        {
          // Result is <tomcat_home>/../Trace.
          baseDir = path + sep + ".." + sep + "Trace";
        }
      }
      catch (UnsatisfiedLinkError e)
      {
        String msg = "ClmWin: Error loading Library: clmwin.dll not found!";
        System.err.println(msg);
      }
      catch (Exception e)
      {
        traceMsg("*********** ClmWin-Problem: " + e.toString());
      }
      // Runs before the new dated directory exists, so it keeps 9 older entries and the new run
      // makes 10. Example: 12 entries leave the 9 newest.
      cleanUp(baseDir, 10);
      // The directory is only named here; createParents creates it when the first trace file
      // opens.
      TRACE_PATH =  baseDir + createDateDir();
      System.err.println("*********** Trace-File-Path is '" + TRACE_PATH + "'" );
    }

    return TRACE_PATH;
  } //private static synchronized String getTracePath(boolean)


  /**
   * Remove old trace files from dir
   * @param baseTraceDir Dir to clean up.
   * @param noOfTraces   Number of directories which should be left.
   */
  private
  static
  synchronized
  void cleanUp
  (
    String baseTraceDir,
    int noOfTraces
  )
  {
    File traceDir = new File(baseTraceDir);
    // The kept trace settings in TRACE_INFO_DIR_NAME are no run, and are never deleted.
    File[] files = traceDir.listFiles(f -> !f.getName().equals(TRACE_INFO_DIR_NAME));

    if ((files != null) && (noOfTraces > 0))
    {
      //  Create a comparator for sorting directories.
      TraceDirs comparator = new TraceDirs();
      TraceDirs[] traceDirs = comparator.create(files);
      // Sort object list
      try
      {
        if ((traceDirs != null) && (comparator != null))
        {
          // Newest first, so the tail of the array holds the oldest entries.
          Arrays.sort(traceDirs, comparator);
        }
      }
      catch (ClassCastException e)
      {
        System.err.println(e.toString());
      }
      catch (Exception e)
      {
        System.err.println(e.toString());
      }

      if ((traceDirs != null) && (traceDirs.length > noOfTraces))
      {
        // Starts at noOfTraces-1, keeping noOfTraces-1 entries to leave room for the run about to
        // start.
        for (int j=noOfTraces-1; j < traceDirs.length; j++)
        {
          //delete directory with all files in
          traceDirs[j].delete();
        }
      }
    }
  } //private static synchronized void cleanUp(String, int)


  private
  static
  synchronized
  String createDateDir
  ()
  {
    // Second resolution: two startups within the same second share one directory.
    SimpleDateFormat formatter
      = new SimpleDateFormat ("'date_'yyyy_MM_dd_'time_'HH_mm_ss");
    Date now = new Date();

    String sep;
    try
    {
      sep = System.getProperties().getProperty("file.separator");
    }
    catch (Exception e)
    {
      sep = "\\";
    }
    String dateDir = sep + formatter.format(now);
    return dateDir;
  } //private static synchronized String createDateDir()


  /**
   * close out the overall trace file
   */
  private
  static
  synchronized
  void finishOverallTrace
  ()
  {
    String closeMsg = "<![CDATA[closing OverallTrace(" + overallTracefile + ")\n"
    + VulcanException.getStackTrace(new Exception("No Error! Simply Stack-Trace"))
    + "]]>";
    traceMsg(closeMsg);
    if (overallTracefile!=null)
    {
      if (overallTracefile.isValid())
      {
        overallTracefile.println("<finalize>" + closeMsg + "</finalize>");
        overallTracefile.close();
        overallTracefile = null;
      }
    }
    else
    {
      System.err.println("\toverallTracefile already null!");
    }
  } //private static synchronized void finishOverallTrace()


  /**
   *close out the current file
   *@param performLogRotate if true, start a new file with the next trace file name
   */
  private
  synchronized
  void finishTraceWithLogRotate
  (
    boolean performLogRotate
  )
  {
    // Closing with false leaves fileOut null; the next entry reopens lazily in
    // writeSingleEntryIntoBlock.
    if (fileOut != null)
    {
      fileOut.close();
      fileOut = null;
    }
    // The next name comes from the rotating counter, so rotation overwrites the oldest file slot.
    if (performLogRotate)
      fileOut = new DebugPrintWriter(getTraceFileName());
  } //private synchronized void finishTraceWithLogRotate(boolean)


  //------------------------------------------------------------------------------------------------------
  // Public static methods
  //------------------------------------------------------------------------------------------------------
    
  public
  static
  int sizeOfDebugEntities
  ()
  {
    int size;
    synchronized (classMonitor)
    {
      size = debugEntities.size();
    }
    return size;
  } //public static int sizeOfDebugEntities()
    
  /**
   * return the debug entity at position
   * @param index is the position specifier
   * @throws ArrayIndexOutOfBoundsException if index lies outside the range [0, vector.size() - 1]
   */
  public
  static
  Debug getDebugEntityAt
  (
    int index
  ) throws ArrayIndexOutOfBoundsException
  {
    Debug debug;
    synchronized (classMonitor)
    {
      // Same lock as the registration in the constructor, so the index refers to a consistent
      // vector.
      debug = debugEntities.elementAt(index) ;
    }
    return debug;
  } //public static Debug getDebugEntityAt(int)


  //------------------------------------------------------------------------------------------------------
  // Public methods
  //------------------------------------------------------------------------------------------------------
  public synchronized int sizeOfEntries
  ()
  {
    return debugMessageEntries.size();
  } //public synchronized int sizeOfEntries()
  
  /**
   * return the debug message at position
   * @param index is the position specifier
   * @throws ArrayIndexOutOfBoundsException if index lies outside the range [0, vector.size() - 1]
   */

  public synchronized Entry getMessageEntryAt
  (
    int index
  ) throws ArrayIndexOutOfBoundsException
  {
    // Index 0 is the oldest entry still held in the ring buffer.
    return debugMessageEntries.elementAt(index) ;
  } //public synchronized Entry getMessageEntryAt(int)

  static private synchronized long createID
  ()
  {
    // Static synchronized, so IDs are unique across instances; the base entity gets 0.
    return globalID++;
  } //static private synchronized long createID()


  public Debug
  (
    Object creator,
    int initialTraceLevel
  )
  throws VulcanException
  {
    this();
    if (creator==null)
    {
      throw new VulcanException("Illegal Call: creator == null");
    }
    // Settings are stored by class name, so all instances created for the same class share them.
    myCreator = creator.getClass().getName();
    traceLevel = initialTraceLevel;
    if (!refreshFromDB(initialTraceLevel))
    {
      // Only when nothing was stored, so a stored level always wins over initialTraceLevel.
      updateDB();
    }
    createAndPrintEntry(
      "new Debug-Entity created by " + myCreator , 0);
  } //public Debug(Object, int) throws VulcanException


	/**
     * Returns the creator of this Debug-object.
     * @return creator, typically the class name.
     */
    public String getMyCreator
    ()
    {
		return myCreator;
	} //public String getMyCreator()


  /**
   * Default Constructor
   */
  private Debug
  ()
  {
    myCreator = getClass().getName();
    // Initial capacity matches the ring buffer size.
    debugMessageEntries = new Vector<Entry>(MAX_DEBUG_MESSAGE_ENTRIES);
    myID = createID();
    myStackTraceFlag  = false;
    traceLevel        = 0 ;
    messageEntryIndex = 0 ;
    mEntryCounter     = 0 ;
    traceFileNumber   = 1 ;


    PersistentData pd = new PersistentData();
    pd.loadData();
    // Out-of-range stored values fall back to defaults. Example: 1 trace file (below 2) gives 3;
    // 50000 entries (above 10000) gives 1000.
    maxNumberOfTraceFiles = TRACEFILEQUANT_DEF;
    int iVal = pd.getTraceFiles();
    if (iVal>=TRACEFILEQUANT_MIN && iVal<=TRACEFILEQUANT_MAX)
      maxNumberOfTraceFiles = iVal;
    iVal = pd.getTraceEntries();
    logRotateSize = TRACEENTRIES_DEF;
    if (iVal>=TRACEENTRIES_MIN && iVal<=TRACEENTRIES_MAX)
      logRotateSize = iVal;

    beVisible = true;
    beVerbose = true;
    synchronized(classMonitor)
    {
      // Registered before the caller's constructor body runs.
      debugEntities.addElement(this);
    }
  } //private Debug()


  /**
   * create one Debug object as Debug base entity for all other Debug object!
   * @param firstCall determines if trace files are loaded new
   */
  private
  Debug
  (
    boolean firstCall
  )
  {
    this();
    // Must run before the first entry is written, since writing needs the trace path.
    getTracePath(firstCall);
    createAndPrintEntry("BaseDebug-Entity created by " + myCreator , 0);
    createAndPrintEntry("Current Properties" + System.getProperties().toString(), 0);
  } //private Debug(boolean)


  public static
  synchronized
  boolean isGlobalTraceOn
  ()
  {
    // Bit test; true whenever bit 2 is set, regardless of the instance bit.
    return ((globalTraceState & GLOBAL_TRACE_ON) == GLOBAL_TRACE_ON) ;
  } //public static synchronized boolean isGlobalTraceOn()


  public static
  synchronized
  boolean isInstanceTraceOn
  ()
  {
    return ((globalTraceState & INSTANCE_TRACE_ON) == INSTANCE_TRACE_ON) ;
  } //public static synchronized boolean isInstanceTraceOn()


  public static
  synchronized
  boolean getStackTraceFlag
  ()
  {
    return stackTraceFlag ;
  } //public static synchronized boolean getStackTraceFlag()


  public static
  synchronized
  void setGlobalTraceLevel
  (
    int level
  )
  {
    globalTraceLevel = level;
    // debug is the base entity created in the static block; the notice is logged at level 0.
    debug.createAndPrintEntry("globalTraceLevel = " + level, 0) ;

  } //public static synchronized void setGlobalTraceLevel(int)


  public static
  synchronized
  int getGlobalTraceLevel
  ()
  {
    return globalTraceLevel;
  } //public static synchronized int getGlobalTraceLevel()


  public
  synchronized
  void setTraceLevel
  (
    int level
  )
  {
    // Persists only on a real change, avoiding a save per call.
    if (traceLevel != level)
    {
      traceLevel = level;
      updateDB();
    }
  } //public synchronized void setTraceLevel(int)

  /**
   * Compares the message level with the global and instance levels
   * and prints if any of those is high enough to print the message.
   */
  public
  synchronized
  void msg
  (
    Object caller,
    String msg,
    int vLevel
  )
  {
    // Lower levels are more important: a message passes if its level is at most the active
    // threshold. Example: instance level 4 with beVerbose passes levels 0..4; with beVerbose false
    // only the global path can let it through. Entries written directly with level 0 bypass this
    // check.
    if (
      (isGlobalTraceOn() && getGlobalTraceLevel() >= vLevel)
      ||
      (isInstanceTraceOn() && beVerbose && traceLevel >= vLevel)
    )
    {
      createAndPrintEntry(caller, msg, vLevel);
    }
  } //public synchronized void msg(Object, String, int)

  public
  synchronized
  void msg
  (
    String msg,
    int vLevel
  )
  {
    msg(null, msg, vLevel);
  } //public synchronized void msg(String, int)


  /**
   * Cuts the first three lines off the given stack trace.
   */
  private String cleanStackTrace(String fullTrace)
  {
    String tail = null;
    try
    {
      // Tabs become spaces. Example: "L1\nL2\nL3\nL4\nL5" returns "L4\nL5"; input with no newline
      // returns null, so no stackTrace element is written.
      String stack = fullTrace.replace('\t', ' ');
      int nextNewLine = stack.indexOf('\n');
      int lineCnt = 0;
      while (nextNewLine != -1 && lineCnt < 3)
      {
        String head = stack.substring(0, nextNewLine - 1).trim();
        tail = stack.substring(nextNewLine + 1, stack.length());
        stack = tail;
        nextNewLine = stack.indexOf('\n');
        lineCnt++;
      }
    }
    catch (Throwable t)
    { } //swallow throwable. if it fails, we return the part cut so far.
    return tail;
  }

  private
  synchronized
  void createAndPrintEntry
  (
    String msg,
    int vLevel
  )
  {
   createAndPrintEntry(null, msg, vLevel);
  } //private synchronized void createAndPrintEntry(String, int)


  private
  synchronized
  void createAndPrintEntry
  (
    Object caller,
    String msg,
    int vLevel
  )
  {
    String stackTrace = null;
    // The global flag or this instance's flag turns on stack capture.
    if (getStackTraceFlag() || myStackTraceFlag)
      stackTrace = cleanStackTrace((new VulcanException("")).getStackTrace13());
    
    // caller only changes the creator shown in the entry; the entry keeps this instance's myID.
    String creator = myCreator;
    if (caller != null)
      creator = caller.getClass().getName();

    mEntry = new Entry(
          myID,
          creator,
          Thread.currentThread().getName(),
          msg,
          vLevel,
          stackTrace) ;

    insertEntry(mEntry);

    System.out.println(mEntry.toString());
  } //private synchronized void createAndPrintEntry(Object, String, int)


  private
  synchronized
  void insertEntry
  (
    Entry entry
  )
  throws ArrayIndexOutOfBoundsException
  {
    // Numbers run from 0 per instance and keep counting after the ring buffer wraps.
    entry.setEntryNo(mEntryCounter++);

    // this scheme is used to create a ring buffer which retains the last
    // MAX_DEBUG_MESSAGE_ENTRIES messages.
    if ( messageEntryIndex >= MAX_DEBUG_MESSAGE_ENTRIES )
    {
      // Ring buffer: once 50 entries are held, the oldest is dropped for each new one, so the
      // vector never grows past 50.
      messageEntryIndex = MAX_DEBUG_MESSAGE_ENTRIES ;
      debugMessageEntries.remove(0);
      debugMessageEntries.addElement(entry);
     }
     else
     {
      debugMessageEntries.add(messageEntryIndex, entry);
      messageEntryIndex++;
     }

    // Entries are still numbered and buffered after finishThisTrace, but not written to a file.
    if (!isFinished)
    {
      writeSingleEntryIntoBlock(entry);
    }
    else
    {
      System.err.println("\n\n\tTry to write Message '" + entry.getMessage() +
                         "'" +
                         "after Trace has already been finished!\n"
                         + VulcanException.getStackTrace(new Exception("No Error! Simply Stack-Trace")));
    }
  } //private synchronized void insertEntry(Entry)

  
  private
  synchronized
  void writeSingleEntryIntoBlock
  (
    Entry entry
  )
  {
    // The first file is opened lazily on the first entry.
    if (fileOut == null)
      fileOut = new DebugPrintWriter(getTraceFileName());

    fileOut.println(entry.toXML());

    // blockCounter starts at 1 and grows by one per line, so with logRotateSize 1000 rotation
    // happens right after the 1000th entry.
    if (fileOut.getBlockCounter() > logRotateSize)
    {
      finishTraceWithLogRotate(true);
    }

    fileOut.flush();
  }


  public
  void finalize
  ()
  throws Throwable
  {
    super.finalize();

    finishThisTrace();
  } //public void finalize()

  /**
   * @param maxNumberOfTraceFiles The maxNumberOfTraceFiles to set.
   */
  public void setMaxNumberOfTraceFiles(int maxNumberOfTraceFiles)
  {
    // Must be positive: getTraceFileName takes the counter modulo this value, and 0 throws there.
    this.maxNumberOfTraceFiles = maxNumberOfTraceFiles;
  }

  //------------------------------------------------------------------------------------------------------
  // Variables for non static methods
  //------------------------------------------------------------------------------------------------------
  private int traceFileNumber;
  private DebugPrintWriter fileOut = null;

  static private Debug debug = null;
  static private DebugPrintWriter overallTracefile = null;

  /**
   * Fixed size of the in-memory ring buffer per instance.
   */
  private static final int MAX_DEBUG_MESSAGE_ENTRIES = 50;
  private Vector<Entry> debugMessageEntries;
  private int messageEntryIndex ;
  private int maxNumberOfTraceFiles ;
  private int logRotateSize; // in entries
  private boolean isFinished = false;
  private int      traceLevel ;
  private boolean beVisible; /* visibility flag stored with the trace info */
  private boolean beVerbose; /* instance messages are only written when set */
  //------------------------------------------------------------------------------------------------------
  // Variables for the latest message entry
  //------------------------------------------------------------------------------------------------------
  private boolean              myStackTraceFlag ;
  private long                 myID;
  private String               myCreator;
  private Entry               mEntry;
  private int                  mEntryCounter;
  
  //------------------------------------------------------------------------------------------------------
  // Initialization of all static variables
  //------------------------------------------------------------------------------------------------------
  static
  {
    // This block must stay below every static field initializer. Those run in textual order, so
    // TRACE_PATH = null or debug = null placed after it would undo what new Debug(true) sets up.
    synchronized (classMonitor)
    {
      // Only the instance bit is set, so isGlobalTraceOn() is false and msg() filters by each
      // instance's own level.
      globalTraceState  = INSTANCE_TRACE_ON;
      globalTraceLevel  = 1 ;
      globalID          = 0 ;
      stackTraceFlag    = false;
      debugEntities = new Vector<Debug>();
      debug=null;
      overallTracefile=null;
      // debugEntities and globalID must be set before this line: the base entity registers itself
      // in the vector and takes ID 0.
      debug = new Debug(true);
    }
  } //static                                                  Initialisiserung aller statischen Variablen

} //public class Debug
