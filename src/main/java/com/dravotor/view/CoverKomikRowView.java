/*
 * A row of three or four CoverKomikView cells that are found after inflation. The row registers
 * itself as each cell's click listener and passes clicks on to one outer listener. setKomik fills
 * or hides a cell by index. The column count depends on whether the layout contains the fourth
 * cell.
 */
package com.dravotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dravotor.data.Komik;
import com.dravotor.view.CoverKomikView.OnKomikClickedListener;
import com.aldadex.app.dravotor.R;

public class CoverKomikRowView extends LinearLayout implements OnKomikClickedListener {
	private OnKomikClickedListener onKomikClickedListener;
	private CoverKomikView komikView1;
	private CoverKomikView komikView2;
	private CoverKomikView komikView3;
	private CoverKomikView komikView4;
	/**
	 * 3 by default; onFinishInflate sets it to 4 when the fourth cell exists, and
	 * getThumbnailWidthPixel divides by it.
	 */
	int columnPerRow;
	public CoverKomikRowView(Context context) {
		super(context);
		
		columnPerRow = 3;
	}
	public CoverKomikRowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		columnPerRow = 3;
	}
	public CoverKomikRowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		columnPerRow = 3;
	}
	public OnKomikClickedListener getOnKomikClickedListener() {
		return onKomikClickedListener;
	}

	/**
	 * The width is capped at max_content_width, six paddings are taken off, and the rest is
	 * divided by the column count and then halved, using integer division. With hypothetical
	 * values of window 1080, cap 800, padding 10 and four columns: 800 - 60 = 740, 740 / 4 = 185,
	 * and 185 / 2 = 92.
	 */
	public int getThumbnailWidthPixel() {
		int maxContentWidth = getContext().getResources().getDimensionPixelSize(R.dimen.max_content_width);
		int windowWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		int contentWidth = windowWidth;
		if(windowWidth > maxContentWidth) {
			contentWidth = maxContentWidth;
		}
		contentWidth -= getContext().getResources().getDimensionPixelSize(R.dimen.padding) * 6;
		return (contentWidth / columnPerRow ) / 2;
	}

	@Override
	public void onKomikClicked(Komik komik) {
		if(getOnKomikClickedListener() != null) {
			getOnKomikClickedListener().onKomikClicked(komik);
		}
	}

	/**
	 * Must be called after onFinishInflate has found the cells. Index 3 is ignored in three-column
	 * layouts, and indexes outside 0 to 3 are ignored. A null komik makes the cell INVISIBLE, so
	 * it still takes its space in the row.
	 */
	public void setKomik(int index, Komik komik) {
		switch (index) {
		case 0:
			komikView1.setKomik(komik);
			if(komik == null) {
				komikView1.setVisibility(View.INVISIBLE);
			} else {
				komikView1.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			komikView2.setKomik(komik);
			if(komik == null) {
				komikView2.setVisibility(View.INVISIBLE);
			} else {
				komikView2.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			komikView3.setKomik(komik);
			if(komik == null) {
				komikView3.setVisibility(View.INVISIBLE);
			} else {
				komikView3.setVisibility(View.VISIBLE);
			}
			break;
		case 3:
			if(komikView4 != null) {
				komikView4.setKomik(komik);
				if(komik == null) {
					komikView4.setVisibility(View.INVISIBLE);
				} else {
					komikView4.setVisibility(View.VISIBLE);
				}
			}
			break;
		}
	}
	public void setOnKomikClickedListener(
			OnKomikClickedListener onKomikClickedListener) {
		this.onKomikClickedListener = onKomikClickedListener;
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The first three cells must exist in the layout, because they are used without a null
		// check.
		komikView1 = (CoverKomikView) findViewById(R.id.cover_imageView1);
		komikView1.setOnKomikClickedListener(this);
		
		komikView2 = (CoverKomikView) findViewById(R.id.cover_imageView2);
		komikView2.setOnKomikClickedListener(this);
		
		komikView3 = (CoverKomikView) findViewById(R.id.cover_imageView3);
		komikView3.setOnKomikClickedListener(this);
		
		// the fourth column exists only in some layouts
		View temp = findViewById(R.id.cover_imageView4);
		if(temp != null) {
			columnPerRow = 4;
			komikView4 = (CoverKomikView) temp;
			komikView4.setOnKomikClickedListener(this);
		} else {
			columnPerRow = 3;
		}
	}
}
