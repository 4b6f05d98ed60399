/*
 * Receives a DHttpConnection's events: start, connect, KB progress, finished body bytes, failure
 * message and cancel.
 */
package dhttp;

public interface DHttpConnectionDelegate {
	
	public void onCanceled(DHttpRequest request);
	
	public void onConnect(DHttpRequest request);
	
	public void onFailed(DHttpRequest request, String message);
	
	public void onFinished(DHttpRequest request, byte[] data);
	
	public void onProgress(long progress, long total);
	
	public void onStart(DHttpRequest request);
	
}
