package com.aldadex.http;

import android.os.Build;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Describes an http request: url, timeouts, post data,
 * multipart files and the headers to be sent.
 */
public class DHTTPRequest {
	/**
	 * One file part of a multipart post; every field is public and may be null, as the no-argument
	 * constructor leaves them.
	 */
	public static class MultipartFile {
		
		public String keyParam;
		
		public String filename;
		public String contentType;
		public byte[] data;
		
		public MultipartFile() {
			this( null, null, null, null );
		}
		
		public MultipartFile( String key, String filename, String contentType, byte[] data ) {
			keyParam = key;
			this.filename = filename;
			this.contentType = contentType;
			this.data = data;
		}
		
	}

	/**
	 * Both timeouts are in milliseconds; 60000 is one minute each.
	 */
	private int connectTimeout = 60000;
	private int readTimeOut = 60000;
	private String url;
	private Vector<String[]> postData;
	private Vector<MultipartFile> multipartPostData;
	
	public DHTTPRequest( String url ) {
		this.url = url;
	}
	
	/**
	 * Add a string post data key/value pair.
	 * @param key
	 * @param value
	 */
	public void addStringPost( String key, String value ) {
		// Lists are created lazily, so getStringPostData and getMultipartFiles return null until
		// something is added.
		if (postData == null) {
			postData = new Vector<String[]>();
		}
		// Pairs are kept in insertion order, and a repeated key is appended again rather than
		// replaced.
		postData.addElement( new String[]{key,value} );
	}
	
	/**
	 * Add file post data.
	 * @param key
	 * @param filename
	 * @param contentType
	 * @param data
	 */
	public void addMultipartPost( String key, String filename, String contentType, byte[] data ) {
		if (multipartPostData == null) {
			multipartPostData = new Vector<DHTTPRequest.MultipartFile>();
		}
		multipartPostData.addElement( new MultipartFile(key, filename, contentType, data) );
	}
	
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	/**
	 * The content-type the String post data is sent as.
	 */
	public String getContentType() {
		// Overriding this changes the Content-Type header set in getHeaders as well.
		return "application/x-www-form-urlencoded";
	}
	
	public Vector<String[]> getStringPostData() {
		return postData;
	}
	
	/**
	 * Returns null by default.
	 */
	public JSONObject getJSONPostData() {
		return null;
	}
	
	public int getReadTimeOut() {
		return readTimeOut;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * Returns a string description of the
	 * User Agent to be sent in the HTTP Headers.
	 * By default, this returns the name of this
	 * request's class.
	 */
	public String getUserAgent() {
		// Subclasses that do not override this send their own class name.
		return getClass().getName();
	}

	/**
	 * Set the number of milliseconds to wait for a connection 
	 * before timing out.
	 * @param connectTimeout in milliseconds
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Set the vector of string post data fields to be sent.
	 * @param postData
	 */
	public void setPostData( Vector<String[]> postData ) {
		// Replaces any pairs added before, and may set the list back to null.
		this.postData = postData;
	}
	
	/**
	 * Set the number of milliseconds to wait for the server
	 * to return a response before timing out.
	 * @param readTimeOut in milliseconds
	 */
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}
	
	/**
	 * Set the url for this request
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the multipartPostData
	 */
	public Vector<MultipartFile> getMultipartFiles() {
		return multipartPostData;
	}
	
	/**
	 * The boundary to separate each multipart section.
	 */
	public String getBoundary() {
		// The same fixed boundary is returned on every call, so part data containing this string
		// would break the part separation.
		return "----------V2ymHFg03ehbqgZCaKO6jy";
	}
	
	/**
	 * Fills the given table, or a new one when null; entries already present under these names are
	 * overwritten.
	 */
	public Hashtable<String, String> getHeaders(Hashtable<String, String> headerTable) {
		
		if (headerTable == null) {
			headerTable = new Hashtable<String, String>();
		}
		
		headerTable.put( "Content-Type", getContentType() );
		headerTable.put( "Accept", "*/*" );
		headerTable.put( "User-Agent", getUserAgent() );
		headerTable.put( "Accept-Encoding", "identity" );
		headerTable.put( "Cache-Control", "no-cache, no-transform" );
		headerTable.put( "Pragma", "no-cache" );
		
		// Only sent above API level 10; on older levels no Connection header is added.
		if ( Build.VERSION.SDK_INT > 10 ) {
			headerTable.put( "Connection", "close" );
		}
		
		return headerTable;
	}
	
	/**
	 * Hook for subclasses to finish setting up the request.
	 * Does nothing by default.
	 */
	protected void onPrepareRequest() {
		
	}
	
	
}
