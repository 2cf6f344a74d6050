/*
 * Loads images off the UI thread and caches them by key in a map of soft references, so the
 * garbage collector may reclaim entries under memory pressure. loadDrawable and loadBitmap return
 * a cached image at once, or return null and queue a load on a single-thread executor. That load
 * stores its result in the cache and hands it back through a Handler to the caller's
 * ImageCallback, along with the list position. loadBitmapByCache instead reads a MediaStore
 * thumbnail synchronously. The remaining methods read, add, trim or release entries of the same
 * shared map.
 */
package com.priteza.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.priteza.bean.ImageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 调用本类中的 loadDrawable() 方法时，会在后台专门开启一个异步线程
 * 去进行图片的装载。因为这个操作是比较费时的 所以应该放在异步线程中进行。不过这个异步服务是一个
 * 单线程，所以同时只能有一个图片在被装载，如果同时有多个图片需要被装载，就需要把装载请求放入 一个调用队列中，然后一张一张地顺序装载。
 */
@SuppressLint("DefaultLocale")
public class AsyncImageLoaderThumbnails {
	private static final String TAG = "AsyncImageLoaderThumbnails";
	/**
	 * Passed to ImageUtil when loadBitmap builds thumbnails.
	 */
	private Context mContext;

	/**
	 * 回调接口
	 *
	 */
	public interface ImageCallback {
		/**
		 * Receives the loaded Drawable or Bitmap as an Object, which is null when loading failed,
		 * with the key and list position of the request; it runs on the thread that made the
		 * request.
		 */
		public void imageLoaded(Object imageDrawable, String imageUrl, int position);
	}

	/**
	 * Static, so every instance shares it, yet each constructor call replaces it with an empty
	 * map, dropping entries cached through earlier instances.
	 */
	private static ConcurrentHashMap<String, SoftReference<Object>> imageCache;
	/**
	 * Because tasks run one at a time, a slow download delays every request queued after it.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor(); // 单线程执行器，装载请求依次排队执行
	/**
	 * Used by loadBitmapByCache to query MediaStore thumbnails.
	 */
	private ContentResolver resolver;

	public AsyncImageLoaderThumbnails(Context context) {
		// 存放图片key-value的Map
		imageCache = new ConcurrentHashMap<String, SoftReference<Object>>();
		mContext = context;
		resolver = context.getContentResolver();
	}

	/**
	 * 载入图片时，先从Map中根据url来判断是否已经载入过该图片，
	 * 如果已经载入的话，就不再重新载入了，直接返回缓存中的图片；否则异步载入并返回null
	 *
	 * @param imageUrl
	 * @param saveDir
	 * @param position
	 * @param imageCallback
	 * @return
	 */
	public Drawable loadDrawable(final String imageUrl, final String saveDir, final int position,
			final ImageCallback imageCallback) {
		Log.e(TAG, "--------->----------imageUrl=" + imageUrl);
		// 是否存在已经加载过的图像
		if (imageCache.containsKey(imageUrl)) {
			// 取得软引用对象
			SoftReference<Object> softReference = imageCache.get(imageUrl);
			// 取得对象中的图像数据
			Drawable drawable = (Drawable) softReference.get();
			// 软引用可能已被回收
			if (drawable != null) {
				Log.i(TAG, "在软引用缓存中找到缩略图");
				return drawable;
			} else {
				// Drop the cleared reference so the request below reloads and re-caches the image.
				imageCache.remove(imageUrl);
			}
		}

		// new Handler() binds to the Looper of the calling thread, so loadDrawable must be called
		// from a thread with a Looper, normally the main thread, and the callback then runs there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(message.obj, imageUrl, position);
			}
		};

		// 请求网络资源使用异步线程
		Runnable r = new Runnable() {
			public void run() {
				// Runs on the executor thread; a null result is still put in the cache, where the
				// next lookup finds an empty reference, removes it and loads again.
				Drawable drawable = loadImageFromUrl(imageUrl, saveDir);
				// 写入软引用对象
				imageCache.put(imageUrl, new SoftReference<Object>(drawable));
				// 发送更新请求
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		};
		pool.execute(r);

		// Null tells the caller the image arrives later through imageCallback.
		return null;
	}

	/**
	 * Bitmap
	 *
	 * @param imageUrl
	 * @param saveDir
	 * @param position
	 * @param imageCallback
	 * @param mHandler
	 * @return
	 */
	public Bitmap loadBitmap(final String imageUrl, final String saveDir, final int position,
			final ImageCallback imageCallback, final Handler mHandler) {
		Log.e(TAG, "--------->----------imageUrl=" + imageUrl);
		// The check only logs; loading proceeds for any key.
		if (!imageUrl.startsWith("http://") && !imageUrl.contains("DCIM/Camera")) {
			Log.e(TAG, "图片URL非法");
		}
		// 是否存在已经加载过的图像
		if (imageCache.containsKey(imageUrl)) {
			// 取得软引用对象
			SoftReference<Object> softReference = imageCache.get(imageUrl);
			// 取得对象中的图像数据
			Bitmap bitmap = (Bitmap) softReference.get();
			// 软引用可能已被回收，或图片已被recycle
			if (bitmap != null && (bitmap.isRecycled() == false)) {
				return bitmap;
			} else {
				// Covers both a collected reference and a bitmap already recycled by releaseCashe
				// or removeBitmapCache.
				imageCache.remove(imageUrl);
			}
		}

		// Bound to the calling thread's Looper, as in loadDrawable.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(message.obj, imageUrl, position);
			}
		};

		// 请求网络资源使用异步线程
		Runnable r = new Runnable() {
			public void run() {
				// mHandler is passed through to ImageUtil unchanged; this class never posts to it.
				Bitmap bitmap = ImageUtil
						.getBitmapThumbnails(imageUrl, mContext, null, saveDir, mHandler);
				// 写入软引用对象
				imageCache.put(imageUrl, new SoftReference<Object>(bitmap));
				// 发送更新请求
				Message message = handler.obtainMessage(0, bitmap);
				handler.sendMessage(message);
			}
		};
		pool.execute(r);

		return null;
	}

	/**
	 * Load Drawable From Url 1. 先从本地读取 2. 第一次从网络读取
	 *
	 * @param strURL
	 * @param savePath
	 * @return
	 */
	public static Drawable loadImageFromUrl(String strURL, String savePath) {
		Drawable drawable = null;
		String fileName = null;//图片名称定义

		if (isCommonPic(strURL) != true) {
			String t = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.lastIndexOf("?"));
			String s = strURL.substring(strURL.lastIndexOf("?") + 1, strURL.length());

			fileName = s + "." + t;
		} else {
			String t = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.length());
			String s = strURL.substring(strURL.lastIndexOf("/") + 1, strURL.length());

			fileName = s;
		}

		// savePath must be an existing directory; otherwise FileOutputStream throws and the catch
		// decodes straight from the network without saving.
		String strFilePath = savePath + "/" + fileName;

		File file = new File(strFilePath);
		// Not yet on disk: download into the file, then decode from the file.
		if (!file.exists()) {
			Log.e(TAG, "loadDrawable  from  net=" + strURL);
			Log.e(TAG, "本地存储位置=" + strFilePath);
			InputStream inputStream = null;
			FileOutputStream fos = null;
			byte buff[] = new byte[1024];
			int end = -1;
			try {
				// getInputStream returns null for a non-200 response, so read then throws and
				// control moves to the catch below.
				inputStream = getInputStream(strURL);
				fos = new FileOutputStream(strFilePath);
				while ((end = inputStream.read(buff)) != -1) {
					fos.write(buff, 0, end);
				}

				fos.close();
				inputStream.close();
				drawable = BitmapDrawable.createFromPath(strFilePath);
				return drawable;
			} catch (Exception e) {
				Log.e(TAG, "--------本地获取失败----------直接从网络获取-----");
				e.getMessage();
				e.printStackTrace();
				try {
					// Fallback decodes from a fresh connection without writing the file; if that
					// also fails, the method returns null.
					return Drawable.createFromStream(getInputStream(strURL), null);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		} else {
			Log.e(TAG, "loadDrawable  from  local=" + strFilePath);
			// A file left by an interrupted download may exist but fail to decode, in which case
			// the branch below downloads over it.
			drawable = BitmapDrawable.createFromPath(strFilePath);
			//若是因文件不完整出现空指针异常则直接从网络获取
			if (drawable == null) {
				try {
					InputStream inputStream = getInputStream(strURL);
					FileOutputStream fos = new FileOutputStream(strFilePath);
					byte buff[] = new byte[1024];
					int end = -1;
					while ((end = inputStream.read(buff)) != -1) {
						fos.write(buff, 0, end);
					}

					fos.close();
					inputStream.close();
					drawable = BitmapDrawable.createFromPath(strFilePath);
					return drawable;
				} catch (Exception e) {
					Log.e(TAG, "--------本地获取失败----------直接从网络获取-----");
					e.getMessage();
					e.printStackTrace();
					try {
						return Drawable.createFromStream(getInputStream(strURL), null);
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				}
			}
		}
		// Reached with the decoded local file, or null when every attempt failed.
		return drawable;
	}

	// 自定判断是否为正常图片格式：
	// 头像图片的格式是正常的。
	private static boolean isCommonPic(String strURL) {
		// True when the last '?' is at or before the last '.', including when there is no '?'
		// (index -1); a.jpg?42 gives false, a.jpg gives true.
		boolean flag = true;
		// 图片的URL中问号的下标
		int indexA = strURL.lastIndexOf("?");
		// 图片的URL中 . 的下标
		int indexB = strURL.lastIndexOf(".");

		if (indexA <= indexB) {
			flag = true;
		} else {
			flag = false;
		}
		return flag;
	}

	/**
	 * 释放图片资源
	 */
	public void releaseCashe() {
		// Recycles each live cached object whose class is exactly Bitmap and requests a GC after
		// each live entry, then empties the map; an exception is printed and skips the remaining
		// cleanup, including the clear.
		try {
			Set<String> keySet = imageCache.keySet();
			Iterator<String> iterator = keySet.iterator();
			while (iterator.hasNext()) {
				SoftReference<Object> softReference = imageCache.get(iterator.next());
				Object object = softReference.get();
				if (object != null) {
					Class objClass = object.getClass();
					if (objClass.equals(Drawable.class)) {
						((Drawable) object).setCallback(null);
					} else if (objClass.equals(Bitmap.class)) {
						Bitmap bitmap = (Bitmap) object;
						if (bitmap != null && (bitmap.isRecycled() == false)) {
							bitmap.recycle();
						}
					}

					System.gc();
				}
			}
			imageCache.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据URL变量获取Web服务器数据流对象。
	 *
	 * @param path
	 *            传递的URL变量值。
	 * @return 返回读取Web服务器数据流对象。
	 * @throws Exception
	 *             抛出所有的异常信息。
	 */
	public static InputStream getInputStream(String path) throws Exception {
		// Opens a GET with a 5 s connect timeout and returns the body stream only for HTTP 200,
		// otherwise null; any failure is rethrown as a plain Exception carrying only the original
		// message, so the original type and cause are lost.
		InputStream inputStream = null;
		try {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = conn.getInputStream();
			} else {
				inputStream = null;
			}
		} catch (Exception e) {
			String errMsg = e.getMessage();
			throw new Exception(errMsg);
		}
		return inputStream;
	}

	public Bitmap loadBitmapByCache(String imgId) {
		// Runs on the caller's thread. imgId must be a decimal MediaStore image id, since
		// Long.parseLong throws NumberFormatException otherwise; the MINI_KIND thumbnail is cached
		// under that id even when the query returns null.
		Bitmap bitmap = null;
		// 是否存在已经加载过的图像
		if (imageCache.containsKey(imgId)) {
			// 取得软引用对象
			SoftReference<Object> softReference = imageCache.get(imgId);
			// 取得对象中的图像数据
			bitmap = (Bitmap) softReference.get();
			// 软引用可能已被回收
			if (bitmap != null) {
				Log.i(TAG, "从软引用缓存中找到了图片：" + imgId);
				return bitmap;
			}
		}
		bitmap = MediaStore.Images.Thumbnails
				.getThumbnail(resolver, Long.parseLong(imgId), MediaStore.Images.Thumbnails.MINI_KIND, null);
		imageCache.put(imgId, new SoftReference<Object>(bitmap)); // 方法结束时-bitmap不再被强引用
		return bitmap;
	}

	public Bitmap getBitmapFromCache(String imgId) {
		// Returns null both for an unknown id and for a reference already collected.
		return imageCache.containsKey(imgId) ? (Bitmap) imageCache.get(imgId).get() : null;
	}

	public void addBitmapToCache(String imgId, Bitmap bitmap) {
		// An existing key, even one whose reference was collected, keeps its old entry, and the
		// new bitmap is not stored.
		if (!imageCache.containsKey(imgId)) {
			imageCache.put(imgId, new SoftReference<Object>(bitmap));
		}
	}

	/**
	 * 减支清理缓存，以实现移动时缩略图的实时加载
	 *
	 * @param fromPosition
	 * @param toPosition
	 * @param imgInfos
	 */
	public void removeBitmapCache(int fromPosition, int toPosition, List<ImageInfo> imgInfos) {
		// Walks positions from fromPosition up to but excluding toPosition, which must lie within
		// imgInfos, removing and recycling each still-live cached bitmap; 0 to 3 clears items 0, 1
		// and 2, and a view still showing one of them must not draw it again.
		Bitmap delBitmap = null;
		String imgId = null;
		for (int i = fromPosition; i < toPosition; i++) {
			imgId = imgInfos.get(i).getId();
			// 未缓存过的项没有软引用
			delBitmap = imageCache.containsKey(imgId) ? (Bitmap) imageCache.get(imgId).get() : null;
			if (delBitmap != null) {
				Log.i(TAG, "需要清理缓存的列表项：" + i);
				imageCache.remove(imgId);
				delBitmap.recycle();
			}
		}
	}
}
