package com.siemens.icn.hipath.hlm.csc.clm;

import com.siemens.icn.hipath.hlm.csc.clm.clp.connection.ConManMain;

import java.io.InputStream;
import java.lang.reflect.Method;

public class Version {
	// hard coded version number and build number control file

	public static final String displayVersion = "V1 R8.0.0";

	private static String performanceIncrease = "065";

	/********************************************************************
	 * APS line identifier and production number
	 ********************************************************************/
	private static final String apsLineID = "TB-CLM";
	private static final String productionNumber = "001";
	
	/********************************************************************
	 * parts of the display version, filled by splitDisplayVersion
	 ********************************************************************/
	private static String majorRelease = null;
	private static String minorRelease = null;
	private static String fixRelease = null;
	private static String hotFix = null;
	// RPM version derived from the display version
	private static String RPMVersion = null;

	// trace switch
	public static boolean TRACE = true;

	/********************************************************************
	 * cached APS software variant and its names
	 *******************************************************************/
	private static String aps_sw_build = null;
	private static String aps_sw_build_name = null;
	private static String clm_aps_sw_build_name = null;

	private ClpArguments myArgsObj;
	/********************************************************************
	 * parameter types of the methods called by reflection, each
	 * methode must have this sign (name = "evaluate_arg_" + name
	 * (String[])
	 *******************************************************************/
	private Class[] myParamType;

	/********************************************************************
	 * start the Version
	 *******************************************************************/
	public static void main(String[] args) {	
		splitDisplayVersion();
		Version app = new Version();
	    app.evaluateClpArguments(args);
	}
	
	// "CLP" as first argument starts ConMan with the given parameters,
	// anything else prints version information
	private void evaluateClpArguments (String[] args){
		if (args.length > 0 && args[0].equals("CLP")){
			myArgsObj = new ClpArguments(this, null);
			myParamType = new Class[1];
			myParamType[0] = String[].class;
			// set default values
			int[] params = {7780,8,180,7790,8,180};			
			int i = 0;
			// Indices 0 to 5 match the ConManMain constructor order. Values 2 and 5 are given in
			// seconds.
			while ((i = parseInputParameters (args, myArgsObj.exspArgs.length, myArgsObj.exspArgs)) != -1){
				try{
					// An index outside params is caught, so that argument is skipped and parsing
					// goes on.
					params[i] = ArgValue;
				} catch (IndexOutOfBoundsException e) { 
				}
			}
			// seconds to milliseconds
			params[2] = params[2] *1000;
			params[5] = params[5] * 1000;
			ConManMain s = new ConManMain(params[0],params[1],params[2],params[3],params[4],params[5]);
			s.go();
		} else {
			printVersion (args);
		}
	}
	/*
	 * helper function to find out needed parameters
	 */
	private static int WorkIndex = 0;
	private static int ArgValue;
	private int parseInputParameters (String[] args, int maxPara, String[] saParam){
		String[] arg = new String[2];
		// WorkIndex is static and starts at 0, so args[0] ("CLP") is skipped. It also caps the
		// number of arguments looked at to maxPara. A lone "CLP" keeps all defaults.
		if (WorkIndex == maxPara || args.length == 1) {
	    	return -1;
	    }
		if (++WorkIndex < args.length){
			// The limit of 2 keeps any further '=' in the value. An argument without '=' gives a
			// one-element array.
			arg = args[WorkIndex].split ("=",2);
			for ( int i=0; i < maxPara; i++ ){
		        if( arg[0].equalsIgnoreCase( saParam[i])){
		        	try{
		        		String mName = "evaluate_arg_" + arg[0].toLowerCase();		       		
		        		// The reflective call gets the whole split array. A failing call is
		        		// reported, and the next name is tried.
		        		Method method = myArgsObj.getClass ().getMethod (mName, myParamType);
		        		Integer result = (Integer)method.invoke (myArgsObj, new Object [] {arg});
		        		ArgValue = result.intValue();
		        		return i;
		        	} catch (Exception e) {
		        		System.err.println("Invalid parameter ignored: " + args[WorkIndex]);
		        	}
		        }
		    }
		} else return -1;
		// An argument that matches no name returns maxPara, so the caller writes outside the
		// matched slots.
		return maxPara;
	}
	
	// method to generate SW version string
	// of the form apsLineID + "." + APS variant + "." + performanceIncrease
	public static String baseVersion(){
		return apsLineID + "." + getAPS_SW_VARIANTE() + "." + performanceIncrease;
	}


	/********************************************************************
	 * reads the two character APS variant from the ApsLineSuffix
	 * resource, "??" if it is not available
	 *******************************************************************/
	public static String getAPS_SW_VARIANTE() {
		if (aps_sw_build != null) {
			return aps_sw_build;
		} else {
			// Setting the default before reading caches "??" as well, so a missing or bad resource
			// is read only once.
			aps_sw_build = "??";
		}
		InputStream stream = Thread.currentThread().getContextClassLoader()
				.getResourceAsStream(
						"com/siemens/icn/hipath/hlm/csc/clm/ApsLineSuffix");
		StringBuffer sb = new StringBuffer();
		if (stream != null) {
			try {
				while (true) {
					int byteRead = stream.read();
					if (byteRead < 0) {
						break;
					}
					// Each byte becomes one char with no charset decoding.
					char byteAsChar = (char) byteRead;
					sb.append(byteAsChar);
				}
			} catch (Exception e) {
				// ignore all Exceptions, we take the default value instead
			} finally {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}

			// Only exactly two characters are accepted. A trailing newline gives length 3, so the
			// variant stays "??".
			if (sb.length() == 2) {
				aps_sw_build = sb.toString();
			}
		}
		return aps_sw_build;
	}

	// returns the CLM [SW NAME]
	public static String getCLM_APS_SW_NAME() {
		if (clm_aps_sw_build_name != null) {
			return clm_aps_sw_build_name;
		}
		clm_aps_sw_build_name = getSW_Name(getAPS_SW_VARIANTE());
		return clm_aps_sw_build_name;
	}

	public static String getSW_Name(String swv) {
		// Null returns a blank without changing aps_sw_build_name. Every other input stores its
		// name there.
		if (swv == null) {
			return " ";
		} else if (swv.equals("10")) {
			aps_sw_build_name = "Windows";
		} else if (swv.equals("11")) {
			aps_sw_build_name = "Linux (Power PC)";
		} else if (swv.equals("13")) {
			aps_sw_build_name = "Solaris (sparc)";
		} else if (swv.equals("15")) {
			aps_sw_build_name = "Linux (x86)";
		} else if (swv.equals("16")) {
			aps_sw_build_name = "Linux (x86)";
		} else if (swv.equals("17")) {
			aps_sw_build_name = "Solaris (x86)";
		} else if (swv.equals("18")) {
			aps_sw_build_name = "Solaris (sparc)";
		} else if (swv.equals("19")) {
			aps_sw_build_name = "MontaVista Linux (x86)";
		} else if (swv.equals("20")) {
			aps_sw_build_name = "OpenWRT Linux (x86)";
		} else if (swv.equals("30")) {
			aps_sw_build_name = "Windows (64-bit)";
		} else if (swv.equals("36")) {
			aps_sw_build_name = "Linux (x86 64-bit)";
		} else if (swv.equals("P1")) {
			aps_sw_build_name = "Central License Provider";
		} else if (swv.equals("T1")) {
			aps_sw_build_name = "Customer Site Components Test suite";
		} else {
			aps_sw_build_name = "Unknown operating system";
		}
		return aps_sw_build_name;
	}

	// method to print SW version
	// call without parameter print display version on System.err
	// but with accept "-v", "-vo", "-vclp", "-msivo", "-vrpmversion",
	// "-vrpmrelease" and "-vdisplay"
	protected void printVersion(String[] args) {
	    String versionString = baseVersion();
	    // Only args[0] is checked, and the first match in this order wins. Unknown or no arguments
	    // fall through to stderr.
	    if (printVersionOnly(args)) {      // -v asked return basic version string only on stderr
	      System.err.println(versionString);
	    }	else if (printVersionOnlyToStdout(args)) {
	      System.out.println(versionString);
	    } else if(printVersionForClp(args)){
		    String versionStringCLP = "?";
		    // replace the APS variant with P1
		    if(versionString.length() >= 10){
		        // baseVersion is "TB-CLM." plus a two-character variant plus ".065". Characters 7
		        // and 8 are the variant, so this gives "TB-CLM.P1.065".
		        versionStringCLP = versionString.substring(0,7) + "P1" + versionString.substring(9);
		    }
			System.out.println(versionStringCLP);		    
		} else if (printMSLikeVersionOnlyToStdout(args)) {
			System.out.println(msLikeVersion());
		} else if (printRPMVersionOnlyToStdout(args)) {
			System.out.println(RPMVersion);
		} else if (printRPMReleaseOnlyToStdout(args)) {
			System.out.println(RPMRelease());
		} else if (printDisplayVersion(args)){
			System.out.println(displayVersion);
		} else {
			System.err.println(displayVersion);
		}
	  }
	/*
	 * return true for "-v"
	 */
	protected boolean printVersionOnly(String[] args) {
	    return (args != null && args.length >= 1 && args[0].equals("-v"));
	  }

	protected boolean printDisplayVersion(String[] args) {
		return (args != null && args.length >= 1 && args[0].equals("-vdisplay"));
	}
	/*
	 * return true for "-vo" (stdout output)
	 */
	protected boolean printVersionOnlyToStdout(String[] args) {
	    return (args != null && args.length >= 1 && args[0].equals("-vo"));
	  }
	/*
	 * return true for "-vclp"
	 */
	protected boolean printVersionForClp(String[] args) {
		return (args != null && args.length >= 1 && args[0].equals("-vclp"));
	}
	/*
	 * return true for "-msivo" (dotted four part version)
	 */
	protected boolean printMSLikeVersionOnlyToStdout(String[] args) {
	    return (args != null && args.length >= 1 && args[0].equals("-msivo"));
	  }
	/*
	 * methode to output RPM version
	 */
	protected boolean printRPMVersionOnlyToStdout(String[] args){
		return (args != null && args.length >= 1 && args[0].equals("-vrpmversion"));
	}	
	/*
	 * methode to output RPM release
	 */
	protected boolean printRPMReleaseOnlyToStdout(String[] args){
		return (args != null && args.length >= 1 && args[0].equals("-vrpmrelease"));
	}
	// builds the RPM version from the display version: blanks become dots,
	// everything except digits and dots is removed
	public static void RPMVersion(){
		StringBuffer sb = new StringBuffer(displayVersion);
		for (int i = 0; i < sb.length(); i++){
			if (sb.charAt(i) == ' ') sb.setCharAt(i, '.');
			else if (!Character.isDigit(sb.charAt(i)) && sb.charAt(i) != '.') {
				sb.deleteCharAt(i);
				// Step back after a deletion, because the next character has moved into position i
				// and would otherwise be skipped.
				--i;
			}			
		}
		RPMVersion = sb.toString();
	}
	/**
	 * production number padded with zeros to four digits
	 */
	public String RPMRelease(){
		int releaseNumber = 255;
		try{
			// "001" gives 1, which is printed as "0001". If parsing fails, 255 is used.
			releaseNumber = Integer.parseInt(productionNumber);
		} catch (Exception e){
			e.printStackTrace();
		}
		return fillWithZero(releaseNumber,4);
	}
	// major.minor.fix.hotFix
	public String msLikeVersion() {
		return majorRelease + "." + minorRelease + "." + fixRelease + "." + hotFix;
	  }
	private String fillWithZero(int v, int len) {
		String s = Integer.toString(v);
		// Values longer than len are returned unchanged, never cut.
		while (s.length() < len) {
			s = "0" + s;
		}
		return s;
	}
	
	private static void splitDisplayVersion() {
		RPMVersion();
		String[] disVersion = RPMVersion.split("\\.");
		majorRelease = disVersion[0];
		minorRelease = disVersion[1];
		fixRelease = disVersion[2];
		hotFix = disVersion[3];
	}
}
