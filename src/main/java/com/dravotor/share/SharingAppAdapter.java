/*
 * Lists share targets for a ListView, each shown as an icon and a label. setList takes the apps
 * found by ShareHelper. When the stored API config enables the chat entry, setList puts a
 * Hashtable describing that API first and drops the installed app with the same package. Rows are
 * therefore either ResolveInfo or Hashtable, and getView and ShareFragment's tap handler both
 * branch on that type.
 */
package com.dravotor.share;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.v3.common.APIConfigModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SharingAppAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds ResolveInfo items and, after interception, a Hashtable item, hence the wildcard type.
	 */
	private List<?> appList;
	
	public SharingAppAdapter(Context context) {
		super();
		this.context = context;
	}
	
	public void setList(List<ResolveInfo> list) {
		this.appList = list;
		
		APIConfigModel.Config c = APIConfigModel.Config.load(this.context);
		if(c == null) {
			c = new APIConfigModel.Config();
			c.save(this.context);
		}
		
		// The entry is added only when a chat config exists and its isEnable flag is true.
		if(c.getChatOnConfig() != null && c.getChatOnConfig().isEnable == true) {
			appList = chatOnAPIIntercepting(appList, c.getChatOnConfig());
		}
	}
	
	@Override
	public int getCount() {
		return appList != null ? appList.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return appList != null ? appList.get(pos) : null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int pos) {
		// The one type, 0, as getViewTypeCount is 1. Android requires item types to lie in 0..count-1.
		return 0;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(v == null) {
			v = ListView.inflate(context, R.layout.view_sharing_app_item, null);
		}
		
		ImageView iconView = (ImageView)v.findViewById(R.id.sharing_app_iconView);
		TextView appNameView = (TextView)v.findViewById(R.id.sharing_app_nameView);
		
		if(appList != null) {
			
			Object object = appList.get(pos);
			Drawable icon = null;
			CharSequence appName = null;
			
			if(object instanceof ResolveInfo) {
				ResolveInfo info = (ResolveInfo)object;
				
				icon = info.loadIcon(context.getPackageManager());
				appName = info.loadLabel(context.getPackageManager());
				
				iconView.setImageDrawable(icon);
				appNameView.setText(appName);
				
			} else if (object instanceof Hashtable<?, ?>) {
				@SuppressWarnings("unchecked")
				Hashtable<String, Object>ht = (Hashtable<String, Object>)object; 
				// The keys read here are the ones set in chatOnAPIIntercepting.
				icon = (Drawable)ht.get("icon");
				appName = (CharSequence)ht.get("app name");
				
				iconView.setImageDrawable(icon);
				appNameView.setText(appName);
			}
			
		} else {
			iconView.setImageBitmap(null);
			appNameView.setText("");
		}
		
		return v;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	/**
	 * For example, with apps A and B and B as the configured package, returns the API entry
	 * followed by A. Matching ignores case, and ResolveInfo items with no package name are kept.
	 */
	protected List<?> chatOnAPIIntercepting(List<?> list, APIConfigModel.ChatOnConfig config) {
		
		Hashtable<String, Object> chatOnAPI = new Hashtable<String, Object>();
		chatOnAPI.put("config", "chaton api");
		chatOnAPI.put("app name", config.appName);
		chatOnAPI.put("icon", context.getResources().getDrawable(R.drawable.chaton_icon));
		chatOnAPI.put("package name", config.packageName);
		
		List<Object> newList = new ArrayList<Object>();
		newList.add(chatOnAPI);
		
		for(Object o : list) {
			
			if(o instanceof ResolveInfo 
					&& ((ResolveInfo)o).activityInfo.packageName != null 
						&& ((ResolveInfo)o).activityInfo.packageName.equalsIgnoreCase(config.packageName)){
				// skip the installed app replaced by the ChatON API entry
			} else {
				newList.add(o);
			}
		}
		
		return newList;
	}

}
