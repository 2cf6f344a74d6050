/*
 * Encodes either an image file's raw bytes or a Drawable rendered as PNG into single-line Base64,
 * and takes the extension off a path.
 */
package com.priteza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文件处理：图片转Base64、取文件后缀
 */
public class FileUtil {

	/**
	 * 读取图片文件，返回其内容（jpg/png 原文件字节）的Base64编码
	 */
	public static String bitmapToBase64(String path) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Bytes are copied unchanged in 4KB chunks, so the result encodes the file exactly as
			// stored, whatever its format.
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any read failure, including a missing file, returns null rather than partial data.
			return null;
		}
		// NO_WRAP keeps the Base64 output on one line with no line breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * 取文件后缀名（带点），如 ".png"
	 */
	public static String getTypeFromPath(String path) {
		// Takes everything from the last dot, so 'photo.jpg' gives '.jpg'; the path must contain a
		// dot, because lastIndexOf returns -1 otherwise and substring throws.
		return path.substring(path.lastIndexOf("."));
	}

	/**
	 * Drawable 转为 PNG 后返回其Base64编码
	 */
	public static String drawableToByte(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// A non-bitmap drawable is rendered at its intrinsic size, so it must report a
			// positive width and height, since createBitmap rejects zero or negative sizes.
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
