/*
 * Shared constants for the API version, the updater URL and its schedule values.
 */
package com.aldadex.app.dravotor.v3.common;

public class Constant {

	public final static String API_VERSION = "1" ;
	/**
	 * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before
	 * widening.
	 */
	public final static long UPDATER_REPEAT_INTERVAL = 1000 * 60 * 60 * 24 ;
	public final static String URL_HOST = "http://service.example/index.php/" ;
	public final static String URL_PATH_UPDATER = "mobile/updater/" ;
	public final static int UPDATE_HOUR = 3 ;
	public final static int UPDATE_HOUR_2 = 15 ;
	public final static int UPDATE_ID = 18 ;
	public final static int REQ_CODE = 1293 ;
	public final static int REQ_CODE_2 = 1294 ;
	
}
