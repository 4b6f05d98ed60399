/*
 * A cover cell that shows a Komik's subtitle and thumbnail. A click anywhere on the cell passes
 * the current komik to the listener. The child views are found in onFinishInflate and must exist
 * before setKomik shows anything.
 */
package com.dravotor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravotor.data.Komik;
import com.aldadex.app.dravotor.R;

public class CoverKomikView extends RelativeLayout implements View.OnClickListener {
	public static interface OnKomikClickedListener {
		void onKomikClicked(Komik komik);
	}
	private Komik komik;
	private OnKomikClickedListener onKomikClickedListener;
	private ImageView coverView;
	private TextView titleView;
	
	public CoverKomikView(Context context) {
		super(context);
	}
	public CoverKomikView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CoverKomikView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public Komik getKomik() {
		return komik;
	}
	
	public OnKomikClickedListener getOnKomikClickedListener() {
		return onKomikClickedListener;
	}

	@Override
	public void onClick(View v) {
		if(getOnKomikClickedListener() != null) {
			getOnKomikClickedListener().onKomikClicked(getKomik());
		}
	}

	/**
	 * A null komik is stored, but the title and image stay as they were; the row view hides the
	 * cell instead. A missing thumbnail falls back to default_thumb.
	 */
	public void setKomik(Komik komik) {
		this.komik = komik;
		if(komik != null) {
			titleView.setText(komik.getSubtitle());
			Bitmap thumb = komik.getThumbnail();
			if(thumb != null) {
				coverView.setImageBitmap(thumb);
			} else {
				coverView.setImageResource(R.drawable.default_thumb);
			}
			coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	public void setOnKomikClickedListener(
			OnKomikClickedListener onKomikClickedListener) {
		this.onKomikClickedListener = onKomikClickedListener;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		coverView = (ImageView) findViewById(R.id.cover_imageView);
		titleView = (TextView) findViewById(R.id.title_textView);
		if(getKomik() != null) {
			titleView.setText(getKomik().getTitle());
		}
		// The whole cell is the click target, and onClick passes whatever komik is current, even
		// null.
		setOnClickListener(this);
	}
}
