/*
 * Creates one shared pooler lazily on the first getInstance call; the private constructor prevents
 * any other instance.
 */
package com.dravotor.runnablepooler;

import com.aldadex.util.RunnablePooler;

public class CoretanRunnablePooler extends RunnablePooler {

	
	public static final CoretanRunnablePooler getInstance() {
		if (instance == null) {
			instance = new CoretanRunnablePooler();
		}
		return instance;
	}

	private CoretanRunnablePooler() {
		
	}
	
	private static CoretanRunnablePooler instance;

}
