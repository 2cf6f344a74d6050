package com.priteza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

	private static final String TAG = "AsyncImageLoader";

	private static final int MAXMEM = (int) Runtime.getRuntime().maxMemory();
	private static final int CACHE_MAXNUM = 2;
	private static ConcurrentHashMap<String, SoftReference<Object>> imageCache;
	private static  LinkedHashMap<String, Object>  linkedMap = new LinkedHashMap<String, Object>(CACHE_MAXNUM, 0.75f, true) {
		
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			if (size() > CACHE_MAXNUM) {
				imageCache.put(eldest.getKey(), new SoftReference<Object>(eldest.getValue()));
				return true;
			}
			return false;
		}
	};

	private ExecutorService pool = Executors.newFixedThreadPool(3);

	private Context mContext;

	public AsyncImageLoader(Context context) {
		imageCache = new  ConcurrentHashMap<String, SoftReference<Object>>();
		mContext = context;
	}

	public Drawable loadDrawable(final String imageUrl, final String saveDir,final int position, final ImageCallback imageCallback) {
		Drawable drawable;
		synchronized (linkedMap) {
			// 通过缓存队列，根据图片的下载地址，先获取图片。
			// 先从一级缓存中取图片，如果图片不存在则试着从二级中去取。
			// 如果没有图片，则试着下载图片并且保存
			drawable = (Drawable) linkedMap.get(imageUrl);
			
			if (drawable != null) {
				//当存放缓存的队列中存在指定的对象的时候，先移除，再重新添加进队列(会移动位置)
				// 保证每个图片都是最新的
				linkedMap.remove(imageUrl);
				linkedMap.put(imageUrl, drawable);
				Log.i(TAG, "在一级缓存中找到图片");
				return drawable;
			}
		}

		// 当一缓下队列没有找到对应的drawable
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Object> softReference = imageCache.get(imageUrl);
			// 从二级缓存中取出指定的drawable
			drawable = (Drawable) softReference.get();
			if (drawable != null) {
				return drawable;
			}
			// softReference.get()为null.则表示此图片被回收了
			imageCache.remove(imageUrl);
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(message.obj, imageUrl,position);
			}
		};
		// 如果图片本来就不存在就创建一个线程去下载解析保存。
		Runnable runnable = new Runnable() {
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl, saveDir);
				// 直接在本线程中保存bitmap，到时再刷新队列
				synchronized (linkedMap) {
					linkedMap.put(imageUrl, drawable);
				}
					
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
			}
		};

		pool.execute(runnable);
		return null;
	}
	
	public Bitmap loadBitmap(final String imageUrl, final String saveDir,final int position,final ImageCallback imageCallback, final Handler mHandler) {
		Log.e(TAG, "--------->----------imageUrl=" + imageUrl);
		
		if (imageUrl.startsWith("http://") || imageUrl.contains("DCIM/Camera")) { }
		else{Log.e(TAG, "图片URL非法");}
				
		synchronized (linkedMap) {
			// 通过缓存队列，根据图片的下载地址，先获取图片。
			// 先从一级缓存中取图片，如果图片不存在则试着从二级中去取。
			// 如果没有图片，则试着下载图片并且保存
			Bitmap bitmap = (Bitmap) linkedMap.get(imageUrl);
			if (bitmap != null) {
				//当存放缓存的队列中存在指定的对象的时候，先移除，再重新添加进队列(会移动位置)
				// 保证每个图片都是最新的
				linkedMap.remove(imageUrl);
				linkedMap.put(imageUrl, bitmap);
				Log.i(TAG, "在一级缓存中找到图片");
				return bitmap;
			}
		}

		// 当一缓下队列没有找到对应的drawable
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Object> softReference = imageCache.get(imageUrl);
			// 从二级缓存中取出指定的bitmap
			Bitmap bitmap = (Bitmap) softReference.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				Log.i(TAG, "在二级缓存找到了图片");
				return bitmap;
			}
			// softReference.get()为null.则表示此图片被回收了
			imageCache.remove(imageUrl);
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(message.obj, imageUrl,position);
			}
		};
		// 如果图片本来就不存在就创建一个线程去下载解析保存。
		Runnable runnable = new Runnable() {
			public void run() {
				Bitmap bitmap = ImageUtil.getBitmap(imageUrl, mContext,null,saveDir,AsyncImageLoader.this,mHandler);
				// 直接在本线程中保存bitmap，到时再刷新队列
				synchronized (linkedMap) {
					linkedMap.put(imageUrl, bitmap);
				}
					
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
			}
		};

		pool.execute(runnable);
		return null;
	}
	
	public Bitmap loadBitmap(final String imageUrl, final String saveDir,final int position,final ImageCallback imageCallback, final Handler mHandler,final String saveName) {
		
		if (imageUrl.startsWith("http://") || imageUrl.contains("DCIM/Camera")) { }
		else{Log.e(TAG, "图片URL非法");}
				
		synchronized (linkedMap) {
			// 通过缓存队列，根据图片的下载地址，先获取图片。
			// 先从一级缓存中取图片，如果图片不存在则试着从二级中去取。
			// 如果没有图片，则试着下载图片并且保存
			Bitmap bitmap = (Bitmap) linkedMap.get(imageUrl);
			if (bitmap != null) {
				//当存放缓存的队列中存在指定的对象的时候，先移除，再重新添加进队列(会移动位置)
				// 保证每个图片都是最新的
				linkedMap.remove(imageUrl);
				linkedMap.put(imageUrl, bitmap);
				Log.i(TAG, "在一级缓存中找到图片");
				return bitmap;
			}
		}

		// 当一缓下队列没有找到对应的drawable
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Object> softReference = imageCache.get(imageUrl);
			// 从二级缓存中取出指定的bitmap
			Bitmap bitmap = (Bitmap) softReference.get();
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
			// softReference.get()为null.则表示此图片被回收了
			imageCache.remove(imageUrl);
		}

		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded(message.obj, imageUrl,position);
			}
		};
		// 如果图片本来就不存在就创建一个线程去下载解析保存。
		Runnable runnable = new Runnable() {
			public void run() {
				Bitmap bitmap = ImageUtil.getBitmap(imageUrl, mContext,null,saveDir,AsyncImageLoader.this,mHandler,saveName);
				// 直接在本线程中保存bitmap，到时再刷新队列
				synchronized (linkedMap) {
					linkedMap.put(imageUrl, bitmap);
				}
					
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
			}
		};

		pool.execute(runnable);
		return null;
	}
	

	/**
	 * load image from url
	 * 
	 * @param strURL
	 * @param savePath
	 * @return
	 */
	public static Drawable loadImageFromUrl(String strURL, String savePath) {

		Drawable drawable = null;
		String fileName ;
		if (!isCommonPic(strURL)){
		String fileType = strURL.substring(strURL.lastIndexOf(".") + 1, strURL.lastIndexOf("?"));
		fileName = strURL.substring(strURL.lastIndexOf("?") + 1,strURL.length()) + "." + fileType;
		}else{
			String fileType = strURL.substring(strURL.lastIndexOf(".") + 1,strURL.length());
			 fileName = strURL.substring(strURL.lastIndexOf("/") + 1, strURL.length());
		}
		fileName = fileName.replace('/', '_').replace('\\', '_');
		// local path
		String path = savePath + fileName;
		File file = new File(path);
		if (file.exists()) {// 优先从本地加载
			Log.e(TAG, "loadDrawable  from  local=" + path);
			return BitmapDrawable.createFromPath(path);
		} else {// 本地没有 直接去网上获取并且保存到本地
			Log.e(TAG, "loadDrawable  from  net=" + strURL);
			Log.e(TAG, "本地存储位置="+path);
			FileOutputStream output = null;
			InputStream in = null;
			try {
				in = getInputStream(strURL);
				output = new FileOutputStream(path);// 文件的写操作
				byte buffer[] = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
				output.close();
				in.close();
				return BitmapDrawable.createFromPath(path);
			} catch (Exception e) {
				Log.e(TAG, "--------本地获取失败----------直接从网络获取-----");
				e.printStackTrace();
				// 删除未写完的文件，避免之后被当作本地缓存读取
				file.delete();
				try {
					drawable = Drawable.createFromStream(getInputStream(strURL),
							null);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			} finally {
				try {
					if (output != null) {
						output.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return drawable;
		}

	}
	
	/**
	 * 判断strURL中最后一个"?"是否出现在最后一个"."之后。 是则为系统拼接的url（缩略图），否则为原生url
	 * @param strURL
	 * @return true为原生，false为系统拼接的（"?"在最后一个"."之后）
	 */
	private static boolean isCommonPic(String strURL) {
		int indexA = strURL.lastIndexOf("?");
		int indexB = strURL.lastIndexOf(".");

		if (indexA > indexB)
			return false;
		else
			return true;
	}

	/**
	 * 回调接口
	 * 
	 */
	public interface ImageCallback {
		public void imageLoaded(Object objects, String imageUrl, int position);
	}

	/**
	 * 释放缓存,调用这个方法时就把二级缓存清除了
	 */
	public void releaseCashe() {
		try {
				Set<String> keys	= imageCache.keySet();
				Iterator<String> ite = keys.iterator();
				while (ite.hasNext()) {
					String key = ite.next();
					
					// 释放二级缓存中的对象
					SoftReference<Object> softRefNet = imageCache.get(key);
					Object obj = softRefNet.get();
				
				if (obj != null) {

					Class<? extends Object> objClass = obj.getClass();
					if (objClass.equals(Drawable.class)) {
						((Drawable) obj).setCallback(null);
					} else if (objClass.equals(Bitmap.class)) {
						Bitmap bitmap = ((Bitmap) obj);
						if (bitmap != null && !bitmap.isRecycled()) {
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
	
	public static InputStream getInputStream(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5 * 1000);
		if (conn.getResponseCode() == 200) {
			return conn.getInputStream();
		}
		return null;
	}
}
