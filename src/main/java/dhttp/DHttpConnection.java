/*
 * Runs an HTTP GET or form POST for a DHttpRequest with the Apache HttpClient, either blocking in
 * fetchSync or on an AsyncTask started by fetchAsync. Both paths build a fresh client, send the
 * request made by getResponse, accept only a 200 status, read the body into a byte array and wrap
 * the outcome in a Result. The async Task hands that Result to the delegate in onPostExecute, and
 * reports the connect and per-kilobyte progress through onProgressUpdate. cancel() sets a volatile
 * flag that fetchSync polls and cancels the task, which checks its own AsyncTask cancel state
 * instead.
 */
package dhttp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HttpContext;

public class DHttpConnection {
	
	// final result status
	public enum ResultStatus {
		ResultTypeCanceled, ResultTypeFailed, ResultTypeSuccess
	};
	
	/**
	 * Outcome of one fetch: data is the body as byte[] on success, a message String on failure and
	 * null on cancel; onPostExecute casts the data according to the status.
	 */
	public static class Result {
		private ResultStatus _status = null;
		private Object _data = null;
		
		Result(ResultStatus status, Object data) {
			_status = status;
			_data = data;
		}
		
		public Object getData() { return _data; }
		public ResultStatus getStatus() { return _status; }
	}
	
	private DHttpRequest _request;
	
	// the delegate property
	private DHttpConnectionDelegate delegate = new DHttpConnectionDelegate() {
		// No-op default, so callbacks can fire safely even if setDelegate is never called.
		@Override
		public void onConnect(DHttpRequest request) {}
		
		@Override
		public void onProgress(long cl, long tl) {}

		@Override
		public void onStart(DHttpRequest request) {}
		
		@Override
		public void onFailed(DHttpRequest request, String data) {}

		@Override
		public void onFinished(DHttpRequest request, byte[] data) {}
		
		@Override
		public void onCanceled(DHttpRequest request) {}
	};
	
	// this will be null if fetchSync is used
	private Task _task;
	
	// content type of content to send with request
	// default is application/x-www-form-urlencoded
	private String _contentType = "application/x-www-form-urlencoded";
	
	// other request headers
	private Map<String, String> _headers;
	
	// cancelled for sync fetch
	private volatile boolean _isCancelled = false;
	
	public DHttpConnection(DHttpRequest request) {
		_request = request;
	}
	
	// cancels a connection
	public void cancel() {
		// Polled once per byte by fetchSync, which may run on another thread, hence volatile;
		// nothing resets it, so a cancelled connection stays cancelled for later fetchSync calls.
		_isCancelled = true;
		// cancel(true) also interrupts the worker thread; Task looks at AsyncTask's own cancel
		// state, not at _isCancelled.
		if ( _task != null && !_task.isCancelled() )
			_task.cancel(true);
		// The delegate hears of the cancel at once, on the caller's thread, whether or not a fetch
		// was running.
		getDelegate().onCanceled( getRequest() );
	}
	
	public void fetchAsync() {
		// A new Task each call, since an AsyncTask instance can be executed only once.
		_task = new Task();
		_task.execute(this);
		// onStart fires after the task has been queued, on the calling thread.
		getDelegate().onStart( getRequest() );
	}
	
	/**
	 * Blocks the calling thread until the body is read, the fetch fails or a cancel is seen; no
	 * delegate callbacks are fired on this path.
	 */
	public Result fetchSync() {
		// instantiate an http client
		BasicHttpParams params = new BasicHttpParams();
		params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
        if ( getRequest().getUseragent() != null ) {
        	params.setParameter("http.useragent", getRequest().getUseragent());
        }
        // Connect timeout of 120000 ms (two minutes), fixed here regardless of the request.
        params.setParameter("http.connection.timeout", 120000);
        params.setParameter("http.connection.stalecheck", false);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // Each fetch gets its own single-connection client, so shutting its manager down affects
        // only this fetch.
        SingleClientConnManager connMgr = new SingleClientConnManager(params, schemeRegistry);
        DefaultHttpClient _cHttp = new DefaultHttpClient(connMgr, params);
         
        // open connection
        HttpResponse response;
		try {
			response = getResponse(_cHttp);
		} catch (ClientProtocolException e) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeFailed,e.toString());
		} catch (IOException e) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeFailed,e.toString());
		}
		
		// A cancel made while the request was in flight is only noticed here, once the response
		// has arrived.
		if( isCancelled() ) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeCanceled,null);
		}
		
		// check for 200 OK
		StatusLine status = response.getStatusLine();
		// Only 200 counts as success; any other code, e.g. 404 or 204, fails with the status line
		// text as the message.
		if (status.getStatusCode() != HttpStatus.SC_OK) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeFailed, status.toString());
		}
		
		// get response stream
		HttpEntity entity = response.getEntity();
		InputStream is;
		try {
			is = entity.getContent();
		} catch (IllegalStateException e) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeFailed,e.toString());
		} catch (IOException e) {
			_cHttp.getConnectionManager().shutdown();
			return new Result(ResultStatus.ResultTypeFailed,e.toString());
		}

		// read data
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		// read byte by byte, stopping early if cancelled
		int ch;
		try {
			// The loop ends on end of stream or on cancel; a canceled read returns no data.
			while (((ch = is.read()) != -1) && !isCancelled()) {
				// read() yields 0..255 and write keeps the low byte, so each byte is stored
				// unchanged.
				bos.write((char) (ch));
			}
			if( isCancelled() ) {
				return new Result(ResultStatus.ResultTypeCanceled,null);
			}
			
			// return result
			byte read_data[] = bos.toByteArray();
			return new Result(ResultStatus.ResultTypeSuccess, read_data);
			
		} catch (IOException e) {
			return new Result(ResultStatus.ResultTypeFailed, e.toString());
		} finally {
			// clean up
			if (bos != null) {
				try { bos.close(); } catch (IOException e) {}
			}
			
			if (is != null) {
				try { is.close(); } catch (IOException e) {}
			}
			
			// Runs on every exit from the try, including the cancel and failure returns.
			_cHttp.getConnectionManager().shutdown();
		}
	}
	
	public String getContentType() {
		return _contentType;
	}
	
	public DHttpConnectionDelegate getDelegate() {
		return delegate;
	}
	
	public Map<String, String> getHeaders() {
		return _headers;
	}
	
	public DHttpRequest getRequest() {
		return _request;
	}
	
	public boolean isCancelled() {
		return _isCancelled;
	}
	
	public void setContentType(String contentType) {
		_contentType = contentType;
	}
	
	public void setDelegate(DHttpConnectionDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setHeaders(Map<String, String> headers) {
		_headers = headers;
	}
	
	/*
	 * Helpers
	 */
	private HttpResponse getResponse(DefaultHttpClient httpClient)
			throws ClientProtocolException, IOException {
		// Builds a POST when the request has post data, even an empty map, and a GET otherwise,
		// then executes it on the client passed in.
		HttpUriRequest request = null;
		HttpResponse response = null;
		
		// set url
		String url = _request.getDUrl().getUrl();
		
		// set post field, if applicable
		Map<String, String> postData = _request.getPostData();
		if (postData != null) {
			// Custom headers and Content-Type are only attached to POSTs; a GET goes out with none
			// of them.
			final Map<String, String> sendHeaders = new HashMap<String, String>();
			if (_headers != null && _headers.size() > 0) {
				sendHeaders.putAll(_headers);
			}
			
			// Put after putAll, so this Content-Type replaces one given in _headers.
			sendHeaders.put("Content-Type", _contentType );
			
			// The interceptor runs for each request this client sends and skips headers the
			// request already carries; the client is new per fetch, so interceptors never pile up.
			httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
				public void process( final HttpRequest request, final HttpContext context ) throws HttpException, IOException {
					for ( String key : sendHeaders.keySet() ) {		// add custom headers
						if ( !request.containsHeader(key) ) {
							request.addHeader(key, sendHeaders.get(key));
						}
					}
				}
			});
			request = new HttpPost(url);
			
			// set post request
			List<NameValuePair> nvps = null;
			// An empty map leaves nvps null, so the POST is sent without a body.
			if (postData.size() > 0) {
				nvps = new ArrayList<NameValuePair>();
				for ( Map.Entry<String, String> entry : postData.entrySet() ) {
					nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
			}
			
			if (nvps != null) {
				HttpPost methodPost = (HttpPost) request;
				try {
					// Fields are form-encoded in UTF-8, e.g. key "a" with value "1 b" is sent as
					// a=1+b.
					methodPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				} catch (UnsupportedEncodingException uee) {}
			}
		} else {
			request = new HttpGet(url);
		}
		
		// get response
		response = httpClient.execute(request);
		return response;
	}
	
	/*
	 * nested async task
	 */
	private static class Task extends
			AsyncTask<DHttpConnection, Long, Result> {
		/**
		 * Kept as a field so onCancelled can shut down this task's connection manager.
		 */
		private DefaultHttpClient _cHttp;
		private DHttpConnection _conn;

		@Override
		protected Result doInBackground(DHttpConnection... conn) {
			// set conn as instance variable
			_conn = conn[0];
			
			// instantiate an http client
			BasicHttpParams params = new BasicHttpParams();
			params.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
	        if ( _conn.getRequest().getUseragent() != null ) {
	        	params.setParameter("http.useragent", _conn.getRequest().getUseragent());
	        }
	        params.setParameter("http.connection.timeout", 120000);
	        params.setParameter("http.connection.stalecheck", false);
	        SchemeRegistry schemeRegistry = new SchemeRegistry();
	        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	        SingleClientConnManager connMgr = new SingleClientConnManager(params, schemeRegistry);
	        _cHttp = new DefaultHttpClient(connMgr, params);
	         
	        // open connection
	        HttpResponse response;
			try {
				response = _conn.getResponse(_cHttp);
			} catch (ClientProtocolException e) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeFailed,e.toString());
			} catch (IOException e) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeFailed,e.toString());
			}
			
			// This is AsyncTask.isCancelled, set by cancel(true), not the connection's
			// _isCancelled flag.
			if( isCancelled() ) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeCanceled,null);
			}
			
			// notify on connect, on the UI thread like the other callbacks
			publishProgress();
			
			// check for 200 OK
			StatusLine status = response.getStatusLine();
			int statusCode = status.getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeFailed, status.toString());
			}
			
			// get response stream
			HttpEntity entity = response.getEntity();
			InputStream is;
			try {
				is = entity.getContent();
			} catch (IllegalStateException e) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeFailed,e.toString());
			} catch (IOException e) {
				_cHttp.getConnectionManager().shutdown();
				return new Result(ResultStatus.ResultTypeFailed,e.toString());
			}
			
			// how long do we have to read? (in KB)
			long total_length = entity.getContentLength() / 1024;
			// total_length is the declared length in whole KB: 5000 bytes gives 4, and an unknown
			// length of -1 gives 0.
			int totalprog = 0;
			
			// read data
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// read byte by byte, reporting progress every 1024 bytes
			int ch;
			int currlen = 0;
			try {
				while (((ch = is.read()) != -1) && !isCancelled()) {
					bos.write((char) (ch));
					++currlen;
					// Each 1024th byte adds one KB: for 5000 bytes progress fires at 1024, 2048,
					// 3072 and 4096 as (1,4) to (4,4), and the last 904 bytes are never reported.
					if ( currlen % 1024 == 0 ) {
						totalprog += 1;
						publishProgress( (long)totalprog, total_length );
					}
				}
				
				// return result
				byte read_data[] = bos.toByteArray();
				return new Result(ResultStatus.ResultTypeSuccess, read_data);
			} catch (IOException e) {
				return new Result(ResultStatus.ResultTypeFailed,e.toString());
			} finally {
				// clean up
				if (bos != null) {
					try { bos.close(); } catch (IOException e) {}
				}
				
				if (is != null) {
					try { is.close(); } catch (IOException e) {}
				}
				
				_cHttp.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onCancelled() {
			// _cHttp is still null if the cancel came before doInBackground created the client.
			if (_cHttp != null) {
				_cHttp.getConnectionManager().shutdown();
			}
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Result result) {
			// Runs on the UI thread and routes by status, each cast matching the data type Result
			// holds for that status.
			if ( result.getStatus() == ResultStatus.ResultTypeSuccess ) {
				_conn.getDelegate().onFinished(_conn.getRequest(), (byte[]) result.getData());
			} else if ( result.getStatus() == ResultStatus.ResultTypeFailed ) {
				_conn.getDelegate().onFailed(_conn.getRequest(), (String) result.getData());
			} else if ( result.getStatus() == ResultStatus.ResultTypeCanceled ) {
				_conn.getDelegate().onCanceled(_conn.getRequest());
			} else {
				_conn.getDelegate().onFailed(_conn.getRequest(), "Unknown Result");
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			// No values is the connect notice from doInBackground.
			if ( values.length == 0 ) {
				_conn.getDelegate().onConnect( _conn.getRequest() );
			} else {
				// values[0] is the KB read so far and values[1] the total KB computed in
				// doInBackground.
				_conn.getDelegate().onProgress( values[0],values[1] );
			}
			
			super.onProgressUpdate(values);
		}
	}
	
}
