/*
 * Fills a settings list with eight fixed rows, where each row's position is also its view type.
 * getView dispatches on that type to a builder that inflates a layout when no view is recycled.
 * Most builders read the stored Setting to show the current choice, creating and saving a default
 * Setting when none exists, and register this adapter as the widget's listener. Each listener
 * loads the Setting again, changes one field and saves it, so every change is stored at once. The
 * reset, feedback, terms, about and clear-cache rows leave Setting alone and hand off to the
 * Callback; setContext must run before the list is shown, because every builder uses the activity.
 */
package com.dravotor.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;
import com.aldadex.app.dravotor.util.DravoTorUtil;

/**
 * The adapter is also the listener for radio, spinner, check box and click events. Each handler
 * tells rows apart by widget class or by comparing the view with the row views it stored.
 */
public class SettingListAdapter2 extends BaseAdapter
implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, 
CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Actions the adapter cannot do itself, each started by a row tap. When no callback is set,
	 * the tap does nothing beyond any confirmation dialog.
	 */
	public interface Callback {
		public void onFactoryReset();
		public void onSendFeedback();
		public void onShowTOS();
		public void onShowAbout();
		public void onClearCache();
	}
	
	private Activity context;
	private Callback callback;
	
	/**
	 * One row per entry in VIEW_TYPES, so the list has eight rows.
	 */
	@Override
	public int getCount() {
		return VIEW_TYPES.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; each row's content is built in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * VIEW_TYPES lists 0 to 7 in order, so each row is its own type. A recycled view is therefore
	 * only handed back to the builder that made it.
	 */
	@Override
	public int getItemViewType(int position) {
		return VIEW_TYPES[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup root) {
		// Each builder accepts either null or a view of its own type, and returns the view to
		// show.
		switch (getItemViewType(position)) {
			case VIEW_TYPE_CACHE_MODE:
				convertView = onConstructCacheModeView(convertView);
				break;
			case VIEW_TYPE_IMAGE_SIZE:
				convertView = onConstructImageSizeView(convertView);
				break;
			case VIEW_TYPE_CLEAR_CACHE:
				convertView = onConstructClearCacheView(convertView);
				break;
			case VIEW_TYPE_SUBSCRIBE:
				convertView = onConstructSubscribeView(convertView);
				break;
			case VIEW_TYPE_RESET:
				convertView = onConsctructResetView(convertView);
				break;
			case VIEW_TYPE_TOS:
				convertView = onConstructTOSView(convertView);
				break;
			case VIEW_TYPE_FEEDBACK:
				convertView = onConstructFeedbackView(convertView);
				break;
			case VIEW_TYPE_ABOUT:
				convertView = onConstructAboutView(convertView);
				break;
		}
		
		return convertView;
	}

	/**
	 * Must equal the number of distinct values getItemViewType returns; keep the two in step when
	 * adding rows.
	 */
	@Override
	public int getViewTypeCount() {
		return VIEW_TYPES.length;
	}

	/**
	 * Only the updater row attaches this listener to a CheckBox, so any CheckBox change is taken
	 * as the updater switch. The Setting is loaded fresh, which keeps fields saved by the other
	 * rows.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		if (button instanceof CheckBox) {
			Setting setting = Setting.load(getContext());
			if(setting == null) {
				setting = new Setting();
			}

			setting.setUpdaterOn(checked);
			setting.save(getContext());
		}
	}

	/**
	 * Reads the group's checked id rather than checkedId. An id outside the three buttons leaves
	 * the cache mode as loaded, but the Setting is still saved.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Setting	setting = Setting.load(getContext());	
		if(setting == null) setting = new Setting();
		
		switch(group.getCheckedRadioButtonId()){								
			case R.id.checkBox_save_cache:					
				setting.setCacheMode(Setting.CACHE_MODE_SAVE);
				break;
			case R.id.checkBox_save_destroy:
				setting.setCacheMode(Setting.CACHE_MODE_DESTROY_ON_CLOSE);
				break;
			case R.id.checkBox_no_save:
				setting.setCacheMode(Setting.CACHE_MODE_DONT_SAVE);
				break;
		}					
		
		setting.save(getContext());		
	}

	/**
	 * Taps are matched by identity against the last view built for each labelled row. Because each
	 * of those rows has its own type, each field holds that row's only view.
	 */
	@Override
	public void onClick(View view) {
		if(view == resetView) {
			if(getCallback() != null)
				getCallback().onFactoryReset();
		} else if (view == feedbackView) {
			if(getCallback() != null)
				getCallback().onSendFeedback();
		} else if (view == tosView) {
			if(getCallback() != null)
				getCallback().onShowTOS();
		} else if (view == aboutView) {
			if(getCallback() != null)
				getCallback().onShowAbout();
		}
	}
	
	/**
	 * Only the image-size spinner uses this listener. The position indexes the choices data array.
	 */
	@Override
	public void onItemSelected(AdapterView<?> spinnerView, View view, int pos, long id) {
		if(spinnerView instanceof Spinner) {
			onChangeImageSetting((Spinner)spinnerView, pos);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> view) {
	}
	

	/**
	 * Uses decimal units and integer division, so the value rounds down. For example, 2,500,000
	 * becomes "2 MB", 1500 becomes "1 KB", and exactly 1000 stays "1000 bytes" because the
	 * comparisons are strict.
	 */
	protected String onCalculateCacheSize() {
		StringBuffer buf;	
		// The size is a byte count, and the thresholds below apply to it.
		long size = DravoTorUtil.getCacheSize(getContext());
		if (size > 1000 * 1000) {
			buf = new StringBuffer(String.valueOf(size / (1000 * 1000)));			
			buf.append(" MB");
		
		} else if(size > 1000) {
			buf = new StringBuffer(String.valueOf(size / 1000));			
			buf.append(" KB");
		
		} else {
			buf = new StringBuffer(String.valueOf(size));			
			buf.append(" bytes");
		}

		return buf.toString();
	}

	/**
	 * Builds a plain labelled row and stores it in resetView, so onClick can recognise it. The
	 * about, feedback and terms rows follow the same pattern, each with its own label and field.
	 */
	protected View onConsctructResetView(View convertView) {
		if(convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item, null); 
		} 
		
		TextView label = (TextView)convertView.findViewById(R.id.setting_list_item_label);
		label.setText(getContext().getResources().getString(R.string.setting_view_reset_label));
		
		// Reassigned on every build; a recycled view is the same object, so the identity check in
		// onClick still matches.
		resetView = convertView;
		resetView.setOnClickListener(this);
		return convertView;
	}

	protected View onConstructAboutView(View convertView) {
		if(convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item, null); 
		} 
		
		TextView label = (TextView)convertView.findViewById(R.id.setting_list_item_label);
		label.setText(getContext().getResources().getString(R.string.setting_view_about_label));
		
		aboutView = convertView;
		aboutView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Checks the button for the stored cache mode. An unknown mode leaves whatever the view
	 * already had checked.
	 */
	protected View onConstructCacheModeView(View convertView) {
		if ( convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item_cache_method, null);
		}
		
		RadioButton  radioSaveCache = null; 
		RadioButton  radioSaveDestroyCache = null; 
		RadioButton  radioNoSaveCache = null; 
		
		Setting setting = Setting.load(getContext());
		
		// A default Setting is saved, so the row shows the default mode and later loads find it.
		if(setting == null) {
			setting = new Setting();
			setting.save(getContext());
		}
		
		int cacheMode = setting.getCacheMode();
		RadioGroup radioGroup = (RadioGroup)convertView.findViewById(R.id.setting_list_radiogroup);
		// The listener is attached before the current button is checked. When that check changes
		// the selection, onCheckedChanged runs and saves the mode already stored.
		radioGroup.setOnCheckedChangeListener(this);

        radioSaveCache = (RadioButton)radioGroup.findViewById(R.id.checkBox_save_cache);
        radioSaveDestroyCache = (RadioButton)radioGroup.findViewById(R.id.checkBox_save_destroy);
        radioNoSaveCache = (RadioButton)radioGroup.findViewById(R.id.checkBox_no_save);	
        
        switch(cacheMode) {
        case Setting.CACHE_MODE_SAVE:
        	radioSaveCache.setChecked(true);
         	break;
        case Setting.CACHE_MODE_DESTROY_ON_CLOSE:
        	radioSaveDestroyCache.setChecked(true);    
        	break;
        case Setting.CACHE_MODE_DONT_SAVE:
        	radioNoSaveCache.setChecked(true);    
        	break;
        }				
		return convertView; 	
	}

	/**
	 * A tap asks for confirmation first, and only the positive button calls onClearCache. The
	 * dialog is built on the activity from getContext.
	 */
	protected View onConstructClearCacheView(View convertView) {
		if ( convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item_clear_cache, null);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(getContext())
					.setMessage(R.string.prompt_cleaer_cache_dialog)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							if(getCallback() != null)
								getCallback().onClearCache();

						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();	
							
						}
					})
					.setCancelable(true)
					.create()
					.show();
			}
		});
		
		// Kept in a field so the posted Runnable reaches the current size label; a later build
		// replaces it.
		cacheSizeView = (TextView)convertView.findViewById(R.id.setting_list_item_cache_size);
		
		// The thread only posts to the UI thread. The posted Runnable computes the size and sets
		// the label there, because view changes must happen on that thread.
		new Thread() {						
			public void run() {
				getContext().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(cacheSizeView != null) {
							cacheSizeView.setText(onCalculateCacheSize());
						}
					}					
				});
			}
			
		}.start();
		
		return convertView; 	
	}

	protected View onConstructFeedbackView(View convertView) {
		if(convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item, null); 
		} 
		
		TextView label = (TextView)convertView.findViewById(R.id.setting_list_item_label);
		label.setText(getContext().getResources().getString(R.string.setting_view_feedback_label));
		
		feedbackView = convertView;
		feedbackView.setOnClickListener(this);
		return convertView;
	}

	/**
	 * Fills the spinner from the text array and selects the stored choice: small is 0, medium is
	 * 1, and any other value is 2. The text array's order must match the data array read in
	 * onChangeImageSetting.
	 */
	protected View onConstructImageSizeView(View convertView) {
		if ( convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item_image_size, null);
		}
		
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        	getContext(), R.array.setting_view_image_size_choices_text, android.R.layout.simple_spinner_item);
        
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner)convertView.findViewById(R.id.setting_view_image_size_spinner);
        spinner.setAdapter(adapter);
           
		Setting setting = Setting.load(getContext());
		if(setting == null) {
			setting = new Setting();	
			setting.save(getContext());
		}
		
		if(setting.getImageSetting().equalsIgnoreCase("small")) {
			spinner.setSelection(0);
		} else if (setting.getImageSetting().equalsIgnoreCase("medium")) {
			spinner.setSelection(1);
		} else {
			spinner.setSelection(2);
		}

        spinner.setOnItemSelectedListener(this);		
		return convertView; 	
	}

	/**
	 * Shows the stored updater flag. Changes to the box arrive in onCheckedChanged(CompoundButton,
	 * boolean).
	 */
	protected View onConstructSubscribeView(View convertView) {
		if ( convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item_updater, null);
		}
		
		Setting setting = Setting.load(getContext());
		if(setting == null) {
			setting = new Setting();
			setting.save(getContext());
		}
		
		CheckBox  cBox = (CheckBox)convertView.findViewById(R.id.checkBox_updater);
		cBox.setChecked(setting.isUpdaterOn());
		cBox.setOnCheckedChangeListener(this);					
		
		return convertView; 	
	}

	protected View onConstructTOSView(View convertView) {
		if(convertView == null) {
			convertView = View.inflate(getContext(), R.layout.setting_list_item, null); 
		} 
		
		TextView label = (TextView)convertView.findViewById(R.id.setting_list_item_label);
		label.setText(getContext().getResources().getString(R.string.setting_view_tos_label));
		
		tosView = convertView;
		tosView.setOnClickListener(this);
		return convertView;
	}
	
	/**
	 * Maps the spinner position to a stored value through the data array; for example, position 1
	 * stores choicesData[1]. The data array needs at least as many entries as the spinner's text
	 * array, or indexing throws.
	 */
	void onChangeImageSetting(Spinner spinner, int position) {
		String[] choicesData = getContext().getResources().getStringArray(R.array.setting_view_image_size_choices_data);
		Setting setting = Setting.load(getContext());
		
		if(setting == null) { 
			setting = new Setting();
		} 
		
		setting.setImageSetting(choicesData[position]);
		setting.save(getContext());
	}

	/**
	 * The activity used for inflating, resources, dialogs and Setting storage.
	 */
	public Activity getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	/**
	 * @return the callback
	 */
	public Callback getCallback() {
		return callback;
	}

	/**
	 * @param callback the callback to set
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	
	/**
	 * The last built view of each labelled row, compared by identity in onClick.
	 */
	private View resetView;
	private View feedbackView;
	private View tosView;
	private View aboutView;
	private TextView cacheSizeView;

	/**
	 * These values double as row positions. Android requires item types to run from 0 to
	 * getViewTypeCount()-1.
	 */
	private static final int VIEW_TYPE_CACHE_MODE = 0;
	private static final int VIEW_TYPE_IMAGE_SIZE = 1;
	private static final int VIEW_TYPE_CLEAR_CACHE = 2;
	private static final int VIEW_TYPE_SUBSCRIBE = 3;
	private static final int VIEW_TYPE_RESET = 4;
	private static final int VIEW_TYPE_TOS = 5;
	private static final int VIEW_TYPE_FEEDBACK = 6;
	private static final int VIEW_TYPE_ABOUT = 7;
	
	/**
	 * Sets the row order on screen; reordering the entries moves rows without changing their
	 * types.
	 */
	private static final int VIEW_TYPES[] = {
		VIEW_TYPE_CACHE_MODE,
		VIEW_TYPE_IMAGE_SIZE,
		VIEW_TYPE_CLEAR_CACHE,
		VIEW_TYPE_SUBSCRIBE,
		VIEW_TYPE_RESET,
		VIEW_TYPE_TOS,
		VIEW_TYPE_FEEDBACK,
		VIEW_TYPE_ABOUT
	};
}
