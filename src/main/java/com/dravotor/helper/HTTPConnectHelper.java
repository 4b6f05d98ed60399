/*
 * Sends one blocking HTTP request described by a BaseRequest through HttpURLConnection and reports
 * the outcome to a callback. connectSync adds headers, builds a body from the content type (JSON,
 * multipart or URL-encoded form), sets timeouts, sends the request and reads the response. The
 * outcome is left in the fields result and errorException. endConnection then posts a Runnable to
 * the request's Activity, which reads those fields on the UI thread and picks the callback method.
 * The fields hold the state of the latest call only and are read after connectSync has moved on.
 */
package com.dravotor.helper;

import android.app.Activity;
import android.util.Log;

import com.dravotor.model.BaseRequest;
import com.aldadex.http.DHTTPConnectionBaseCallback;
import com.aldadex.http.DHTTPConnectionCallback;
import com.aldadex.http.DHTTPConnectionCallbackWithBackgroundHandler;
import com.aldadex.http.DHTTPConnectionServerErrorCallback;
import com.aldadex.http.DHTTPRequest;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPConnectHelper {
	/**
	 * Response body bytes, set only after a 2xx response has been read in full; endConnection
	 * reports success when this is non-null and no error was recorded.
	 */
	private byte[] result = null;
	/**
	 * Any non-null value makes endConnection report failure, even if a response was later read; it
	 * is cleared at the start of each connectSync.
	 */
	private Exception errorException = null;
	/**
	 * Receives the outcome; endConnection checks its runtime type to choose between the
	 * server-error, connection-failed and success methods.
	 */
	private DHTTPConnectionBaseCallback callback = null;
	/**
	 * Kept so the UI-thread Runnable can hand the request back to the callback.
	 */
	private BaseRequest request = null;
	
	public HTTPConnectHelper() {
		
	}
	/**
	 * Blocks the calling thread until the response is read or a step fails; every return path
	 * first calls endConnection, so the callback is scheduled exactly once.
	 */
	public void connectSync(BaseRequest request, DHTTPConnectionBaseCallback callback) {
		this.request = request;
		this.callback = callback;
		this.errorException = null;
		
		// Pre Process Request
		this.request.onPrepareRequest();
		
		URL url;
		try {
			url = new URL(request.getUrl());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			errorException = e1;
			endConnection(request);
			return;
		}
		
		HttpURLConnection conn;
		try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e1) {
			e1.printStackTrace();
			errorException = e1;
			endConnection(request);
			return;
		}
		
		// Set Request Header
		Hashtable<String, String> headers = request.getHeaders(null);
		if (headers != null && headers.size() > 0) {
			for (Enumeration<String> e = headers.keys() ; e.hasMoreElements() ;) {
				String key = e.nextElement();
				String value = headers.get(key);
				conn.addRequestProperty(key, value);
			}
		}
		
		// A value of -1 means there is no body; then neither Content-Length nor fixed-length
		// streaming is set. A non-null postDataBuf later selects the plain POST branch.
		int contentLength = -1;
		StringBuffer postDataBuf = null;
		if (request.getContentType().equalsIgnoreCase("application/json")) {
			try {
				JSONObject jsonPostData = request.getJSONPostData();
				if (jsonPostData == null) {
					Vector<String[]> postData = request.getStringPostData();
					if (postData != null) {
						JSONObject obj = new JSONObject();
						for (int i = 0; i < postData.size(); i++) {
							String[] element = postData.elementAt(i);
							String key = element[0];
							String value = element[1];
							
							// keys ending in "[]" are collected into a JSON array
							int cut = key.indexOf("[]");
							if(cut > -1){
								key = key.substring(0, cut);
								JSONArray array;
								// isNull is true for a missing key, so the first "[]" entry
								// creates the array and later ones append to it.
								if(!obj.isNull(key)){
									array = obj.getJSONArray(key);
								}else{
									array = new JSONArray();
									obj.put(key, array);
								}
								array.put(value);
							}else{
								obj.put(element[0], element[1]);
							}
						}
						postDataBuf = new StringBuffer(obj.toString());
						// Counted with the platform default charset, the same getBytes() used when
						// the body is written, so the declared length matches.
						contentLength = postDataBuf.toString().getBytes().length;
					}
				} else {
					postDataBuf = new StringBuffer(jsonPostData.toString());
					contentLength = postDataBuf.toString().getBytes().length;
				}
			} catch (JSONException e) {
				// On a JSON error postDataBuf stays null and contentLength stays -1, so the
				// request goes out as GET with no body.
				e.printStackTrace();
			}

		} else if (request.getContentType().indexOf("multipart/form-data") > -1) {
				// The multipart length is computed up front so fixed-length streaming can be used.
				// It must match the bytes written in the multipart branch below exactly, or the
				// connection fails. Example: boundary "b" starts with "--b", which is 3 bytes; each
				// part starts with a line end and ends with "\r\n--b", and "--\r\n" closes the body.
				StringBuffer buf = new StringBuffer("--").append(request.getBoundary());
				Vector<String[]> stringPostData = request.getStringPostData();
				if (stringPostData != null) {
					for (Enumeration<String[]> e = stringPostData.elements() ; e.hasMoreElements() ;) {
						String[] post = e.nextElement();
						
						buf.append("\r\nContent-Disposition: form-data; name=\"").append(post[0]).append("\"\r\n"
								+ "\r\n" + ""
								+ "").append(post[1]).append("\r\n")
								.append("--").append(request.getBoundary());
					}
				}
				// Multipart bodies are written straight to the stream; postDataBuf stays null,
				// which sends control to the multipart branch below.
				contentLength = buf.toString().getBytes().length;
				
				Vector<DHTTPRequest.MultipartFile> multipartFiles = request.getMultipartFiles();
				if (multipartFiles != null) {
					for (Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements() ; e.hasMoreElements() ;) {
						DHTTPRequest.MultipartFile post = e.nextElement();
						
						StringBuffer temp = new StringBuffer();
						temp.append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam).append("\"; filename=\"").append(post.filename).append("\"\r\n")
						.append("Content-Type: ").append(post.contentType).append("\r\n\r\n")
						.append("\r\n--" + request.getBoundary());
						// Per file, this adds the part header, the blank line and the closing
						// "\r\n--boundary", the same pieces written later around the data.
						contentLength += temp.toString().getBytes().length;
						// File bytes are counted raw, matching the unencoded write of post.data.
						contentLength += post.data.length;
					}
				}
				// The closing delimiter's "--" and line end.
				contentLength += "--\r\n".length();
		}
		else {
			// Set RequestData
			Vector<String[]> postData = request.getStringPostData();
			if (postData != null) {
				postDataBuf = new StringBuffer();
				for (int i = 0; i < postData.size(); i++) {
					String[] element = postData.elementAt(i);
					String encodedValue = null;
					try {
						encodedValue = URLEncoder.encode(element[1], "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// If encoding fails, the value is sent as empty rather than as null.
					if (encodedValue == null) {
						encodedValue = "";
					}
					postDataBuf.append(element[0]);
					postDataBuf.append("=");
					postDataBuf.append(encodedValue);
					// The separator goes only between pairs, never after the last one.
					if (i < postData.size() - 1) {
						postDataBuf.append("&");
					}
				}
				
				contentLength = postDataBuf.toString().getBytes().length;
			}
		}
		
		// With fixed-length streaming, exactly contentLength bytes must be written; otherwise
		// HttpURLConnection fails the request.
		if (contentLength > -1) {
			conn.addRequestProperty("Content-Length", Integer.toString(contentLength));
			conn.setFixedLengthStreamingMode(contentLength) ;
		}
		
		conn.setReadTimeout(request.getReadTimeOut());
		conn.setConnectTimeout(request.getConnectTimeout());
		
		Log.d("dhttp", "url : " + request.getUrl());
		if (postDataBuf != null) {
			Log.d("dhttp", "post data : " + postDataBuf.toString());
		}
		Log.d("dhttp", "read time out : " + request.getReadTimeOut());
		Log.d("dhttp", "connect time out : " + request.getConnectTimeout());
		Log.d("dhttp", "request property");
		// Request properties are read here, before the connection opens, and logged at debug
		// level.
		Map<String, List<String>> reqProps = conn.getRequestProperties();
		for (String key : reqProps.keySet()) {
			List<String> props = reqProps.get(key);
			for (String prop : props) {
				Log.d("dhttp", "---- " + key + " : " + prop);
			}
		}
		
		// A non-null postDataBuf means a JSON or form body.
		if (postDataBuf != null) {
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e1) {
				e1.printStackTrace();
				errorException = e1;
				if (conn != null) {
					conn.disconnect();
				}
				endConnection(request);
				return;
			}
			conn.setDoOutput(true);
			
			Log.d("dhttp", "request method POST");
			// Encoded again with the default charset, matching the byte counts taken when
			// contentLength was computed.
			byte[] writeData = postDataBuf.toString().getBytes();
			try {
				BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
				dos.write(writeData, 0, writeData.length);
				dos.flush();
			} catch (IOException e1) {
				e1.printStackTrace();
				errorException = e1;
				if (conn != null) {
					conn.disconnect();
				}
				endConnection(request);
				return;
			}
		} else if (request.getContentType().indexOf("multipart/form-data") > -1) {
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e1) {
				e1.printStackTrace();
				errorException = e1;
				if (conn != null) {
					conn.disconnect();
				}
				endConnection(request);
				return;
			}
			conn.setDoOutput(true);
			Log.d("dhttp", "request method MultiPart POST");
			OutputStream os;
			try {
				os = conn.getOutputStream();
				// Opening boundary, the same 3+ bytes counted first in contentLength.
				os.write(new StringBuffer("--").append(request.getBoundary()).toString().getBytes());
			} catch (IOException e) {
				e.printStackTrace();
				errorException = e;
				if (conn != null) {
					conn.disconnect();
				}
				endConnection(request);
				return;
			}
			
			Vector<String[]> stringPostData = request.getStringPostData();
			if (stringPostData != null) {
				for (Enumeration<String[]> e = stringPostData.elements() ; e.hasMoreElements() ;) {
					String[] post = e.nextElement();
					
					try {
						// These bytes match what was counted for each string part. A failed write
						// is recorded but writing goes on; the recorded error makes endConnection
						// report failure even if a response arrives.
						os.write(new StringBuffer("\r\nContent-Disposition: form-data; name=\"").append(post[0]).append("\"\r\n"
								+ "\r\n" + ""
								+ "")
								.append(post[1])
								.append("\r\n--")
								.append(request.getBoundary()).toString().getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
						errorException = e1;
					}
				}
			}
			
			Vector<DHTTPRequest.MultipartFile> multipartFiles = request.getMultipartFiles();
			if (multipartFiles != null) {
				for (Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements() ; e.hasMoreElements() ;) {
					DHTTPRequest.MultipartFile post = e.nextElement();
					
					try {
						os.write(new StringBuffer().append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam).append("\"; filename=\"").append(post.filename).append("\"\r\n")
								.append("Content-Type: ").append(post.contentType).append("\r\n\r\n").toString().getBytes());
						// The file header, data and trailing boundary are written in the same
						// order they were counted.
						os.write(post.data);
						os.write(new StringBuffer().append("\r\n--" + request.getBoundary()).toString().getBytes());
						os.flush();
					}
					catch (IOException e1) {
						e1.printStackTrace();
						errorException = e1;
						if (conn != null) {
							conn.disconnect();
						}
						endConnection(request);
						return;
					}
				}
			}
			try {
				// Closing "--\r\n", matching the four bytes added last to contentLength.
				os.write("--\r\n".getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
				errorException = e1;
			}
		}
		else {
			// With no body built, the request goes out as GET.
			Log.d("dhttp", "request method GET");
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e1) {
				e1.printStackTrace();
				errorException = e1;
				if (conn != null) {
					conn.disconnect();
				}
				endConnection(request);
				return;
			}
		}
		
		Log.d("dhttp", "wait for response ...");
		int response;
		try {
			// getResponseCode sends the request and waits; an unreachable server or a timeout
			// surfaces here as an IOException.
			response = conn.getResponseCode();
			Log.d("dhttp", "got response : " + response + " " + conn.getResponseMessage());
		} catch (IOException e1) {
			e1.printStackTrace();
			errorException = e1;
			if (conn != null) {
				conn.disconnect();
			}
			endConnection(request);
			return;
		}
		
		// Only 2xx codes count as success; any other code becomes an HttpException below.
		if (response >= 200 && response < 300) {
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			try {
				is = conn.getInputStream();
				bos = new ByteArrayOutputStream();
				
				int ch;
				// Reads byte by byte; the char cast keeps the low 8 bits, so the bytes are
				// unchanged.
				while ((ch = is.read()) != -1) {
					bos.write((char) ch);
				}
				result = bos.toByteArray();
				
				// A background-handler callback gets the raw bytes on this worker thread, before
				// the UI-thread success call.
				if (callback instanceof DHTTPConnectionCallbackWithBackgroundHandler) {
					((DHTTPConnectionCallbackWithBackgroundHandler) callback).processDataInBackground(request, result);
				}
			} catch (Exception e) {
				errorException = e;
				endConnection(request);
				return;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			
			endConnection(request);
		}
		else {
			try {
				// Wrapping the status message in HttpException lets endConnection route it to
				// httpServerError when the callback supports that.
				errorException = new HttpException(conn.getResponseMessage());
			} catch (IOException e) {
				e.printStackTrace();
				errorException = new HttpException("http failed. unknown error message");
			}
			
			// The error body is only logged and is never passed to the callback.
			InputStream is = conn.getErrorStream();
			if(is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int ch;
				try {
					while ((ch = is.read()) != -1) {
						bos.write((char) ch);
					}
					byte[] errorData = bos.toByteArray();
					Log.w("dhttp", "http failed : " + conn.getResponseMessage());
					Log.w("dhttp", new String(errorData));
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			else if(conn != null) {
				conn.disconnect();
			}
			
			endConnection(request);
		}
	}	
	
	/**
	 * Does nothing unless the request's context is an Activity; otherwise no callback is ever
	 * made. The Runnable reads the fields later, on the UI thread.
	 */
	private void endConnection(final BaseRequest request) {
		if (request.getContext() instanceof Activity) {
			((Activity) request.getContext()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Priority: a recorded error comes first, then a non-null result, and
					// otherwise a "No data retrieve" failure.
					if (errorException != null) {
						DHTTPConnectionBaseCallback callback = HTTPConnectHelper.this.callback;
						DHTTPRequest request = HTTPConnectHelper.this.request;
						
						// Only a server-error callback receives HttpException through
						// httpServerError; other errors go to httpConnectionFailed, wrapped in an
						// IOException when needed.
						if (callback instanceof DHTTPConnectionServerErrorCallback) {
							if (errorException instanceof HttpException) {
								((DHTTPConnectionServerErrorCallback) callback).httpServerError(request, errorException);
							}
							else if (errorException instanceof IOException) {
								callback.httpConnectionFailed(request, (IOException) errorException);
							}
							else {
								callback.httpConnectionFailed(request, new IOException(errorException));
							}
						}
						else {
							// A callback without server-error support also receives HTTP status
							// failures here, wrapped in an IOException.
							if (errorException instanceof IOException) {
								callback.httpConnectionFailed(request, (IOException) errorException);
							}
							else {
								callback.httpConnectionFailed(request, new IOException(errorException));
							}
						}
					}
					else if (result != null) {
						// Success is delivered only to these two callback types; other callback
						// types receive nothing when a result exists.
						if (callback instanceof DHTTPConnectionCallbackWithBackgroundHandler || callback instanceof DHTTPConnectionCallback) {
							// The background-handler variant gets no bytes here because it already
							// received them in processDataInBackground.
							if (callback instanceof DHTTPConnectionCallbackWithBackgroundHandler) {
								((DHTTPConnectionCallbackWithBackgroundHandler) callback).httpConnectionSuccess(HTTPConnectHelper.this.request);
							}
							else {
								((DHTTPConnectionCallback) callback).httpConnectionSuccess(HTTPConnectHelper.this.request, result);
							}
						}
					}
					else {
						// Reached when no error was recorded and result is still null.
						callback.httpConnectionFailed(HTTPConnectHelper.this.request, new IOException("No data retrieve"));
					}
				}
			});
		}
	}
}
