/*
 * Decodes a local image downsampled by a power of two, so its width ends up near a given fraction
 * of the screen width.
 */
package com.priteza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 本地图片缩略图
 */
public class ImageLoader {

	/**
	 * 按比例缩小读取本地图片，缩略图宽度约为屏幕宽度的 1/scale
	 * 
	 * @param path 本地图片路径
	 * @param scale 屏幕宽度的几分之一
	 * @return 图片不存在或无法解析时返回null
	 */
	public static Bitmap getImageThumbnail(String path, int scale, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only the size is read; if the file is missing or can't be
		// decoded, the sizes are not positive and null is returned.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int reqWidth = context.getResources().getDisplayMetrics().widthPixels / scale;
		int sampleSize = 1;
		// Doubles the sample while both halved sides stay at least reqWidth: a 4000x3000 image
		// with reqWidth 360 stops at 8 and decodes to 500x375.
		while (options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqWidth) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
