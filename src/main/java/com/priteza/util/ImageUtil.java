/*
 * Image helpers for local files, downloaded images and the device gallery. getBitmap and
 * getBitmapThumbnails both go through loadBitmap. loadBitmap reads a local path directly; for an
 * http or https URL it decodes a cached copy in saveDir, or first downloads the image into that
 * file. decodeFile either uses the caller's options as given or downsamples by powers of two
 * toward a target edge: the screen's longest side for full images and 200 pixels for thumbnails.
 * getAllLocalImages reads image paths and modification times from the MediaStore.
 */
package com.priteza.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.priteza.bean.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 图片工具：缓存目录、本地/网络图片读取、手机相册图片
 */
public class ImageUtil {
	private static final String TAG = "ImageUtil";
	// 缩略图的最大边长
	private static final int THUMBNAIL_SIZE = 200;

	/**
	 * 图片缓存目录（应用文件目录下的 imgCache/dirName），不存在则创建；结尾不带"/"
	 */
	public static String getSavePath(Context context, String dirName) {
		// getExternalFilesDir returns null when external storage is unavailable, so internal app
		// storage is used instead.
		File root = context.getExternalFilesDir(null);
		if (root == null) {
			root = context.getFilesDir();
		}
		File dir = new File(root, "imgCache");
		if (dirName != null && !"".equals(dirName)) {
			dir = new File(dir, dirName);
		}
		// Creates the directory and any missing parents; an existing directory is left as it is.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * 读取本地图片（按屏幕大小缩小），文件不存在时返回null
	 */
	public static Bitmap loadBitmapImageByLocal(Context context, String path) {
		// isFile also rejects directories, so a directory path returns null too.
		if (!new File(path).isFile()) {
			return null;
		}
		return decodeFile(path, null, screenSize(context));
	}

	/**
	 * 取图片（在加载线程中调用）：先读本地缓存，没有则下载保存到saveDir后读取
	 * 
	 * @param options 解码参数，为null时按屏幕大小缩小
	 * @param mHandler 调用方传null，未使用
	 */
	public static Bitmap getBitmap(String url, Context context, BitmapFactory.Options options,
			String saveDir, AsyncImageLoader loader, Handler mHandler) {
		// loader and mHandler are not passed on; loadBitmap does the lookup with the screen's
		// longest side as its target.
		return getBitmap(url, context, options, saveDir, loader, mHandler, null);
	}

	/**
	 * 同上，saveName为本地保存的文件名
	 */
	public static Bitmap getBitmap(String url, Context context, BitmapFactory.Options options,
			String saveDir, AsyncImageLoader loader, Handler mHandler, String saveName) {
		return loadBitmap(url, saveDir, saveName, options, screenSize(context));
	}

	/**
	 * 取缩略图（在加载线程中调用）：先读本地缓存，没有则下载保存到saveDir后缩小读取
	 */
	public static Bitmap getBitmapThumbnails(String url, Context context, BitmapFactory.Options options,
			String saveDir, Handler mHandler) {
		// context and mHandler are not used; thumbnails aim for a 200-pixel longest edge unless
		// options are given.
		return loadBitmap(url, saveDir, null, options, THUMBNAIL_SIZE);
	}

	/**
	 * 手机中的全部图片（MediaStore），按修改时间从新到旧
	 */
	public static List<ImageInfo> getAllLocalImages(Context context) {
		List<ImageInfo> list = new ArrayList<ImageInfo>();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_MODIFIED };
		// The provider sorts newest first; if query returns null, an empty list comes back.
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor == null) {
			return list;
		}
		int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int dataIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int timeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
		while (cursor.moveToNext()) {
			ImageInfo info = new ImageInfo();
			info.setId(cursor.getString(idIndex));
			info.setFilePath(cursor.getString(dataIndex));
			// DATE_MODIFIED holds seconds since the epoch.
			info.setTime(cursor.getLong(timeIndex));
			list.add(info);
		}
		cursor.close();
		return list;
	}

	/**
	 * 按时间排序，最新的在前
	 */
	public static void sortListDataforTime(List<ImageInfo> list) {
		Collections.sort(list, new Comparator<ImageInfo>() {
			@Override
			public int compare(ImageInfo lhs, ImageInfo rhs) {
				// Comparing rhs against lhs puts larger times first; Long.compare avoids the
				// overflow that a long subtraction cast to int could cause.
				return Long.compare(rhs.getTime(), lhs.getTime());
			}
		});
	}

	/** 本地文件直接读取；网络图片先查saveDir中的缓存，没有再下载 */
	private static Bitmap loadBitmap(String url, String saveDir, String saveName,
			BitmapFactory.Options options, int maxSize) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return decodeFile(url, options, maxSize);
		}
		if (saveName == null) {
			saveName = url.substring(url.lastIndexOf("/") + 1).replace('?', '_');
		}
		File file = new File(saveDir, saveName);
		if (file.isFile()) {
			Bitmap bitmap = decodeFile(file.getAbsolutePath(), options, maxSize);
			// A cached file that fails to decode falls through and is downloaded again into the
			// same file.
			if (bitmap != null) {
				return bitmap;
			}
		}
		try {
			InputStream in = AsyncImageLoader.getInputStream(url);
			// FileOutputStream truncates any existing file before writing.
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(TAG, "图片下载失败：" + url);
			e.printStackTrace();
			// 删除未写完的文件
			file.delete();
			return null;
		}
		// The file is decoded only after the download, so a downloaded file that is not a valid
		// image returns null but stays in the cache.
		return decodeFile(file.getAbsolutePath(), options, maxSize);
	}

	/** 读取图片，options为null时缩小到最长边不小于maxSize */
	private static Bitmap decodeFile(String path, BitmapFactory.Options options, int maxSize) {
		// Caller options are used exactly as given, with no downsampling.
		if (options != null) {
			return BitmapFactory.decodeFile(path, options);
		}
		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample while half the longest side still reaches maxSize: a 4000x3000 file
		// with maxSize 200 gets 16 and decodes about 250 pixels wide. A missing file skips the
		// loop, and the final decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= maxSize) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 屏幕最长边 */
	private static int screenSize(Context context) {
		return Math.max(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}
}
