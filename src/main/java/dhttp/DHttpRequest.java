/*
 * Holds what DHttpConnection needs to send one request: the DUrl it takes the address from,
 * optional form fields and an optional user agent.
 */
package dhttp;

import java.util.Map;

public class DHttpRequest {
	
	private DUrl dUrl;
	
	private Map<String, String> postData;
	
	private String localUseragent;
	
	public DHttpRequest(DUrl url) {
		dUrl = url;
	}
	
	public DUrl getDUrl() {
		return dUrl;
	}

	/**
	 * A non-null map, even an empty one, makes DHttpConnection send a POST; null means a GET.
	 */
	public Map<String, String> getPostData() {
		return postData;
	}

	public String getUseragent() { return localUseragent; }
	
	public void setPostData(Map<String, String> post) {
		postData = post;
	}

	public void setUseragent(String useragent) {
		localUseragent = useragent;
	}
	
	@Override
	public String toString() {
		return "DHttpRequest ["
			+ getDUrl()
			+ "]["
			+ getPostData()
			+ "]";
	}
}
