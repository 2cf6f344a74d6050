/*
 * Turns emoticon codes in text into inline images. One shared instance lazily loads an asset table
 * that maps each bracketed code to a drawable name. getExpressionString then scans the text for
 * bracketed tokens, looks each one up, finds the drawable by name in the app's resources and lays
 * an ImageSpan over the token. A token that is missing from the table, or has no matching
 * drawable, stays as plain text.
 */
package com.priteza.face;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.priteza.util.DensityUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情转换：把文字中的表情代码（如"[微笑]"）替换为表情图片
 */
public class FaceConversionUtil {
	private static final String TAG = "FaceConversionUtil";
	// 表情对照表文件（assets），每行 "表情代码,图片名称"
	private static final String FACE_FILE = "emoji";
	// 表情图片大小(dp)
	private static final int FACE_SIZE = 20;

	/**
	 * Created on first use by getInstace, which is synchronized so only one instance is made.
	 */
	private static FaceConversionUtil mFaceConversionUtil;
	// 表情代码 -> drawable名称
	private Map<String, String> emojiMap = new HashMap<String, String>();

	private FaceConversionUtil() {
	}

	public static synchronized FaceConversionUtil getInstace() {
		if (mFaceConversionUtil == null) {
			mFaceConversionUtil = new FaceConversionUtil();
		}
		return mFaceConversionUtil;
	}

	/**
	 * 读取assets中的表情对照表（只读一次）
	 */
	public synchronized void getFileText(Context context) {
		// A non-empty map means the table is already loaded, so later calls return at once; if the
		// file gives no valid lines, every call reads it again.
		if (!emojiMap.isEmpty()) {
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getAssets().open(FACE_FILE), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] arr = line.trim().split(",");
				// A line that doesn't split into exactly two comma-separated parts, such as a
				// blank line, is skipped; a repeated code keeps the name from the last line.
				if (arr.length == 2) {
					emojiMap.put(arr[0], arr[1]);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e(TAG, "读取表情文件失败");
			e.printStackTrace();
		}
	}

	/**
	 * 把文字中的表情代码替换为表情图片
	 */
	public SpannableString getExpressionString(Context context, String str) {
		getFileText(context);
		SpannableString spannableString = new SpannableString(str);
		int size = DensityUtil.dip2px(context, FACE_SIZE);
		// Matches a bracket pair with at least one non-bracket character inside, so in '[[smile]]'
		// only the inner '[smile]' matches.
		Matcher matcher = Pattern.compile("\\[[^\\[\\]]+\\]").matcher(str);
		while (matcher.find()) {
			String name = emojiMap.get(matcher.group());
			if (name == null) {
				continue;
			}
			int resId = context.getResources().getIdentifier(name, "drawable",
					context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name.
			if (resId == 0) {
				continue;
			}
			Drawable drawable = context.getResources().getDrawable(resId);
			// ImageSpan sizes the image by the drawable's bounds, so each drawable is set to a
			// square of FACE_SIZE dp in pixels.
			drawable.setBounds(0, 0, size, size);
			spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM),
					matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}
