/*
 * A RelativeLayout that caps its measured height at the cv_max_h dimension by rewriting the height
 * spec before the normal RelativeLayout measuring runs.
 */
package com.dranolio.karaokemode;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class MyRelativeLayout extends RelativeLayout {

	/**
	 * Read in the field initializer, before any constructor body runs; a value of zero or less
	 * turns the cap off.
	 */
	int maxHeight = getResources().getDimensionPixelSize(R.dimen.cv_max_h);

	public MyRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (maxHeight > 0) {

			final int hSize = MeasureSpec.getSize(heightMeasureSpec);
			final int hMode = MeasureSpec.getMode(heightMeasureSpec);
			switch (hMode) {
				case MeasureSpec.AT_MOST:
					// AT_MOST keeps its mode and takes the smaller bound: 800 offered with a 500
					// cap gives AT_MOST 500.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.AT_MOST);
					break;
				case MeasureSpec.UNSPECIFIED:
					// UNSPECIFIED becomes AT_MOST maxHeight, so the content can still be shorter
					// than the cap.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
					break;
				case MeasureSpec.EXACTLY:
					// Even an exact height from the parent is lowered to maxHeight.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), MeasureSpec.EXACTLY);
					break;
			}

		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
