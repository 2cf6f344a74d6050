/*
 * Converts dp and sp values to whole pixels using the display's density factors.
 */
package com.priteza.util;

import android.content.Context;

/**
 * dp、sp 转换为 px
 */
public class DensityUtil {

	/** dip 转为 px */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// For non-negative values, adding 0.5 before the cast rounds to the nearest pixel: 3dp at
		// density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/** sp 转为 px */
	public static int sp2px(Context context, float spValue) {
		final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}
}
