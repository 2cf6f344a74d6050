/*
 * Presents the device images passed in by the caller as a checkable grid and returns the ones
 * picked as a list of FileInfo. The adapter loads MediaStore thumbnails in background tasks, but
 * only for rows on screen once scrolling stops, and keeps them in a memory-bounded LRU cache.
 * Selection lives in two maps keyed by grid position: checkImgMap holds the accepted picks and
 * drives the submit button label through the handler. itemCheckedMap tracks each cell's toggle
 * state. Submitting turns the keys of checkImgMap into the activity result.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.FileInfo;
import com.priteza.bean.ImageInfo;
import com.priteza.decorationmanager.R;
import com.priteza.util.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SelectImgActivity extends Activity {

	private ImageView img_back;
	private TextView headTitle;
	private Button btnSubmit;

	public List<ImageInfo> imgInfos;
	private GridView localImg_Grid;// 本地图片Grid
	private MyGridViewAdapter adapter;

	/**
	 * IS_NEW and IS_EDIT are not referenced here; IMG_CHECK is the only message the handler acts
	 * on.
	 */
	private static final int IS_NEW = 1005;
	private static final int IS_EDIT = 1006;
	private static final int IMG_CHECK = 10;
	private String tab = "ImgActivity";
	/**
	 * Count of images the caller already holds, subtracted from the limit of six in
	 * changeItemChecked.
	 */
	private int chosenSize;
	
	public static String localCachePath;

	/**
	 * Keys are grid positions, which index imgInfos, of images accepted as selected; an entry is
	 * present only while its image is selected.
	 */
	public Map<Integer, Boolean> checkImgMap;

	/**
	 * Per-position toggle state, set to false the first time a cell is bound, so the next tap
	 * selects; kept separate from checkImgMap because a tap over the limit toggles here but is
	 * refused there.
	 */
	private HashMap<Integer, Boolean> itemCheckedMap = new HashMap<Integer, Boolean>();

	/**
	 * Runs on the main thread, so selection changes made in click handlers can update the button
	 * through a message; the count is shown with a smaller text size (16 versus 18) so it fits on
	 * one line.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IMG_CHECK:
				if (checkImgMap.size() > 0) {
					btnSubmit.setText("完成(" + checkImgMap.size() + ")");
					btnSubmit.setTextSize(16);
				} else {
					btnSubmit.setText("完成");
					btnSubmit.setTextSize(18);
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_img);
		// A missing extra leaves imgInfos null; getCount then reports zero rows.
		imgInfos = (List<ImageInfo>) getIntent().getSerializableExtra("ImgInfos");
		ImageUtil.sortListDataforTime(imgInfos);
		// Defaults to 0, allowing up to six picks.
		chosenSize = getIntent().getIntExtra("imgCount", 0);

		initView();
	}

	private void initView() {
		img_back = (ImageView) findViewById(R.id.imgBack);
		headTitle = (TextView) findViewById(R.id.tvTitle);
		btnSubmit = (Button) findViewById(R.id.btnSbumit);
		localImg_Grid = (GridView) findViewById(R.id.localImg_grid);
		checkImgMap = new HashMap<Integer, Boolean>();

		adapter = new MyGridViewAdapter(this, imgInfos, localImg_Grid);

		btnSubmit.setVisibility(View.VISIBLE);
		btnSubmit.setSingleLine(true);
		btnSubmit.setText("完成");

		headTitle.setText("本地图片");

		img_back.setOnClickListener(headItemOnClick);
		btnSubmit.setOnClickListener(headItemOnClick);

		localImg_Grid.setAdapter(adapter);

		showGridViewAnimation(localImg_Grid);
	}

	/**
	 * Only when something is selected does this set RESULT_OK with a "selectImgs" list; otherwise
	 * no result is set. The list follows HashMap key order, not grid order. Integer.parseInt
	 * throws on an id that is not numeric.
	 */
	private void submitImgPath(Context context) {
		ArrayList<FileInfo> selectImgs = new ArrayList<FileInfo>();
		Set<Integer> selectItems = checkImgMap.keySet();
		if (selectItems.size() > 0) {
			Log.i(tab, "选中的图片下标" + selectItems.toString());
			for (Integer i : selectItems) {
				ImageInfo info = ((SelectImgActivity) context).imgInfos.get(i);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setId(Integer.parseInt(info.getId()));
				fileInfo.setPath(info.getFilePath());
				Log.i(tab, "选中图片信息：" + fileInfo.getId() + ";图片地址：" + fileInfo.getPath());
				selectImgs.add(fileInfo);
			}
			Log.i(tab, "需要上传的图片个数" + selectImgs.size());
			Intent intent = new Intent();
			intent.putExtra("selectImgs", selectImgs);
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	/**
	 * 本地相册适配器
	 */
	private class MyGridViewAdapter extends BaseAdapter {

		/**
		 * Same list object as imgInfos, so setSelect calls here are visible to the activity.
		 */
		private List<ImageInfo> infos;
		private ContentResolver resolver;
		/**
		 * Thumbnail cache keyed by MediaStore image id string.
		 */
		private LruCache<String, Bitmap> mImgCache;
		/**
		 * The first onScroll with visible rows triggers a load, since the grid reports no idle
		 * scroll state when it is first laid out.
		 */
		private boolean isFirstEnterThisActivity = true;
		private Context context;
		private GridView mGridView;
		/**
		 * Tasks not yet finished; each task removes itself when it posts or is cancelled.
		 */
		private HashSet<AsynLoadImgTask> mBitmapAsynTaskSet;
		private int mFirstVisibleItem;
		private int mVisibleItemCount;

		public MyGridViewAdapter(Context context, List<ImageInfo> imgInfos, GridView mGridView) {
			this.context = context;
			this.infos = imgInfos;
			this.mGridView = mGridView;
			mBitmapAsynTaskSet = new HashSet<AsynLoadImgTask>();

			resolver = context.getContentResolver();
			int maxMemory = (int) Runtime.getRuntime().maxMemory(); // 返回虚拟机运行最大内存
			// Limit and sizeOf are both in bytes: with a 256 MB heap the cache holds about 51 MB,
			// and a 96x96 ARGB_8888 thumbnail counts as 384 × 96 = 36,864 bytes.
			int cacheSize = maxMemory / 5; // 设置LruCache的最大存储值为可用内存大小的1/5
			mImgCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					return value.getRowBytes() * value.getHeight();
				}
			};

			this.mGridView.setOnScrollListener(new MyImgOnScrollListener());

		}

		@Override
		public int getCount() {
			return infos == null ? 0 : infos.size();
		}

		@Override
		public Object getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_grid, null);

				holder = new ViewHolder();
				holder.imgView = (ImageView) convertView.findViewById(R.id.item_localImg);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_checkBox);
				holder.relItem = (RelativeLayout) convertView.findViewById(R.id.gridItem_Real);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Recycled views carry the previous cell's state, so both branches must reset the
			// check box and the dim filter.
			if (checkImgMap.containsKey(position)) {
				boolean checkState = checkImgMap.get(position);
				holder.checkBox.setChecked(checkState);
				holder.imgView.setColorFilter(Color.parseColor("#77000000"));
			} else {
				holder.checkBox.setChecked(false);
				holder.imgView.setColorFilter(null);
			}

			if (!itemCheckedMap.containsKey(position)) {
				itemCheckedMap.put(position, false);
			}

			holder.relItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(tab, "点击选择item:position:" + position + "状态：" + itemCheckedMap.get(position));
					// The row click flips the check box itself, while a click on the box below has
					// already toggled it, so that listener only updates the map.
					if (itemCheckedMap.get(position) == false) {
						holder.checkBox.setChecked(true);
						itemCheckedMap.put(position, true);
					} else {
						holder.checkBox.setChecked(false);
						itemCheckedMap.put(position, false);
					}
					Log.e(tab, "点击选择item:position:" + position + "改变状态：" + itemCheckedMap.get(position));
					changeItemChecked(holder.checkBox, holder.imgView, position);
				}
			});

			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(tab, "点击选择item:position:" + position + "当前状态：" + itemCheckedMap.get(position));
					if (itemCheckedMap.get(position) == false) {
						itemCheckedMap.put(position, true);
					} else {
						itemCheckedMap.put(position, false);
					}
					Log.e(tab, "点击选择item:position:" + position + "改变状态：" + itemCheckedMap.get(position));
					changeItemChecked(holder.checkBox, holder.imgView, position);
				}
			});

			String imgId = infos.get(position).getId();
			// The tag lets loadVisibleBitmap and AsynLoadImgTask find this view by id; a recycled
			// view gets a new tag, so a late result for the old id finds no view.
			holder.imgView.setTag(imgId);
			// Only shows a cached thumbnail or the placeholder; fetching is left to the scroll
			// listener.
			setBitmapToImageView(imgId, holder.imgView);
			return convertView;
		}

		/**
		 * The cap is 6 - chosenSize: with chosenSize 4, two picks are accepted and a third finds
		 * size 2 < 2 false, so it is unchecked and the toast appears. A check on a position
		 * already in checkImgMap changes nothing.
		 */
		private void changeItemChecked(CheckBox checkBox, ImageView imgView, int position) {
			if (checkBox.isChecked()) {
				if (!checkImgMap.containsKey(position)) {
					if (checkImgMap.size() < 6 - chosenSize) {
						infos.get(position).setSelect(true);
						checkImgMap.put(position, true);
						imgView.setColorFilter(Color.parseColor("#77000000"));
						handler.sendEmptyMessage(IMG_CHECK);
					} else {
						checkBox.setChecked(false);
						itemCheckedMap.put(position, false);// 未选中，下次点击仍是选择
						Toast.makeText(getApplicationContext(), "最多选择6张图片", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				infos.get(position).setSelect(false);
				checkImgMap.remove(position);
				imgView.setColorFilter(null);
				handler.sendEmptyMessage(IMG_CHECK);
			}
			Log.i(tab, "已存入map中的IMG" + checkImgMap.toString());
		}

		private void loadVisibleBitmap(int mFirstVisibleItem, int mVisibleItemCount) {
			try {
				// Exceptions, such as a position past the list end, are caught below and only
				// printed.
				for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount; i++) {
					String strId = infos.get(i).getId();
					Bitmap bitmap = getBitmapFromCache(strId);
					if (bitmap == null) {
						AsynLoadImgTask task = new AsynLoadImgTask();
						mBitmapAsynTaskSet.add(task);
						task.execute(strId);// start asyncTask
					} else {
						ImageView imageView = (ImageView) mGridView.findViewWithTag(strId);
						if (bitmap != null && imageView != null) {
							imageView.setImageBitmap(bitmap);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * cancel(false) lets a running thumbnail query finish, but its result goes to onCancelled
		 * instead of onPostExecute.
		 */
		public void cancelAllTasks() {
			if (mBitmapAsynTaskSet != null) {
				for (AsynLoadImgTask task : mBitmapAsynTaskSet) {
					task.cancel(false);
				}
			}
		}

		private void setBitmapToImageView(String strId, ImageView imageView) {
			Bitmap bitmap = getBitmapFromCache(strId);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				// 设置默认图片
				imageView.setImageResource(R.drawable.default_localimg_32);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
			}
		}

		/**
		 * If an id is already cached, the cached bitmap is kept.
		 */
		public void addBitmapToCahce(String strId, Bitmap bitmap) {
			if (getBitmapFromCache(strId) == null) {
				mImgCache.put(strId, bitmap);
			}
		}

		public Bitmap getBitmapFromCache(String strId) {
			return mImgCache.get(strId);
		}

		private void setViewAnimation(ImageView view) {
			Animation animation = new AlphaAnimation(0.3f, 1.0f);
			animation.setDuration(200);
			animation.setFillAfter(true);
			view.setAnimation(animation);
		}

		private class ViewHolder {
			ImageView imgView;
			CheckBox checkBox;
			RelativeLayout relItem;
		}

		private class MyImgOnScrollListener implements AbsListView.OnScrollListener {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loading waits until the grid stops, so a fling does not start a task for every
				// row it passes; any other state cancels pending loads.
				if (scrollState == SCROLL_STATE_IDLE) {
					loadVisibleBitmap(mFirstVisibleItem, mVisibleItemCount);
				} else {
					cancelAllTasks();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Saved because onScrollStateChanged does not receive the visible range.
				mFirstVisibleItem = firstVisibleItem;
				mVisibleItemCount = visibleItemCount;

				if (isFirstEnterThisActivity && visibleItemCount > 0) {
					loadVisibleBitmap(firstVisibleItem, visibleItemCount);
					isFirstEnterThisActivity = false;
				}
			}
		}

		private class AsynLoadImgTask extends AsyncTask<String, Void, Bitmap> {
			private String imgId = null;

			@Override
			protected Bitmap doInBackground(String... params) {
				imgId = params[0];
				// The id string is parsed as a MediaStore row id; Long.parseLong throws on a
				// non-numeric id.
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.parseLong(imgId),
						MediaStore.Images.Thumbnails.MINI_KIND, null);

				if (bitmap != null) {
					addBitmapToCahce(params[0], bitmap);
				}

				return bitmap;

			}

			@Override
			protected void onPostExecute(Bitmap resultBitmap) {
				super.onPostExecute(resultBitmap);
				// Uses the tag set in getView; if that view has been rebound to another image,
				// nothing is found and the bitmap stays only in the cache.
				ImageView imageView = (ImageView) mGridView.findViewWithTag(imgId);
				if (resultBitmap != null && imageView != null) {
					imageView.setImageBitmap(resultBitmap);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 裁剪
					// Fades the new thumbnail in from 30% to full opacity over 200 ms.
					setViewAnimation(imageView);
				}

				mBitmapAsynTaskSet.remove(this);
			}

			@Override
			protected void onCancelled() {
				mBitmapAsynTaskSet.remove(this);// 取消的任务不会执行onPostExecute
			}
		}
	}

	/**
	 * Back finishes without setting a result; submit calls finish again after submitImgPath, so
	 * the activity closes even when nothing is selected.
	 */
	private View.OnClickListener headItemOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				SelectImgActivity.this.finish();
				break;
			case R.id.btnSbumit:
				submitImgPath(SelectImgActivity.this);
				SelectImgActivity.this.finish();
				break;
			}
		}
	};

	private void showGridViewAnimation(View view) {
		// With true, the two animations share one interpolator: a 500 ms fade-in and a 600 ms grow
		// from 10% to full size about the grid's center.
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.3f, 1.0f);
		animation.setDuration(500);
		animation.setFillAfter(true);
		set.addAnimation(animation);
		Animation scale = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(600);
		scale.setFillAfter(true);
		set.addAnimation(scale);
		view.setAnimation(set);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops pending thumbnail loads so their results are not delivered after the activity is
		// gone.
		adapter.cancelAllTasks();
	}

}
