/*
 * Full-screen paged image viewer: the Intent supplies a list of FileInfo, a start index and a mode
 * in "type", and every result goes back to the caller with result code DEL_PIC. In modes 0 and 3
 * the bottom button deletes the shown image and collects its path in strDelectImgUrls, which is
 * returned as "delImgUrls" on close. Mode 1 toggles a like through fileZan on a worker thread,
 * whose outcome reaches mHandler on the main thread; other modes show the zanId as a count.
 * resetData must run for each page that becomes current, because it rebinds the bars and click
 * listeners to that page's FileInfo.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.FileInfo;
import com.priteza.constant.MyApplication;
import com.priteza.util.AsyncImageLoader;
import com.priteza.util.ExtendedViewPager;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Its layout must provide every view id looked up in initView and the pager item layout with
 * imgTaskPic and progressBar.
 */
public class ViewPagerActivity extends Activity {

	private static final String TAG = "ViewPagerActivity";

	private ExtendedViewPager mViewPager;

	// 加载网络图片异步类
	private AsyncImageLoader mAsyncImageLoader;

	/**
	 * Backing list of the pager; TouchImageAdapter reads its size and items directly, so any
	 * change to it must be followed by notifying the adapter. Deleting removes entries, and a
	 * successful like replaces one entry in place.
	 */
	private ArrayList<FileInfo> infos;

	private TouchImageAdapter adapter;

	private RelativeLayout relativeOperation;

	private RelativeLayout relativeDescription;

	private ImageView imgBack;

	private Button btnSbumit;

	private TextView tvTitle;

	private TextView tvDescription;

	private Button btnZan;

	/**
	 * Starts as the "imgUrl" extra, then holds the path of the image being deleted, which is
	 * matched against infos to remove entries.
	 */
	private String imgUrl = "";

	/**
	 * Like marker written by the like button: "1" after liking, the literal string "null" after
	 * unliking; copied into the rebuilt FileInfo on success.
	 */
	private String zanId = "";

	/**
	 * Mode from the "type" extra, default 0: 0 and 3 are delete mode, 1 is like mode, any other
	 * value is display mode.
	 */
	private int type;

	/**
	 * 1 means the current image is not liked, 2 means liked; set by resetData, sent unchanged by
	 * fileZan, and flipped only when the server reports success.
	 */
	private int status;
	/**
	 * Index of the page whose like request is in flight; the SUCCESS branch rebuilds the entry at
	 * this index.
	 */
	private int currPosition;

	/**
	 * Start page from the "curIndex" extra, default 0.
	 */
	private int curIndex;

	// 要删除的图片的路径的集合
	private ArrayList<String> strDelectImgUrls = new ArrayList<String>();


	private MyApplication myApplication;
	protected static final int SUCCESS = 1;
	protected static final int FAIL = 2;
	/**
	 * In mode 0, an image whose path contains this prefix and has no local file is fetched through
	 * AsyncImageLoader.
	 */
	private static final String TEMP_IMG_DIRECTORY = "http://uploads.decoration.example/plan_log/temp/";
	/**
	 * Server errcode for an expired login, reused as the handler message code.
	 */
	protected static final int LOGON_FAILURE = 10002;
	/**
	 * Result code used for every setResult here, whichever extra the Intent carries.
	 */
	protected static final int DEL_PIC = 491;

	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the activity;
	 * fileZan's worker thread posts here so views are only touched on that thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Flips status so the next click sends the opposite state, e.g. 1 becomes 2 after a
			// like. The entry at currPosition is then replaced by a new FileInfo with the same id,
			// path and description plus the new zanId.
			case SUCCESS:
				if(status == 1){
					status = 2;
				}else{
					status = 1;
				}
				FileInfo info = new FileInfo();
				FileInfo currInfo = infos.get(currPosition);
				info.setId(currInfo.getId());
				info.setPath(currInfo.getPath());
				info.setDescription(currInfo.getDescription());
				info.setZanId(zanId);
				infos.remove(currPosition);
				infos.add(currPosition, info);
				adapter.notifyDataSetChanged();
				break;
			case FAIL:
				Toast.makeText(ViewPagerActivity.this, (String)msg.obj,
						Toast.LENGTH_LONG).show();
				break;

			// Shows the expired-login toast, opens LoginActivity and closes this viewer.
			case LOGON_FAILURE:
				Toast.makeText(ViewPagerActivity.this, "登录失效，请重新登录",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(ViewPagerActivity.this,
						LoginActivity.class));
				ViewPagerActivity.this.finish();
				break;

			default:
				break;
			}
			// Returning false lets the Handler fall through to its own handleMessage, which is not
			// overridden and does nothing.
			return false;
		}
	});

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewpager);
		myApplication = (MyApplication) getApplication();
		initView();
	}

	/**
	 * The "fileinfos" extra must be present, since its size is read at once. The page listener is
	 * attached after setCurrentItem, so the first page gets no callback and resetData is called
	 * for it directly.
	 */
	private void initView() {
		mAsyncImageLoader = new AsyncImageLoader(getApplicationContext());

		curIndex = getIntent().getIntExtra("curIndex", 0);
		relativeOperation = (RelativeLayout) this
				.findViewById(R.id.relativeOperation);
		imgBack = (ImageView) this.findViewById(R.id.imgBack);
		tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		btnSbumit = (Button) this.findViewById(R.id.btnSbumit);
		btnZan = (Button) this.findViewById(R.id.btnZan);
		relativeDescription = (RelativeLayout) this
				.findViewById(R.id.relativeDescription);
		tvDescription = (TextView) this.findViewById(R.id.tvDescription);

		type = getIntent().getIntExtra("type", 0);
		imgUrl = getIntent().getStringExtra("imgUrl");
		infos = (ArrayList<FileInfo>) getIntent().getSerializableExtra(
				"fileinfos");
		for (int i = 0; i < infos.size(); i++) {
			Log.e(TAG, "文件Id：" + infos.get(i).getId() + "\n" + "文件路径："
					+ infos.get(i).getPath());
		}

		mViewPager = (ExtendedViewPager) findViewById(R.id.mViewPager);
		// 此处使用的是自定义的Adapter
		adapter = new TouchImageAdapter();

		mViewPager.setAdapter(adapter);
		// Passing true draws pages from last to first, so the page on the left is drawn over the
		// one on the right during a swipe.
		mViewPager.setPageTransformer(true, new DepthPageTransformer());

		mViewPager.setCurrentItem(curIndex);

		// Title is 1-based: curIndex 0 with 5 images shows "1/5".
		tvTitle.setText(curIndex + 1 + "/" + infos.size());

		resetData(curIndex);

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the counter and the bottom bars in step with the page the user lands on.
				tvTitle.setText(position + 1 + "/" + infos.size());
				resetData(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	protected void onDestroy() {
		// Frees the loader's cached images before the activity is torn down.
		mAsyncImageLoader.releaseCashe();
		super.onDestroy();
	}

	/**
	 * Listeners created here capture position and fileInfo, so it must be called again whenever
	 * the current page or the list changes; position must be a valid index into infos.
	 */
	@SuppressWarnings("deprecation")
	private void resetData(final int position) {

		final FileInfo fileInfo = infos.get(position);

		if (type != 0 && type != 3) {
			if (type == 1) {
				btnSbumit.setVisibility(View.GONE);
				relativeOperation.setVisibility(View.VISIBLE);
				// Alpha 100 out of 255 makes the bar background partly see-through over the image.
				relativeOperation.getBackground().setAlpha(100);

				// The description bar appears only when the text is neither null nor empty.
				if (fileInfo.getDescription() == null
						|| "".equals(fileInfo.getDescription())) {
					relativeDescription.setVisibility(View.GONE);
				} else {
					relativeDescription.setVisibility(View.VISIBLE);
					relativeDescription.getBackground().setAlpha(100);
					tvDescription.setText(fileInfo.getDescription());
				}

				String currZan = fileInfo.getZanId();
				// The string "null" counts as not liked because the like button stores that
				// literal when unliking.
				if(currZan != null && !"".equals(currZan) && !"null".equals(currZan)){
					btnZan.setText("取消");
					Drawable drawable= getResources().getDrawable(R.drawable.show_pic_zan_icon_1);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnZan.setCompoundDrawables(drawable, null, null, null);
					status = 2;
				}else{
					btnZan.setText("赞");
					Drawable drawable= getResources().getDrawable(R.drawable.show_pic_zan_icon_0);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					btnZan.setCompoundDrawables(drawable, null, null, null);
					status = 1;
				}

				imgBack.setVisibility(View.GONE);
				final int index = position;
				// The button changes at once, before the server replies; the request sends status
				// as it was before the click, and status itself only flips in the SUCCESS branch.
				btnZan.setOnClickListener(new View.OnClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						if (status == 1) {
							btnZan.setText("取消");
							Drawable drawable= getResources().getDrawable(R.drawable.show_pic_zan_icon_1);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnZan.setCompoundDrawables(drawable, null, null, null);
							zanId = "1";
						} else {
							btnZan.setText("赞");
							Drawable drawable= getResources().getDrawable(R.drawable.show_pic_zan_icon_0);
							drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
							btnZan.setCompoundDrawables(drawable, null, null, null);
							zanId = "null";
						}
						FileInfo fileInfo = infos.get(index);
						fileInfo.setZanId(zanId);
						currPosition = index;
						fileZan(status, fileInfo.getId());
					}
				});

			} else {
				// Display mode: zanId is shown as a count, e.g. zanId "3" gives "赞(3)", always
				// with the liked icon.
				btnSbumit.setVisibility(View.GONE);
				relativeOperation.setVisibility(View.VISIBLE);
				relativeOperation.getBackground().setAlpha(100);
				if (fileInfo.getDescription() == null
						|| "".equals(fileInfo.getDescription())) {
					relativeDescription.setVisibility(View.GONE);
				} else {
					relativeDescription.setVisibility(View.VISIBLE);
					relativeDescription.getBackground().setAlpha(100);
					tvDescription.setText(fileInfo.getDescription());
				}
				btnZan.setText("赞(" + fileInfo.getZanId() + ")");
				Drawable drawable= getResources().getDrawable(R.drawable.show_pic_zan_icon_1);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				btnZan.setCompoundDrawables(drawable, null, null, null);
				imgBack.setVisibility(View.GONE);
			}
		} else {
			// Delete mode hides both bars and shows the back arrow and the delete button.
			btnSbumit.setText("删除");
			relativeOperation.setVisibility(View.GONE);
			relativeDescription.setVisibility(View.GONE);
			imgBack.setVisibility(View.VISIBLE);
			btnSbumit.setVisibility(View.VISIBLE);
		}

		// In delete mode the collected paths go back to the caller; in other modes this arrow is
		// hidden and only finishes.
		imgBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 0||type == 3) {
					Intent intent = new Intent();
					intent.putExtra("delImgUrls", strDelectImgUrls);
					setResult(DEL_PIC, intent);
					ViewPagerActivity.this.finish();
				}
				ViewPagerActivity.this.finish();

			}
		});

		btnSbumit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Outside delete mode the button is hidden; if reached it returns infos with their
				// current like states.
				if (type != 0&&type != 3) {
					Intent intent = new Intent();
					intent.putExtra("fileinfos", infos);
					setResult(DEL_PIC, intent);
					ViewPagerActivity.this.finish();
				} else {
					imgUrl = fileInfo.getPath();
					// Either way the path of the shown image is recorded; with one image left that
					// image is infos.get(0).
					if(infos.size() == 1){
						strDelectImgUrls.add(infos.get(0).getPath());
					}else{
						strDelectImgUrls.add(fileInfo.getPath());
					}

					Log.e(TAG, "删除图片路径的list：" + strDelectImgUrls.toString());
					if (infos.size() > 0) {
						// Deleting the last remaining image closes the viewer at once and returns
						// every deleted path.
						if(infos.size() == 1){
							infos.remove(0);
							Log.e(TAG, "删除的地址：" + imgUrl);
							Intent intent = new Intent();
							intent.putExtra("delImgUrls", strDelectImgUrls);
							setResult(DEL_PIC, intent);
							ViewPagerActivity.this.finish();
							return;
						}
						// Removes the entry whose path equals the deleted image's path.
						for (int i = 0; i < infos.size(); i++) {
							if (imgUrl.equals(infos.get(i).getPath())) {
								infos.remove(i);
								Log.e(TAG, "删除的地址：" + imgUrl);
							}
						}
						adapter.notifyDataSetChanged();
						// Re-setting the adapter makes the pager rebuild its pages, since the
						// default getItemPosition keeps existing page views after
						// notifyDataSetChanged.
						mViewPager.setAdapter(adapter);
						// ViewPager clamps an index past the end: deleting index 3 of 4 leaves 3
						// images and shows index 2.
						mViewPager.setCurrentItem(position);
						// 停在同一页时不会触发翻页回调，这里重新取当前图片
						resetData(mViewPager.getCurrentItem());
						// Trace with 4 images: deleting at position 3 leaves 3, and 4 > 3 gives
						// "3/3"; deleting at position 1 gives "2/3".
						if(infos.size() == 1){
							tvTitle.setText("1/" + infos.size());
						}else if(position + 1 > infos.size()){
							tvTitle.setText(infos.size() + "/" + infos.size());
						}else{
							tvTitle.setText(position + 1 + "/" + infos.size());
						}

					} else {
						// Reached only if infos is already empty when the button is pressed.
						Intent intent = new Intent();
						intent.putExtra("delImgUrls", strDelectImgUrls);
						setResult(DEL_PIC, intent);
						ViewPagerActivity.this.finish();
					}
				}
			}
		});

	}

	/**
	 * 对图片点赞或取消点赞
	 * @param status
	 * @param fileId
	 * void
	 */
	private void fileZan(final int status,final int fileId) {
		// The request runs off the main thread and reports only through mHandler. A reply without
		// errcode gives FAIL "数据异常", 0 gives SUCCESS, the login code opens login, any other code
		// gives FAIL with the server's msg, and any exception, including bad JSON, gives FAIL
		// "网络异常".
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				// Shared parameters are copied first so the three keys below win over any entry
				// with the same name.
				map.putAll(myApplication.map);
				map.put("api_method", "file_zan");
				map.put("file_id", fileId);
				map.put("status", status);
				try {
					String resultObj = HttpPostRequest.sendHttpPost(
							"https://api.mp.example/xcgg/foreman_api.php", map);
					JSONObject dataInfo = new JSONObject(resultObj);
					if (!dataInfo.has("errcode")) {
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
						return;
					}

					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {
						mHandler.sendEmptyMessage(SUCCESS);
					} else if (errcode == LOGON_FAILURE) {
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					} else {
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = dataInfo.get("msg");
						mHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}

			}
		}).start();
	}

	/**
	 * 返回键：带回结果后关闭页面
	 * @param keyCode
	 * @param event
	 * @return
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key returns the deleted paths in delete mode and the list with like states
		// otherwise, then closes; false is returned for every key.
		if(keyCode ==KeyEvent.KEYCODE_BACK){
			if(type == 0 || type == 3){
				final Intent intent = new Intent();
				intent.putExtra("delImgUrls", strDelectImgUrls);
				setResult(DEL_PIC, intent);
			}else{
				Intent intent = new Intent();
				intent.putExtra("fileinfos", infos);
				setResult(DEL_PIC, intent);
				ViewPagerActivity.this.finish();
			}
			this.finish();
		}
		return false;
	}

	// 实现PageTransformer接口用于翻页动画
	private class DepthPageTransformer implements ViewPager.PageTransformer {
		/**
		 * Smallest scale a page reaches when fully off to the right.
		 */
		private static final float MIN_SCALE = 0.65f;

		@Override
		public void transformPage(View view, float position) {
			int pagerWith = view.getWidth();
			// position is the page's offset from the current page: -1 fully left, 0 centered, 1
			// fully right. Pages at 0 or to its left keep full size and opacity and slide
			// normally.
			if (position < -1) {
				view.setAlpha(0);
			} else if (position <= 0) {
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);
			} else if (position <= 1) {
				// A right-side page fades, and its translation cancels the slide so it stays in
				// place while shrinking; at 0.5 alpha is 0.5 and scale is 0.65 + 0.35 × 0.5 =
				// 0.825.
				view.setAlpha(1 - position);
				// 左边的交给他本身去消失 所以这里就要减去它的宽度
				view.setTranslationX(pagerWith * -position);
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
						* (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
			} else {
				view.setAlpha(0);
			}

		}
	}

	/**
	 * Views of one page, captured by the loader callback so a late image lands on the page that
	 * asked for it.
	 */
	class Holder {
		TouchImageView imgTaskPic;
		ProgressBar progressBar;
	}

	/**
	 * Builds a fresh page per infos entry on each instantiateItem with no view reuse; destroyItem
	 * removes it from the pager.
	 */
	class TouchImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(ViewPagerActivity.this).inflate(
					R.layout.viewpager_item, null);
			final Holder holder = new Holder();
			holder.imgTaskPic = (TouchImageView) view
					.findViewById(R.id.imgTaskPic);
			holder.progressBar = (ProgressBar) view
					.findViewById(R.id.progressBar);
			FileInfo fileInfo = infos.get(position);
			final String curPath = fileInfo.getPath();
			String path = "";
			// A thumbnail path has "_tiny" cut out and the host prepended: "a/b_tiny.jpg" splits
			// into "a/b" and ".jpg", giving "a/b.jpg"; only the first two parts are kept.
			if (curPath.indexOf("_tiny") >= 0) {
				String[] arrPath = curPath.split("_tiny");
				String imgPaths = arrPath[0] + arrPath[1];
				path = "http://uploads.mp.example/" + imgPaths;
			} else {
				path = fileInfo.getPath();
			}

			holder.imgTaskPic.setVisibility(View.VISIBLE);
			// CENTER with the progress bar shown until a bitmap arrives.
			holder.imgTaskPic.setScaleType(ImageView.ScaleType.CENTER);
			holder.progressBar.setVisibility(View.VISIBLE);

			// A path without "_tiny" is first read from local storage; if that fails, only mode 0
			// temporary uploads are fetched, otherwise the spinner stays.
			if (curPath.indexOf("_tiny") < 0) {
				Bitmap localBitmap = ImageUtil.loadBitmapImageByLocal(
						ViewPagerActivity.this, path);
				if (localBitmap != null) {
					Log.i(TAG, "成功加载本地图片");
					// Taller-than-wide images are stretched to fill with FIT_XY; others are fitted
					// with FIT_CENTER.
					if (localBitmap.getHeight() > localBitmap.getWidth()) {
						holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
					holder.imgTaskPic.setImageBitmap(localBitmap);
					holder.progressBar.setVisibility(View.GONE);
				} else if(type == 0 && curPath.contains(TEMP_IMG_DIRECTORY)){
					// Both the returned bitmap and the callback are handled, so the image is shown
					// whether the loader answers at once or later.
					Bitmap bitmap = mAsyncImageLoader.loadBitmap(path,
							ImageUtil.getSavePath(ViewPagerActivity.this,
									"addLogImg"), position,
							new AsyncImageLoader.ImageCallback() {

								@Override
								public void imageLoaded(Object imageDrawable,
										String imageUrl, int position) {

									System.out.println("imageDrawable="
											+ imageDrawable);
									if (imageDrawable != null) {
										Bitmap bitmap = (Bitmap) imageDrawable;
										holder.imgTaskPic
												.setVisibility(View.VISIBLE);

										if (bitmap.getHeight() > bitmap
												.getWidth()) {
											holder.imgTaskPic
													.setScaleType(ImageView.ScaleType.FIT_XY);
										} else {
											holder.imgTaskPic
													.setScaleType(ImageView.ScaleType.FIT_CENTER);
										}

										holder.imgTaskPic
												.setImageBitmap(bitmap);
										holder.progressBar
												.setVisibility(View.GONE);
									}
								}
							}, null);
					if (bitmap != null) {
						holder.imgTaskPic.setVisibility(View.VISIBLE);

						if (bitmap.getHeight() > bitmap.getWidth()) {
							holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_XY);
						} else {
							holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}

						holder.imgTaskPic.setImageBitmap(bitmap);
						holder.progressBar.setVisibility(View.GONE);
					}
				}
			} else {
				// Full-size images derived from thumbnails are always fetched through the loader
				// and saved under "addLogImg".
				Bitmap bitmap = mAsyncImageLoader.loadBitmap(path,
						ImageUtil.getSavePath(ViewPagerActivity.this,
								"addLogImg"), position, new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Object imageDrawable,
									String imageUrl, int position) {

								System.out.println("imageDrawable="
										+ imageDrawable);
								if (imageDrawable != null) {
									Bitmap bitmap = (Bitmap) imageDrawable;
									holder.imgTaskPic
											.setVisibility(View.VISIBLE);

									if (bitmap.getHeight() > bitmap.getWidth()) {
										holder.imgTaskPic
												.setScaleType(ImageView.ScaleType.FIT_XY);
									} else {
										holder.imgTaskPic
												.setScaleType(ImageView.ScaleType.FIT_CENTER);
									}

									holder.imgTaskPic.setImageBitmap(bitmap);
									holder.progressBar
											.setVisibility(View.GONE);
								} else {
									if (type == 3) {
										Log.i(TAG, "不是已上传图片，加载本地图片");
									}
								}
							}
						}, null);
				if (bitmap != null) {
					holder.imgTaskPic.setVisibility(View.VISIBLE);

					if (bitmap.getHeight() > bitmap.getWidth()) {
						holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_XY);
					} else {
						holder.imgTaskPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}

					holder.imgTaskPic.setImageBitmap(bitmap);
					holder.progressBar.setVisibility(View.GONE);
				}
			}

			// Tapping the image closes the viewer with the same result the back key would set.
			holder.imgTaskPic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (type == 0||type == 3) {
						Intent intent = new Intent();
						intent.putExtra("delImgUrls", strDelectImgUrls);
						setResult(DEL_PIC, intent);
					} else {// 与返回键一样带回赞的状态
						setResult(DEL_PIC, new Intent().putExtra("fileinfos", infos));
					}
					ViewPagerActivity.this.finish();
				}
			});

			container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

}
