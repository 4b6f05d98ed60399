/*
 * Base for every call to the web service: it builds a POST request to a base URL, with fields
 * describing the device and the app plus the subclass's API name. The base URL comes from the
 * Config saved by APIConfigModel when there is one, and from BASIC_URL otherwise. Replies are read
 * as an envelope with "status" and "data": status 0 fills in the error fields, and status 1 hands
 * "data" to the subclass's onProcessResponseData.
 */
package com.aldadex.app.dravotor.v3.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.aldadex.util.SystemUtil;

import dhttp.DHttpRequest;
import dhttp.DUrl;

import dmodel.DHttpRequestModel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BDBV3Model<Data> extends DHttpRequestModel<BDBModelResponse<Data>> {
	
	public static final String BASIC_URL = "http://service.example/ws/" ;
	
	public static final String PATH = "" ;
	
	public static final String BDB_PUBLIC_USERNAME = "BDB_PUBLIC_UNAME" ;
	
	public static final String BDB_PUBLIC_PASSOWRD = "BDB_PUBLIC_PASSWORD" ;
	
	public BDBV3Model(Context context) {
		super(context) ;
	}
	
	protected abstract String getAPI() ;

	/**
	 * The saved Config is loaded on every request, so a newly saved "basic url" applies to the
	 * next call; PATH is empty, so the URL is the base as it stands.
	 */
	@Override
	protected DHttpRequest createRequest() {
		
		APIConfigModel.Config apiConfig = APIConfigModel.Config.load(getContext()) ;
		
		StringBuffer url = null;
		
		// prefer the base url delivered by the saved server config
		if(apiConfig != null && apiConfig.getBasicUrl() != null) {
			url = new StringBuffer(apiConfig.getBasicUrl());
		}else {
			url = new StringBuffer(BASIC_URL);
		}
		
		
		url.append(PATH) ;
		DUrl urlReq = new DUrl(url.toString());
		DHttpRequest request = new DHttpRequest(urlReq) ;
		request.setPostData(onCreatePostData());
		return request ;
	}
	
	/**
	 * Falls back to "unknown" when the package lookup fails.
	 */
	protected String getAppVersion() {
		String version = "unknown" ;
		try {
			PackageInfo pckInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			version = pckInfo.versionName ;
		}catch (PackageManager.NameNotFoundException e) {}
		return version ;
	}
	
	protected String getAPIVersion() {
		return Constant.API_VERSION ;
	}
	
	protected String getDevice() {
		return "Android" ;
	}
	
	/**
	 * Joins the parts with slashes, e.g. "acme", "d1", "m" gives "acme/d1/m"; "unknown" is used
	 * only when all three are null.
	 */
	protected String getDeviceType() {
		
		StringBuffer hardwareType = new StringBuffer() ;
		
		if(Build.MANUFACTURER != null) {
			hardwareType.append(Build.MANUFACTURER).append("/");
		}
		
		if(Build.DEVICE != null) {
			hardwareType.append(Build.DEVICE).append("/");
		}

		if(Build.MODEL != null) {
			hardwareType.append(Build.MODEL);
		}
		
		if(hardwareType.length() < 1) {
			hardwareType.append("unknown");
		}

		return hardwareType.toString();
	}
	
	protected String getHardwareId() {
		return SystemUtil.Installation.id(getContext());
	}
	
	protected String getUsername() {
		return BDB_PUBLIC_USERNAME ;
	}
	
	protected String getPassword() {
		return SystemUtil.md5(BDB_PUBLIC_PASSOWRD.getBytes());
	}
	
	protected String getPlatform() {
		return "Android" ;
	}
	
	protected String getPlatformVersion() {
		return "" + Build.VERSION.SDK_INT ;
	}
	
	/**
	 * Subclasses may override these protected getters, so the three optional fields are added only
	 * when not null.
	 */
	protected Map<String, String> onCreatePostData() {
		
		HashMap<String, String> map = new HashMap<String, String>() ;
		map.put("api", getAPI());
		map.put("device", getDevice());
		
		if(getDeviceType() != null) {
			map.put("device_type", getDeviceType());
		}
		
		if(getPlatform() != null) {
			map.put("platform", getPlatform());
		}
		
		if(getPlatformVersion() != null) {
			map.put("platform_version", getPlatformVersion());
		}
		
		map.put("hardware_id", getHardwareId());
		map.put("username", getUsername());
		map.put("password", getPassword());
		map.put("app_version", getAppVersion());
		map.put("api_version", getAPIVersion());
		
		return map ;
	}
	
	protected abstract Data onProcessResponseData(JSONObject data) ;

	/**
	 * A reply that is not valid JSON, or whose keys have the wrong types, gives null and not a
	 * partial response.
	 */
	@Override
	protected BDBModelResponse<Data> process(int requestId, byte[] body) {
		
		BDBModelResponse<Data> returnResponse = null ;
		String bodyStr = new String(body);
		try {
			
			returnResponse = new BDBModelResponse<Data>() ;
			
			JSONObject bodyObj = new JSONObject(bodyStr) ;
			
			if(!bodyObj.isNull("status")) {
				returnResponse.setStatusCode(bodyObj.getInt("status"));
			}
			
			if(!bodyObj.isNull("data")) {
				
				JSONObject data = bodyObj.getJSONObject("data") ;
				
				// status 0: failure details, status 1: payload
				if(returnResponse.getStatusCode() == 0) {
					
					if(!data.isNull("code")) {
						returnResponse.setErrorCode(data.getInt("code"));
					}
					
					if(!data.isNull("error")) {
						returnResponse.setErrorTechnicalMessage(data.getString("error"));
					}
					
					if(!data.isNull("message")) {
						returnResponse.setErrorMessage(data.getString("message"));
					}
					
				}else if(returnResponse.getStatusCode() == 1) {
					
					returnResponse.setData(onProcessResponseData(data));	
				}
			}
			
		}catch (JSONException e) {
			Log.d("BDB", "BDBV3Model - failed parse");
			System.out.println("MODEL PARSE JSON FAILED : " + e.toString());
			returnResponse = null ;
		}
		return returnResponse ;
	}

}
