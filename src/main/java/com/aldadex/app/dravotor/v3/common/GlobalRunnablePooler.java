/*
 * Holds one lazily created RunnablePooler; the private constructor leaves getInstance as the only
 * way to obtain it.
 */
package com.aldadex.app.dravotor.v3.common;

import com.aldadex.util.RunnablePooler;

public class GlobalRunnablePooler extends RunnablePooler {
	
	private static GlobalRunnablePooler instance ;
	
	public static final GlobalRunnablePooler getInstance() {
		if(instance == null) {
			instance = new GlobalRunnablePooler();
		}
		return instance ;
	}
	
	private GlobalRunnablePooler() {
		
	}

}
