/*
 * A ViewPager that lets a zoomed TouchImageView pan sideways instead of turning the page.
 */
package com.priteza.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 放TouchImageView的ViewPager：图片放大后可左右拖动时不翻页
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof TouchImageView) {
			// dx follows the finger, so a rightward drag (positive dx) asks whether the image can
			// scroll left; that is why the direction is negated.
			return ((TouchImageView) v).canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
