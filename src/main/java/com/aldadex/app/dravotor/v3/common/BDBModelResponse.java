/*
 * Holds one parsed service answer: a status code, an error code, two error messages and data of
 * the generic type. Whatever parses the answer fills it through the setters, and callers read the
 * status first, then the data.
 */
package com.aldadex.app.dravotor.v3.common;

/**
 * A parsed service answer: status 1 carries data, status 0 the error code and messages.
 */
public class BDBModelResponse<Data> {
	
	private int statusCode;
	
	private int errorCode;
	
	private String errorTechnicalMessage;
	
	private String errorMessage;
	
	/**
	 * Null when the answer carried no data, as a second system-message answer does in
	 * LibraryCallsTest.
	 */
	private Data data;
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	
	public void setErrorTechnicalMessage(String errorTechnicalMessage) {
		this.errorTechnicalMessage = errorTechnicalMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public Data getData() {
		return data;
	}
	
	public void setData(Data data) {
		this.data = data;
	}
}
