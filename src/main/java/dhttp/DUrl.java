package dhttp;

/**
 * The address a DHttpRequest is sent to.
 */
public class DUrl {
	
	private String url;
	
	public DUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	@Override
	public String toString() {
		// Returns the raw address unchanged, so concatenation and logs show exactly what is sent.
		return url;
	}
}
