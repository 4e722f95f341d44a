package com.siemens.icn.hipath.hlm.csc.clm;

/**
 * Names and evaluates the "name=value" arguments of the CLP start. Version finds the names in
 * exspArgs and calls evaluate_arg_ + name by reflection with the argument split at its first '='.
 */
public class ClpArguments {

	/********************************************************************
	 * the argument names in ConManMain's constructor order: port,
	 * connections and timeout (seconds) of the first listener, then the
	 * same three of the second listener
	 *******************************************************************/
	public String[] exspArgs = {"port1", "connections1", "timeout1",
			"port2", "connections2", "timeout2"};

	// Version passes itself and null; neither is needed to evaluate the arguments.
	public ClpArguments(Object caller, Object parent) {
	}

	// Each method returns the value after '='; a missing or non-numeric value throws.
	public Integer evaluate_arg_port1(String[] arg) {
		return Integer.valueOf(arg[1]);
	}

	public Integer evaluate_arg_connections1(String[] arg) {
		return Integer.valueOf(arg[1]);
	}

	public Integer evaluate_arg_timeout1(String[] arg) {
		return Integer.valueOf(arg[1]);
	}

	public Integer evaluate_arg_port2(String[] arg) {
		return Integer.valueOf(arg[1]);
	}

	public Integer evaluate_arg_connections2(String[] arg) {
		return Integer.valueOf(arg[1]);
	}

	public Integer evaluate_arg_timeout2(String[] arg) {
		return Integer.valueOf(arg[1]);
	}
}
