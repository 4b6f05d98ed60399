/*
 * Shows the terms-of-service text in the same info layout the about screen uses.
 */
package com.dravotor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.aldadex.app.dravotor.R;

public class TOSActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		((TextView) findViewById(R.id.info_textView)).setText(R.string.wording_tos);
	}
}
