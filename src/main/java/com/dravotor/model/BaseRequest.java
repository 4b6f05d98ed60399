/*
 * Builds the shared POST form that every server API call here sends. The constructor takes the
 * base URL from the stored API config, then adds the API name, device and platform details,
 * credentials and version fields. Subclasses supply getApiName and may override any protected
 * getter to change a field. For the optional fields, a getter returning null leaves the field out.
 * Subclass constructors run after this one, so the fields they add come after these common ones.
 */
package com.dravotor.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.aldadex.app.dravotor.v3.common.APIConfigModel;
import com.aldadex.app.dravotor.v3.common.Constant;
import com.aldadex.http.DHTTPRequest;
import com.aldadex.util.SystemUtil;

public abstract class BaseRequest extends DHTTPRequest {
	
	public static final String BDB_PUBLIC_USERNAME = "BDB_PUBLIC_UNAME";
	public static final String BDB_PUBLIC_PASSOWRD = "BDB_PUBLIC_PASSWORD";
	/**
	 * Called from the constructor before any subclass field is assigned, so an override must not
	 * depend on subclass state.
	 */
	protected abstract String getApiName();
	
	
	private Context context;
	public BaseRequest(Context context) {
		super(generateUrl(context));
		this.context = context;
		
		addStringPost("api", getApiName());
		addStringPost("device", getDevice());
		
		// Only these four getters are null-checked; the remaining fields are always added with
		// whatever their getters return.
		if (getDeviceType() != null) {
			addStringPost("device_type", getDeviceType());
		}
		
		if (getPlatform() != null) {
			addStringPost("platform", getPlatform());
		}
		
		if (getPlatformVersion() != null) {
			addStringPost("platform_version", getPlatformVersion());
		}
		
		if (getDeviceLastTablePrimaryId() != null) {
			addStringPost("device_last_id", getDeviceLastTablePrimaryId());
		}
		
		addStringPost("hardware_id", getHardwareId());
		
		addStringPost("username", getUsername());
		
		addStringPost("password", getPassword());
		
		addStringPost("app_version", getAppVersion());
		addStringPost("api_version", getAPIVersion());
		
		
	}
	
	/**
	 * Uses the built-in address when no config is stored or the config has no base URL.
	 */
	private static String generateUrl(Context context) {
		APIConfigModel.Config config = APIConfigModel.Config.load(context);
		
		StringBuffer url;
		if (config != null && config.getBasicUrl() != null) {
			url = new StringBuffer(config.getBasicUrl());
		} else {
			url = new StringBuffer("http://www.comic-service.example/ws/");
		}
		
		return url.toString();
	}
	
	public Context getContext() {
		return context;
	}
	
	@Override
	public void onPrepareRequest() {
		super.onPrepareRequest();
	}
	
	protected String getAPIVersion() {
		return Constant.API_VERSION;
	}
	
	protected String getAppVersion() {
		String appVer = "unknown";
		try {
			// Reads the versionName of this app's own package; if the lookup throws, the field is
			// sent as unknown.
			PackageInfo pckInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			appVer = pckInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return appVer;
	}
	
	protected String getDevice() {
		return "Android";
	}
	
	protected String getDeviceLastTablePrimaryId() {
		return null;
	}
	
	/**
	 * Appends manufacturer and device, each followed by a slash, then model; for example m, d and
	 * x give m/d/x. Null parts are skipped, and unknown is used only when nothing was appended.
	 */
	protected String getDeviceType() {
		StringBuffer hardwareType = new StringBuffer();
		if (Build.MANUFACTURER != null) {
			hardwareType.append(Build.MANUFACTURER).append("/");
		}
		if (Build.DEVICE != null) {
			hardwareType.append(Build.DEVICE).append("/");
		}
		if (Build.MODEL != null) {
			hardwareType.append(Build.MODEL);
		}
		if (hardwareType.length() < 1) {
			hardwareType.append("unknown");
		}
		return hardwareType.toString();
	}
	
	protected String getHardwareId() {
		return SystemUtil.Installation.id(getContext());
	}
	
	protected String getPassword() {
		return SystemUtil.md5(BDB_PUBLIC_PASSOWRD.getBytes());		
	}
	
	protected String getPlatform() {
		return "Android";
	}
	
	protected String getPlatformVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	protected String getUsername() {		
		return BDB_PUBLIC_USERNAME;
	}
}
