/*
 * Settings list screen whose adapter reports row actions through the Callback methods here:
 * clearing the cache, restoring default settings, composing a feedback mail, and opening the about
 * and terms screens. The fragment is retained across configuration changes, so the adapter created
 * in onCreate survives while onCreateView gives it the current activity. Cache clearing runs as a
 * task in the global runnable pooler and posts its UI feedback to the main thread.
 */
package com.dravotor.setting;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dravotor.AboutActivity;
import com.dravotor.TOSActivity;
import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.util.DravoTorUtil;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;
import com.aldadex.app.dravotor.v3.common.Constant;
import com.aldadex.app.dravotor.v3.common.GlobalRunnablePooler;
import com.aldadex.app.dravotor.v3.common.KomikModel;
import com.aldadex.app.dravotor.v3.common.Logger;

public class SettingFragment extends ListFragment implements SettingListAdapter2.Callback {
	
	public static SettingFragment newInstance() {
		return new SettingFragment();
	}
	
	private FrameLayout adViewHolder;
	private SettingListAdapter2 adapter;
	
	@Override
	public void onClearCache() {
		// Inside run, this is the Thread itself, so remove(this) takes out the same object added
		// below. If the fragment is no longer visible, the task only removes itself and clears
		// nothing. Otherwise it clears the cache and flags komik data for clearing on close. It
		// then posts the list refresh and toast through runOnUiThread so they happen on the UI
		// thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (!isVisible()) {
					GlobalRunnablePooler.getInstance().remove(this);
				} else {
					DravoTorUtil.clearCache(getActivity());
					KomikModel.FLAG_CLEAR_KOMIK_ON_CLOSE = true;
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
							Toast.makeText(getActivity(), R.string.wording_cache_cleared, Toast.LENGTH_SHORT).show();
						}
					});
					GlobalRunnablePooler.getInstance().remove(this);
				}
			}
		};
		
		GlobalRunnablePooler.getInstance().add(thread);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and the adapter built below, when the activity is recreated, so
		// onCreate is not repeated on configuration changes.
		setRetainInstance(true);
		
		setHasOptionsMenu(false);
		
		adapter = new SettingListAdapter2();
		adapter.setCallback(this);
		setListAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Passed here rather than in onCreate because a retained fragment gets a new activity
		// after recreation.
		adapter.setContext(getActivity());
		
		View view = inflater.inflate(R.layout.fragment_setting, null);
		
		adViewHolder = (FrameLayout) view.findViewById(R.id.adView_holder);
		
		return view;
	}

	@Override
	public void onFactoryReset() {
		// A fresh Setting holds the defaults; saving it overwrites the stored setting string, and
		// the list is then redrawn.
		Setting setting = new Setting();
		setting.save(getActivity());
		
		adapter.notifyDataSetChanged();
		Toast.makeText(getActivity(), R.string.wording_app_has_been_reset, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onSendFeedback() {
		String to = "technician@report-mail.example";
		// The recipient starts as the built-in address and is replaced by the config's report mail
		// when one is set; a missing config is first created and saved with defaults.
		APIConfigModel.Config config = APIConfigModel.Config.load(getActivity());
		if (config == null) {
			config = new APIConfigModel.Config();
			config.save(getActivity());
		}
		if (config.getReportMail() != null) {
			to = config.getReportMail();
		}
		
		// Same device string format as BaseRequest.getDeviceType.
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
		
		String appVer = "unknown";
		try {
			PackageInfo pckInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			appVer = pckInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		StringBuffer body = new StringBuffer("tulis laporan kamu di sini :\n\n\n\n");
		body.append("JANGAN HAPUS TULISAN DIBAWAH INI\n");
		body.append("--------------------------------");
		body.append("\ndevice : " + hardwareType);
		body.append("\napi version : " + Constant.API_VERSION);
		body.append("\napp version : " + appVer);
		body.append("\nos version : " + String.valueOf(Build.VERSION.SDK_INT));
		
		body.append("\nsetting : \n");
		// With nothing stored, the default settings are used, so the body always contains a
		// settings block.
		Setting setting = Setting.load(getActivity());
		if (setting == null) {
			setting = new Setting();
		}
		body.append(setting.toString());
		
		body.append("\nlog : \n");
		body.append(Logger.load(getActivity()));
		
	    // ACTION_SEND with text/plain lets the user pick any app that accepts shared text, not
	    // only mail apps.
	    Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    emailIntent.setType("text/plain");
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Laporan Aplikasi Budi dan Badu untuk Android kak!");
	    emailIntent.putExtra(Intent.EXTRA_EMAIL,  new String[]{ to });
	    emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString() );
	    
	    getActivity().startActivity(emailIntent);
	}

	@Override
	public void onShowAbout() {
		Intent intent = new Intent(getActivity(), AboutActivity.class);
		startActivity(intent);
	}

	@Override
	public void onShowTOS() {
		Intent intent = new Intent(getActivity(), TOSActivity.class);
		getActivity().startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		getListView().setBackgroundColor(Color.BLACK);
		
		// Makes sure a config is stored, creating and saving a default one when none exists,
		// before reading the setting ad placement.
		APIConfigModel.Config config = APIConfigModel.Config.load(getActivity());
		if (config == null) {
			config = new APIConfigModel.Config();
			config.save(getActivity());
		}
		
		config.getAdPlacement("setting");
		
	}

}
