package com.galvovio.Utils;

/**
 * Constants common to entire AppInterface for logging purposes etc.
 */
public class Global {

	/**
	 * logcat tag used in this application
	 */
	public static final String TAG = "TAG";
	/**
	 * A second logcat tag, distinct from TAG.
	 */
	public static final String TAG3 = "TAG3";
}
