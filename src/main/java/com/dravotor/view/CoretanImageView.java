/*
 * An ImageView that is always square: it takes the size from the width spec and measures with that
 * size as an exact width and height. Whatever height the parent asks for is replaced.
 */
package com.dravotor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CoretanImageView extends ImageView {

	public CoretanImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CoretanImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CoretanImageView(Context context) {
		super(context);
	}

	// always square: height follows the measured width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is read whatever the width spec's mode is.
		int desiredWidth= MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight= desiredWidth;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
    	heightMeasureSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
