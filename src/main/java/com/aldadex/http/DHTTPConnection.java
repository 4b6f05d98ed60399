/*
 * Sends one HTTP request described by a DHTTPRequest through HttpURLConnection and collects the
 * response body. It can run on an AsyncTask worker thread and hand the result to a callback on the
 * UI thread, or run synchronously and keep the result on the instance. Both paths follow the same
 * sequence: prepare the request, open the connection, copy headers, build the body as JSON,
 * multipart form data or URL-encoded form fields, declare the Content-Length, choose POST or GET,
 * then read the success body or log the error body. The synchronous path keeps its error, cancel
 * flag and body in the instance fields that getError, cancel and getResultData expose. The
 * asynchronous path keeps its own copies inside the task.
 */
package com.aldadex.http;

import android.os.AsyncTask;
import android.util.Log;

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

public class DHTTPConnection {
	/**
	 * Error from the latest connectSync call, or null when that call met no error; connectAsync
	 * never writes it.
	 */
	private Exception errorException;
	/**
	 * Set by cancel and polled byte by byte in connectSync's read loops; volatile so a cancel made
	 * on another thread is seen by the reading thread.
	 */
	private volatile boolean isCancel = false;
	/**
	 * Body of the latest connectSync call that got a 2xx response, which is partial if the read
	 * was cancelled.
	 */
	private byte[] resultData = null;
	
	/**
	 * Starts a background task and returns it at once so the caller can cancel it; the read loops
	 * check that through isCancelled, not through the instance flag.
	 */
	@SuppressWarnings("unchecked")
	public static AsyncTask<?, ?, ?> connectAsync(DHTTPRequest req, DHTTPConnectionBaseCallback callback) {
		AsyncTask<Object, Long, Object> task = new AsyncTask<Object, Long, Object>() {
			// Written in doInBackground on the worker thread and read in onPostExecute on the UI
			// thread; AsyncTask runs those two calls in that order.
			private Exception errorException;
			private DHTTPRequest req;
			private DHTTPConnectionBaseCallback callback;
			@Override						
			protected Object doInBackground(Object... params) {
				req = (DHTTPRequest)params[0];
				callback = (DHTTPConnectionBaseCallback)params[1];
				
				// Runs before getUrl and the data getters are read, so the request can fill in its
				// URL, headers and body at this point.
				req.onPrepareRequest();
		        
		    	URL url = null;
		        
		    	
		        try {
		        	url = new URL(req.getUrl());
		        } catch(MalformedURLException e) {
		            e.printStackTrace();
		            errorException = e;
		            return null;
		        }
		        
				HttpURLConnection conn;
				
				try {
					conn = (HttpURLConnection)url.openConnection();
				}catch(IOException e) {
					e.printStackTrace();
					errorException = e;
					return null;
				}

				Hashtable<String, String> headers = req.getHeaders(null);
				if(headers != null && headers.size() > 0) {
					Enumeration<String> e = headers.keys();
					while(e.hasMoreElements()) {
						String key = e.nextElement();
						String value = headers.get(key);
						conn.addRequestProperty(key, value);
					}
				}
				
	        	// A non-null postDataBuf later means a plain POST of these bytes, and a
	        	// contentLength of -1 means no fixed length is declared. Multipart leaves
	        	// postDataBuf null and only sets contentLength, because its body is streamed in
	        	// parts further down.
	        	StringBuffer postDataBuf = null;
	        	int contentLength = -1;
				
	        	if(req.getContentType().equalsIgnoreCase("application/json")) {
	        		try {
	        			JSONObject jsonPostData = req.getJSONPostData();
	        			if(jsonPostData == null) {
		        			Vector<String[]> postData = req.getStringPostData();
		        			if(postData != null) {
		        				JSONObject obj = new JSONObject();
		        				for(int i = 0; i < postData.size(); i++) {
		        					String[] element = postData.elementAt(i);
		        					String key = element[0];
		        					String value = element[1];
		        					// A key containing "[]" gathers its values into an array:
		        					// pairs (tags[], a), (tags[], b), (id, 7) give
		        					// {"tags":["a","b"],"id":"7"}. Plain keys are put as strings,
		        					// so a repeated plain key keeps only its last value.
		        					int cut = key.indexOf("[]");
		        					if(cut > -1) {
		        						String rawKey = key.substring(0, cut);
		        						JSONArray array;
		        						// isNull is true for a missing key, so the first "[]" pair
		        						// creates the array. If rawKey already holds a non-array
		        						// value, getJSONArray throws JSONException, the catch
		        						// below leaves postDataBuf null, and the request goes out
		        						// as a GET with no body.
		        						if(!obj.isNull(rawKey)) {
		        							array = obj.getJSONArray(rawKey);
		        						} else {
			        						array = new JSONArray();
			        						obj.put(rawKey, array);
		        						}
		        						array.put(value);
		        					} else {
		        						obj.put(element[0], element[1]);
		        					}
		        				}
		        				postDataBuf = new StringBuffer(obj.toString());
								// The count is taken from the default-charset bytes, the same
								// encoding used when the body is written, so the declared length
								// matches what is sent.
								contentLength = postDataBuf.toString().getBytes().length;
		        			}
	        			} else {
	        				postDataBuf = new StringBuffer(jsonPostData.toString());
							contentLength = postDataBuf.toString().getBytes().length;
	        			}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		
	        	} else if(req.getContentType().indexOf("multipart/form-data") > -1) {
					// The multipart body is only measured here. It is written later in the same
					// order: "--boundary"; then, for each field, a header, a blank line, the value
					// and "\r\n--boundary"; then, for each file, its headers, data and
					// "\r\n--boundary"; and finally the closing "--\r\n".
					StringBuffer buf = new StringBuffer("--").append(req.getBoundary());
					Vector<String[]> stringPostData = req.getStringPostData();
					if(stringPostData != null) {
						Enumeration<String[]> e = stringPostData.elements();
						while(e.hasMoreElements()) {
							String[] post = e.nextElement();
							buf.append("\r\nContent-Disposition: form-data; name=\"").append(post[0]).append("\"\r\n\r\n")
								.append(post[1]).append("\r\n--").append(req.getBoundary());
						}
					}
					
					// The opening delimiter and the field parts are measured by their encoded
					// bytes; for example, boundary "XY" with no fields gives "--XY", which is 4
					// bytes.
					contentLength = buf.toString().getBytes().length;
					
					Vector<DHTTPRequest.MultipartFile> multipartFiles = req.getMultipartFiles();
					if(multipartFiles != null) {
						Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements();
						while(e.hasMoreElements()) {
							DHTTPRequest.MultipartFile post = e.nextElement();
							StringBuffer temp = new StringBuffer();
							temp.append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam)
							.append("\"; filename=\"").append(post.filename).append("\"\r\n")
							.append("Content-Type: ").append(post.contentType).append("\r\n\r\n")
							.append("\r\n--" + req.getBoundary());

							// Each file adds its header text and its trailing delimiter, then its
							// raw data length, since the data is written as-is without encoding.
							contentLength += temp.toString().getBytes().length;
							contentLength += post.data.length;
						}
					}
					// The closing delimiter's "--" and line end.
					contentLength += "--\r\n".length();
				} else {
					// Any other content type is sent as URL-encoded form pairs, where only the
					// values are encoded and the keys go in as given. Pairs (q, "a b") and (n,
					// "1") give "q=a+b&n=1", with "&" placed only between pairs.
					Vector<String[]> postData = req.getStringPostData();
		        	if(postData != null) {
				        postDataBuf = new StringBuffer();
			        	for(int i = 0; i < postData.size(); i++) {
			        		String[] element = postData.elementAt(i);
			        		String encodedValue = null;
			            	try {
			            		encodedValue = URLEncoder.encode(element[1], "UTF-8");
			            	} catch(UnsupportedEncodingException e) {
			            		e.printStackTrace();
			                	
			            	}
			
			            	// If UTF-8 encoding fails, the value is sent as empty instead of
			            	// stopping the request.
			            	if(encodedValue == null)
			            		encodedValue = "";
						
			            	postDataBuf.append(element[0]);
			            	postDataBuf.append("=");
			            	postDataBuf.append(encodedValue);
							if(i < postData.size() - 1)
								postDataBuf.append("&");
			            }
			        	
			        	contentLength = postDataBuf.toString().getBytes().length;
		        	}
		        }
		        
				// A body of known size is declared up front. With fixed-length streaming,
				// HttpURLConnection sends the body unbuffered and rejects one whose byte count
				// differs from this value. Both calls must come before the connection opens.
				if(contentLength > -1) {
					conn.addRequestProperty ("Content-Length", Integer.toString(contentLength));
					conn.setFixedLengthStreamingMode(contentLength);
				}
				
		        // Timeouts are set before getOutputStream or getResponseCode opens the connection,
		        // which is when they take effect.
		        conn.setReadTimeout(req.getReadTimeOut());
				conn.setConnectTimeout(req.getConnectTimeout());
				
		        Log.d("dhttp", "url : " + req.getUrl());
		        if(postDataBuf != null)
		        	Log.d("dhttp", "post data : " + postDataBuf.toString());

		        Log.d("dhttp", "read time out : " + req.getReadTimeOut());
		        Log.d("dhttp", "connect time out : " + req.getConnectTimeout());

		        Log.d("dhttp", "request property");
		        // Request properties can be read only before the connection opens, so this logging
		        // runs before any stream is requested.
		        Map<String, List<String>> reqProps = conn.getRequestProperties();
		        for(String key : reqProps.keySet()){
		        	for(String prop : reqProps.get(key))
		        		Log.d("dhttp", "---- " + key + " : " + prop);
		        }
		        
	            conn.setDoInput(true);
				// A built body means POST, multipart means POST with a streamed body, and anything
				// else is GET. A JSON or form request with no data therefore goes out as GET.
				if(postDataBuf != null) {
					try {
						conn.setRequestMethod("POST");
					} catch (ProtocolException e) {
						e.printStackTrace();
						errorException = e;
						if(conn != null) 
							conn.disconnect();
						
						return null;
					}
					
					conn.setDoOutput(true);
					
					Log.d("dhttp", "request method POST");
			        
			        // Encoded with the default charset, matching the length declared above.
			        byte[] writeData = postDataBuf.toString().getBytes();
			        
			        try {
			        	BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
			        	dos.write(writeData, 0, writeData.length);
			        	dos.flush();
			        } catch(IOException e) {
			        	e.printStackTrace();
			        	errorException = e;
			        	if(conn != null) 
							conn.disconnect();
						
						return null;
			        }
			        
				} else if(req.getContentType().indexOf("multipart/form-data") > -1) {
					// The multipart body is written piece by piece straight to the connection
					// stream, in the order measured above, so the bytes must add up to
					// contentLength exactly.
					try {
						conn.setRequestMethod("POST");
					} catch (ProtocolException e) {
						e.printStackTrace();
						errorException = e;
						if(conn != null) 
							conn.disconnect();
						
						return null;
					}
					
					conn.setDoOutput(true);
					
					Log.d("dhttp", "request method MultiPart POST");
					
					OutputStream os;
					try {
						os = conn.getOutputStream();
						
						os.write(new StringBuffer("--").append(req.getBoundary()).toString().getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
						errorException = e1;
						if(conn != null) 
							conn.disconnect();
						
						return null;
					}

					Vector<String[]> stringPostData = req.getStringPostData();
					
					if(stringPostData != null) {
						Enumeration<String[]> e = stringPostData.elements();
						while(e.hasMoreElements()) {
							String[] post = e.nextElement();
							try {
								// A failed field write is recorded but the loop continues. The
								// recorded error later makes onPostExecute report a failure even
								// if the server answers 2xx.
								os.write(new StringBuffer("\r\nContent-Disposition: form-data; name=\"").append(post[0])
								 .append("\"\r\n\r\n").append(post[1]).append("\r\n--").append(req.getBoundary()).toString().getBytes());
							} catch (IOException e1) {
								e1.printStackTrace();
								errorException = e1;
							}
						}
					}
					
					Vector<DHTTPRequest.MultipartFile> multipartFiles = req.getMultipartFiles();
					if(multipartFiles != null) {
						Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements();
						while(e.hasMoreElements()) {
							DHTTPRequest.MultipartFile post = e.nextElement();
							try {
							StringBuffer temp = new StringBuffer();
							temp.append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam)
							.append("\"; filename=\"").append(post.filename).append("\"\r\n")
							.append("Content-Type: ").append(post.contentType).append("\r\n\r\n");
							// Header, raw file bytes and trailing delimiter are written
							// separately, and the flush after each file pushes it out before the
							// next one starts. A write failure here abandons the request.
							os.write(temp.toString().getBytes());
							os.write(post.data);
							
							temp = new StringBuffer();
							temp.append("\r\n--" + req.getBoundary());
							os.write(temp.toString().getBytes());
							
							os.flush();
							} catch (IOException e1) {
								e1.printStackTrace();
								errorException = e1;
								if(conn != null) 
									conn.disconnect();
								
								return null;
							}
						}
					}
					// Turns the last part's trailing "--boundary" into the closing "--boundary--"
					// followed by a line end.
					try {
						os.write("--\r\n".getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
						errorException = e1;
					}
				} else {
					Log.d("dhttp", "request method GET");
					
					try {
						conn.setRequestMethod("GET");
					} catch (ProtocolException e) {
						e.printStackTrace();
						errorException = e;
						if(conn != null) 
							conn.disconnect();
						
						return null;
					}
				}
				
				int response;
				
				Log.d("dhttp", "wait for response ...");
				
		        try {
		        	// getResponseCode sends the request if that has not happened yet, then blocks
		        	// until the status line arrives or the read timeout expires.
		        	response = conn.getResponseCode();
					
					
		        	Log.d("dhttp", "got response : " + response + " " + conn.getResponseMessage());
				} catch (IOException e) {
					e.printStackTrace();
					errorException = e;
					
					if(conn != null) 
						conn.disconnect();
					
					return null;
				}
		        
	        	// Any status from 200 to 299 counts as success; every other status, such as 304 or
	        	// 404, takes the error branch.
	        	if(response >= 200 && response < 300) {
	        		InputStream is = null;
					ByteArrayOutputStream bos = null;
					byte[] resultData = null;
					// Total size in whole KiB for progress reports. getContentLength gives -1 when
					// the size is unknown, which integer division turns into 0; a 5000-byte body
					// gives 4.
					long total = conn.getContentLength() / 1024;
		        	
					try {
		        		is = conn.getInputStream();
		        		bos = new ByteArrayOutputStream();
						int ch, currlen = 0, totalprog = 0;
						// Reads one byte at a time and publishes (KiB so far, total KiB) after
						// every 1024 bytes, so a 3000-byte body publishes twice, with 1 and then
						// 2. A cancelled task stops reading and keeps the bytes it already has.
						while((ch = is.read())!=-1) {
							if(isCancelled())
								break;
							
							// read returns a value from 0 to 255, so the char cast keeps the byte
							// value and write stores its low eight bits.
							bos.write((char)ch);
							currlen++;
							if((currlen % 1024) == 0) {
								totalprog++;
								publishProgress(new Long[] { (long)totalprog, total });
							}
						}
						
						resultData = bos.toByteArray();
						
						// A background-handler callback processes the bytes here on the worker
						// thread, which is why its success call in onPostExecute receives only the
						// request.
						if(callback instanceof DHTTPConnectionCallbackWithBackgroundHandler) {
							((DHTTPConnectionCallbackWithBackgroundHandler)callback).processDataInBackground(req, resultData);
						}
		        	} catch(Exception e) {
		        		// Catches any Exception, so a failure inside the callback's background
		        		// processing is reported the same way as a read failure.
		        		errorException = e;
		        		resultData = null;
		        	} finally {
		        		if(is != null) {
			        		try {
								is.close();
								is = null;
							} catch(IOException e) {	
			        		}
			        	}
			        	
		        		if(bos != null) {
			        		try {
								bos.close();
								bos = null;
							} catch(IOException e) {	
			        		}
			        	}
			        	
			        	// The streams and the connection are released whether or not the read
			        	// succeeded; errors from close are ignored.
			        	if(conn != null)
			        		conn.disconnect();
		        	}
					return resultData;
		        } else {
		        	try {
		        		// For a non-2xx status, the status message becomes an HttpException, which
		        		// onPostExecute routes to httpServerError when the callback supports it.
		        		// The error body is read only so it can be logged.
		        		errorException = new HttpException(conn.getResponseMessage());
		        	} catch(IOException e) {
		        		e.printStackTrace();
		        		errorException = new HttpException("http failed. unknown error message");
		        	}
		        	
		        	int ch, currlen = 0;
		        	long total = conn.getContentLength() / 1024;
	        		int totalprog = 0;
		        	
		        	// getErrorStream can return null when the server sent no body; in that case
		        	// the connection is simply closed.
		        	InputStream is = conn.getErrorStream();
			        if(is != null) {
			        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
				        try {
				        	while((ch = is.read())!=-1){
				        		if(isCancelled())
				        			break;
				        		
				        		bos.write((char)ch);
				        		currlen++;
				        		if((currlen % 1024) == 0) {
									totalprog++;
									publishProgress(new Long[] { (long)totalprog, total });
								}
			        		}
				        	
				        	byte[] errorData = bos.toByteArray();
				        	Log.w("dhttp", "http failed : " + conn.getResponseMessage());
				        	Log.w("dhttp", new String(errorData));
				        } catch(IOException e1) {
				        	e1.printStackTrace();
				        } finally {
				        	if(is != null) {
				        		try {
									is.close();
									is = null;
								} catch(IOException e1) {	
				        		}
				        	}
				        	
				        	if(bos != null) {
				        		try {
									bos.close();
									bos = null;
								} catch(IOException ce) {	
				        		}
				        	}
				        	
				        	if(conn != null)
				        		conn.disconnect();
				        }
			        } else {
			        	if(conn != null)
			        		conn.disconnect();
			        }
	        	}
				
				// Reached only for non-2xx statuses, whose error has already been recorded.
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// A recorded error always wins, even if a body was read. HttpException is not an
				// IOException, so for a callback without httpServerError it is wrapped in a new
				// IOException, as is any other error that is not an IOException.
				if(errorException != null) {
					if(callback instanceof DHTTPConnectionServerErrorCallback) {
						if(errorException instanceof HttpException)
							((DHTTPConnectionServerErrorCallback)callback).httpServerError(req, (HttpException)errorException);
						else if(errorException instanceof IOException)
							callback.httpConnectionFailed(req, (IOException)errorException);
						else
							callback.httpConnectionFailed(req, new IOException(errorException));
					} else {
						if(errorException instanceof IOException)
							callback.httpConnectionFailed(req, (IOException)errorException);
						else
							callback.httpConnectionFailed(req, new IOException(errorException));
					}
				} else {
					// With no recorded error, a non-null body counts as success. A callback that
					// is neither a background-handler callback nor a DHTTPConnectionCallback gets
					// no call on success.
					if(result != null) {
						if(callback instanceof DHTTPConnectionCallbackWithBackgroundHandler)
							((DHTTPConnectionCallbackWithBackgroundHandler)callback).httpConnectionSuccess(req);
						else if(callback instanceof DHTTPConnectionCallback)
							((DHTTPConnectionCallback)callback).httpConnectionSuccess(req, (byte[])result);
					} else {
						// A null result with no recorded error is still reported as a failure, so
						// the callback hears about a finished task that produced nothing.
						callback.httpConnectionFailed(req, new IOException("No data retrieve"));
					}
				}
			}
		};
		// execute passes req and callback as params[0] and params[1], the order in which
		// doInBackground casts them.
		task.execute(req, callback);
		return task;
	}
	
	/**
	 * Only connectSync polls this flag, and only between bytes of the response. It does not stop
	 * connecting or writing. Because connectSync clears the flag when it starts, cancel takes
	 * effect only while a call is already running.
	 */
	public void cancel() {
		isCancel = true;
	}
	
	/**
	 * Returns the HTTP status, or 0 when the request failed before a status arrived or a 2xx body
	 * could not be read; in those cases the error is in getError. A non-2xx status is returned
	 * as-is with an HttpException recorded. The call blocks the calling thread while connecting
	 * and reading.
	 */
	public int connectSync(DHTTPRequest req) {
		int response = 0;
		// Each call starts clean, so an earlier call's error or cancel does not carry over.
		errorException = null;
		isCancel = false;
		req.onPrepareRequest();
        
    	URL url = null;
        
    	
        try {
        	url = new URL(req.getUrl());
        } catch(MalformedURLException e) {
            e.printStackTrace();
            errorException = e;
            return response;
        }
        
		HttpURLConnection conn;
		
		try {
			conn = (HttpURLConnection)url.openConnection();
		}catch(IOException e) {
			e.printStackTrace();
			errorException = e;
			return response;
		}

		Hashtable<String, String> headers = req.getHeaders(null);
		if(headers != null && headers.size() > 0) {
			Enumeration<String> e = headers.keys();
			while(e.hasMoreElements()) {
				String key = e.nextElement();
				String value = headers.get(key);
				conn.addRequestProperty(key, value);
			}
		}
		
    	// Body building and length measurement here match connectAsync step for step, including
    	// the JSON "[]" array folding and the multipart size count. The measurement must stay in
    	// step with the write code below, because fixed-length streaming rejects any mismatch.
    	StringBuffer postDataBuf = null;
    	int contentLength = -1;
		
    	if(req.getContentType().equalsIgnoreCase("application/json")) {
    		try {
    			JSONObject jsonPostData = req.getJSONPostData();
    			if(jsonPostData == null) {
        			Vector<String[]> postData = req.getStringPostData();
        			if(postData != null) {
        				JSONObject obj = new JSONObject();
        				for(int i = 0; i < postData.size(); i++) {
        					String[] element = postData.elementAt(i);
        					String key = element[0];
        					String value = element[1];
        					int cut = key.indexOf("[]");
        					if(cut > -1) {
        						String rawKey = key.substring(0, cut);
        						JSONArray array;
        						if(!obj.isNull(rawKey)) {
        							array = obj.getJSONArray(rawKey);
        						} else {
	        						array = new JSONArray();
	        						obj.put(rawKey, array);
        						}
        						array.put(value);
        					} else {
        						obj.put(element[0], element[1]);
        					}
        				}
        				postDataBuf = new StringBuffer(obj.toString());
						contentLength = postDataBuf.toString().getBytes().length;
        			}
    			} else {
    				postDataBuf = new StringBuffer(jsonPostData.toString());
					contentLength = postDataBuf.toString().getBytes().length;
    			}
    			
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		
    	} else if(req.getContentType().indexOf("multipart/form-data") > -1) {
			StringBuffer buf = new StringBuffer("--").append(req.getBoundary());
			Vector<String[]> stringPostData = req.getStringPostData();
			if(stringPostData != null) {
				Enumeration<String[]> e = stringPostData.elements();
				while(e.hasMoreElements()) {
					String[] post = e.nextElement();
					buf.append("\r\nContent-Disposition: form-data; name=\"").append(post[0]).append("\"\r\n\r\n")
						.append(post[1]).append("\r\n--").append(req.getBoundary());
				}
			}
			
			contentLength = buf.toString().getBytes().length;
			
			Vector<DHTTPRequest.MultipartFile> multipartFiles = req.getMultipartFiles();
			if(multipartFiles != null) {
				Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements();
				while(e.hasMoreElements()) {
					DHTTPRequest.MultipartFile post = e.nextElement();
					StringBuffer temp = new StringBuffer();
					temp.append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam)
					.append("\"; filename=\"").append(post.filename).append("\"\r\n")
					.append("Content-Type: ").append(post.contentType).append("\r\n\r\n")
					.append("\r\n--" + req.getBoundary());

					contentLength += temp.toString().getBytes().length;
					contentLength += post.data.length;
				}
			}
			// The closing "--\r\n" is ASCII, so its character count equals its byte count.
			contentLength += "--\r\n".length();
		} else {
			Vector<String[]> postData = req.getStringPostData();
        	if(postData != null) {
		        postDataBuf = new StringBuffer();
	        	for(int i = 0; i < postData.size(); i++) {
	        		String[] element = postData.elementAt(i);
	        		String encodedValue = null;
	            	try {
	            		encodedValue = URLEncoder.encode(element[1], "UTF-8");
	            	} catch(UnsupportedEncodingException e) {
	            		e.printStackTrace();
	                	
	            	}
	
	            	if(encodedValue == null)
	            		encodedValue = "";
				
	            	postDataBuf.append(element[0]);
	            	postDataBuf.append("=");
	            	postDataBuf.append(encodedValue);
					if(i < postData.size() - 1)
						postDataBuf.append("&");
	            }
	        	
	        	contentLength = postDataBuf.toString().getBytes().length;
        	}
        }
        
		if(contentLength > -1) {
			conn.addRequestProperty ("Content-Length", Integer.toString(contentLength));
			conn.setFixedLengthStreamingMode(contentLength);
		}
		
        conn.setReadTimeout(req.getReadTimeOut());
		conn.setConnectTimeout(req.getConnectTimeout());
		
        Log.d("dhttp", "url : " + req.getUrl());
        if(postDataBuf != null)
        	Log.d("dhttp", "post data : " + postDataBuf.toString());

        Log.d("dhttp", "read time out : " + req.getReadTimeOut());
        Log.d("dhttp", "connect time out : " + req.getConnectTimeout());

        Log.d("dhttp", "request property");
        Map<String, List<String>> reqProps = conn.getRequestProperties();
        for(String key : reqProps.keySet()){
        	for(String prop : reqProps.get(key))
        		Log.d("dhttp", "---- " + key + " : " + prop);
        }
        
        conn.setDoInput(true);
		if(postDataBuf != null) {
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
				errorException = e;
				if(conn != null) 
					conn.disconnect();
				
				return response;
			}
			
			conn.setDoOutput(true);
			
			Log.d("dhttp", "request method POST");
	        
	        byte[] writeData = postDataBuf.toString().getBytes();
	        
	        try {
	        	BufferedOutputStream dos = new BufferedOutputStream(conn.getOutputStream());
	        	dos.write(writeData, 0, writeData.length);
	        	dos.flush();
	        } catch(IOException e) {
	        	e.printStackTrace();
	        	errorException = e;
	        	if(conn != null) 
					conn.disconnect();
				
				return response;
	        }
	        
		} else if(req.getContentType().indexOf("multipart/form-data") > -1) {
			try {
				conn.setRequestMethod("POST");
			} catch (ProtocolException e) {
				e.printStackTrace();
				errorException = e;
				if(conn != null) 
					conn.disconnect();
				
				return response;
			}
			
			conn.setDoOutput(true);
			
			Log.d("dhttp", "request method MultiPart POST");
			
			OutputStream os;
			try {
				os = conn.getOutputStream();
				
				// Opening delimiter; each part written after it ends with the next delimiter, so
				// the stream always stays one delimiter ahead.
				os.write(new StringBuffer("--").append(req.getBoundary()).toString().getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
				errorException = e1;
				if(conn != null) 
					conn.disconnect();
				
				return response;
			}

			Vector<String[]> stringPostData = req.getStringPostData();
			
			if(stringPostData != null) {
				Enumeration<String[]> e = stringPostData.elements();
				while(e.hasMoreElements()) {
					String[] post = e.nextElement();
					try {
						os.write(new StringBuffer("\r\nContent-Disposition: form-data; name=\"").append(post[0])
						 .append("\"\r\n\r\n").append(post[1]).append("\r\n--").append(req.getBoundary()).toString().getBytes());
					} catch (IOException e1) {
						e1.printStackTrace();
						// The error is recorded, but the loop continues and the response is still
						// read.
						errorException = e1;
					}
				}
			}
			
			Vector<DHTTPRequest.MultipartFile> multipartFiles = req.getMultipartFiles();
			if(multipartFiles != null) {
				Enumeration<DHTTPRequest.MultipartFile> e = multipartFiles.elements();
				while(e.hasMoreElements()) {
					DHTTPRequest.MultipartFile post = e.nextElement();
					try {
					os.write(new StringBuffer().append("\r\nContent-Disposition: form-data; name=\"").append(post.keyParam)
					.append("\"; filename=\"").append(post.filename).append("\"\r\n")
					.append("Content-Type: ").append(post.contentType).append("\r\n\r\n").toString().getBytes());
					
					os.write(post.data);
					
					os.write(new StringBuffer().append("\r\n--" + req.getBoundary()).toString().getBytes());
					
					os.flush();
					} catch (IOException e1) {
						e1.printStackTrace();
						errorException = e1;
						if(conn != null) 
							conn.disconnect();
						
						return response;
					}
				}
			}
			// As in the field loop, a failed final write is recorded but the status is still read,
			// so the call can return a 2xx code while getError is non-null.
			try {
				os.write("--\r\n".getBytes());
			} catch (IOException e1) {
				e1.printStackTrace();
				errorException = e1;
			}
		} else {
			Log.d("dhttp", "request method GET");
			
			try {
				conn.setRequestMethod("GET");
			} catch (ProtocolException e) {
				e.printStackTrace();
				errorException = e;
				if(conn != null) 
					conn.disconnect();
				
				return response;
			}
		}
		
		Log.d("dhttp", "wait for response ...");
			
        try {
        	response = conn.getResponseCode();
			
        	Log.d("dhttp", "got response : " + response + " " + conn.getResponseMessage());
		} catch (IOException e) {
			e.printStackTrace();
			errorException = e;
			
			if(conn != null) 
				conn.disconnect();
			
			return response;
		}
        
    	if(response >= 200 && response < 300) {
    		InputStream is = null;
    		ByteArrayOutputStream bos = null;
			
			try {
        		is = conn.getInputStream();
        		bos = new ByteArrayOutputStream();
				int ch;
				// Unlike the asynchronous read, no progress is reported here. A cancel stops the
				// loop, the bytes read so far become resultData, and the status code is still
				// returned.
				while((ch = is.read())!=-1) {
					if(isCancel)
						break;
					
					bos.write((char)ch);
				}
				
				// Only a 2xx read assigns resultData; every other outcome leaves the earlier value
				// in place, so check the return code before calling getResultData.
				resultData = bos.toByteArray();
        	} catch(IOException e) {
        		errorException = e;
        		// Returning 0 despite a 2xx status tells the caller that the success body was not
        		// fully read.
        		response = 0;
        	} finally {
        		if(is != null) {
	        		try {
						is.close();
						is = null;
					} catch(IOException e) {	
	        		}
	        	}
	        	
        		if(bos != null) {
	        		try {
						bos.close();
						bos = null;
					} catch(IOException e) {	
	        		}
	        	}
	        	
	        	if(conn != null) 
    				conn.disconnect();
        	}
        } else {
        	try {
        		// Same error recording as connectAsync: the status message becomes an
        		// HttpException, while the returned value stays the real status.
        		errorException = new HttpException(conn.getResponseMessage());
        	} catch(IOException e) {
        		e.printStackTrace();
        		errorException = new HttpException("http failed. unknown error message");
        	}
        	
        	int ch;
	        
        	InputStream is = conn.getErrorStream();
	        if(is != null) {
	        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        try {
		        	while((ch = is.read())!=-1){
		        		if(isCancel)
		        			break;
		        		
		        		bos.write((char)ch);
		        	}
		        	
		        	byte[] errorData = bos.toByteArray();
		        	Log.w("dhttp", "http failed : " + conn.getResponseMessage());
		        	Log.w("dhttp", new String(errorData));
		        } catch(IOException e1) {
		        	e1.printStackTrace();
		        } finally {
		        	if(is != null) {
		        		try {
							is.close();
							is = null;
						} catch(IOException e1) {	
		        		}
		        	}
		        	
		        	if(bos != null) {
		        		try {
							bos.close();
							bos = null;
						} catch(IOException ce) {	
		        		}
		        	}
		        	
		        	if(conn != null) 
	    				conn.disconnect();
		        }
	        } else {
	        	if(conn != null) 
    				conn.disconnect();
	        }
    	}
		
		return response;
	}
	
	/**
	 * Null after a call that met no error; otherwise the exception from the last connectSync,
	 * which is an HttpException for a non-2xx status.
	 */
	public Exception getError() {
		return errorException;
	}
	
	/**
	 * Body bytes from the most recent 2xx connectSync read.
	 */
	public byte[] getResultData() {
		return resultData;
	}
}
