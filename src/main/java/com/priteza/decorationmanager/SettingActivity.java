/*
 * Runs the personal settings screen. It shows the user's name and round avatar, lets the user
 * replace the avatar from the gallery or camera, checks the server for a newer app build and
 * installs it, and logs the user out. Network calls run off the main thread, on the single-thread
 * pool or on plain threads, and report back by posting codes to mHandler, which applies the
 * results to views and myApplication.userInfo on the main thread. An avatar change goes pick or
 * capture, then crop, then upload_img, then save_img with the path the upload returned. Every API
 * request starts from the shared parameters in myApplication.map, and logout empties them.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.priteza.bean.MessageInfo;
import com.priteza.bean.UpdataInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.worker.MyLogInfoActivity;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.CircleImageView;
import com.priteza.util.DialogUtil;
import com.priteza.util.FileUtil;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * com.priteza.decorationmanager.SettingActivity
 * 
 * @description : 系统设置页面，包括退出登陆操作！
 */
public class SettingActivity extends Activity {
	private static final String TAG = "SettingActivity";
	private MyApplication myApplication;
	private TextView tvTitle;
	private CircleImageView imgUser;
	private TextView tvUserName;
	private TextView tvTeamName;
	private ImageView imgBack;
	private RelativeLayout relativeMyLog;
	private RelativeLayout relativeChangePassword;
	private RelativeLayout relativeCheckedVersion;
	private RelativeLayout relativeNewVersion;
	private Button btnSignout;
	
	/**
	 * Created in onCreate and used by onResume to load the avatar thumbnail, caching it under the
	 * "userImg" save path.
	 */
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	
	/** 保存登录相关信息 */
	private SharedPreferences preferences;
	/**
	 * Holds each user's message list as a JSON string under "msgData_" plus the uid, written by
	 * saveMessage at logout. This file is separate from preferences, so clearing the login
	 * settings leaves it intact.
	 */
	private SharedPreferences msgPreferences;
	/**
	 * With one thread, user_center, upload_img and save_img run one at a time in submission order.
	 * save_img is only queued after upload_img's result has come back through mHandler.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	private String userImgPath;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult: gallery
	 * pick, camera capture, and crop result.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * The leading slash is needed because onActivityResult appends this name straight onto the
	 * external storage directory path.
	 */
	private static final String IMAGE_FILE_NAME = "/faceImage.png";
	/**
	 * Codes handled by mHandler. SUCCESS carries the image path from the user_center reply.
	 */
	protected static final int UPLOAD_SUCCESS = 5;
	protected static final int UPLOAD_FAIL = 6;
	protected static final int SAVE_SUCCESS = 7;
	protected static final int SAVE_FAIL = 8;
	protected static final int SUCCESS = 9;
	/**
	 * Set once a cropped photo is shown, so onResume stops loading the server avatar over the
	 * local preview.
	 */
	private boolean flat = false;
	
	/**
	 * 此处为检测版本更新所用的数据
	 */
	private TextView tvVersion;
	/**
	 * Filled in by the version-check thread before it posts UPDATA_CLIENT or UPDATA_CLIENT_FORCE,
	 * then read on the main thread by the dialogs and downLoadApk.
	 */
	private UpdataInfo info = new UpdataInfo();
	/**
	 * These codes (100 to 500) are kept apart from 5 to 9 because both sets go through the same
	 * handler.
	 */
	private final int GET_UNDATAINFO_ERROR = 100;
	private final int DOWN_ERROR = 200;
	private final int UPDATA_CLIENT = 300;
	private final int UPDATA_CLIENT_FORCE = 500;
	private final int NO_NEW_VERSION = 400;
	private PicMenuPopupWindow picMenuPopupWindow;
	
	/** 用于区别是设置页面点击的检测更新按钮还是后台自动检测更新 */
	private boolean versionFlat = false;
	/**
	 * Written on the pool thread from the user_center real_name field and read by the SUCCESS case
	 * of mHandler.
	 */
	private String userName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		// initView reads myApplication.userInfo, so this cast must come before initView.
		myApplication = (MyApplication) getApplication();
		preferences = getSharedPreferences(
				"orangeSetting", MODE_PRIVATE);
		msgPreferences = getSharedPreferences("orangeMessage",
				MODE_PRIVATE);
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		// initView must run before getUserImg so the views exist when the SUCCESS message arrives.
		// It also starts a silent version check.
		initView();
		getUserImg();	// 获取用户相关信息， 包括头像， 昵称
	}
	
	private void initView() {
		relativeChangePassword = (RelativeLayout) findViewById(R.id.relativeChangePassword);
		relativeChangePassword.setOnClickListener(new MyOnClickListener());
		
		relativeMyLog = (RelativeLayout) findViewById(R.id.relativeMyLog);
		relativeMyLog.setOnClickListener(new MyOnClickListener());
		
		/** 检测版本更新 */
		relativeCheckedVersion = (RelativeLayout) findViewById(R.id.relativeCheckedVersion);
		relativeNewVersion = (RelativeLayout) findViewById(R.id.relativeNewVersion);
		relativeCheckedVersion.setOnClickListener(new MyOnClickListener());

		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new MyOnClickListener());
		
		imgUser = (CircleImageView) findViewById(R.id.imgUser);
		imgUser.setOnClickListener(new MyOnClickListener());
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		
		tvTitle.setText("个人设置");
		tvUserName = (TextView) findViewById(R.id.tvUserName);
		// Shows the cached name until the user_center reply arrives and may replace it.
		tvUserName.setText(myApplication.userInfo.getRealName());

		tvTeamName = (TextView) findViewById(R.id.tvTeamName);
		tvTeamName.setVisibility(View.GONE);

		btnSignout = (Button) findViewById(R.id.btnSignout);
		btnSignout.setOnClickListener(new MyOnClickListener());

		// Type "w" shows the log entry and "c" hides it. Any other type leaves the layout's
		// default visibility.
		if ("w".equals(myApplication.userInfo.getUserType())) {
			relativeMyLog.setVisibility(View.VISIBLE);
		} else if ("c".equals(myApplication.userInfo.getUserType())) {
			relativeMyLog.setVisibility(View.GONE);
		}
		
		/** 设置当前版本号 */
		tvVersion = (TextView) findViewById(R.id.tvVersion);
		tvVersion.setText("V1.6");
		// versionFlat is still false here, so this check only shows or hides the new-version row,
		// with no dialog or toast.
		checkVersionToUpdata();
	}

	@Override
	protected void onResume() {
		// Skipped after a new photo has been cropped, so the local preview stays in place.
		if(!flat){
			String realPath = myApplication.userInfo.getUserImg();
			/** 使用80x80的缩略图 */
			if(realPath != null && !"".equals(realPath) && realPath.indexOf(".") >= 0) {
				// Inserts the thumbnail suffix before the extension, e.g. "a/123.jpg" becomes
				// "a/123_80x80.jpg". Only the first two dot-separated parts are kept.
				String[] arrPath = realPath.split("\\.");
				realPath = arrPath[0] + "_80x80." + arrPath[1];
			}
			
			String path = "http://uploads.mp.sample.example/user/face/" + realPath;
			// The returned drawable is applied at once below. The callback sets the image again
			// whenever the loader calls it, with the default icon used when it delivers null.
			Drawable drawable = mAsyncImageLoader.loadDrawable(path,
					ImageUtil.getSavePath(this, "userImg"),
					0, new AsyncImageLoaderThumbnails.ImageCallback() {

						@Override
						public void imageLoaded(Object imageDrawable,
								String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable);
							if(imageDrawable != null) {
								imgUser.setImageDrawable((Drawable) imageDrawable);
							} else {
								imgUser.setImageResource(R.drawable.icon_touxiang);
							}
						}
					});

			/** 若没有图片就直接设置其为默认头像 */
			if (drawable != null) {
				imgUser.setImageDrawable(drawable);
			} else {
				imgUser.setImageResource(R.drawable.icon_touxiang);
			}
		}
		
		super.onResume();
	}

	/**
	 * The alpha applies to the whole window: 0.5 dims it while the photo menu is shown, and
	 * PopSettingOnDismiss restores 1.
	 */
	private void changeBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Turns every MessageInfo into a JSON object. An entry whose put throws is left out, and the
	 * rest are still saved.
	 */
	private void saveMessage() {
		JSONArray arr = new JSONArray();
		int len = myApplication.messageInfos.size();
		for (int i = 0; i < len; i++) {
			MessageInfo info = myApplication.messageInfos.get(i);
			JSONObject obj = new JSONObject();
			try {
				obj.put("logid", info.getMsgId());
				obj.put("status", info.getStatus());
				obj.put("content", info.getContent());
				obj.put("userName", info.getUserName());
				
				arr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		/** 退出的时候保存本地消息 */
		SharedPreferences.Editor editor = msgPreferences.edit();
		// The key includes the uid, so several users on one device keep separate message lists.
		editor.putString("msgData_" + myApplication.userInfo.getUid(), arr.toString());
		editor.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is only checked for the camera. The gallery and crop cases go only by whether
		// data is non-null.
		switch (requestCode) {
		case IMAGE_REQUEST_CODE:
			if (data != null) {
				startPhotoZoom(data.getData());
			}
			break;
		case CAMERA_REQUEST_CODE:
			// With EXTRA_OUTPUT set, the camera writes to the file and returns null data on
			// success. A non-null data, which happens when no output file was given, is ignored
			// here.
			if (data == null && resultCode == RESULT_OK) {// 取消拍照时不裁剪
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File tempFile = new File(Environment
							.getExternalStorageDirectory() + IMAGE_FILE_NAME);
					// Crops the file that the camera wrote at the same path picItemsOnClick passed
					// as EXTRA_OUTPUT.
					startPhotoZoom(Uri.fromFile(tempFile));
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！",
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case RESULT_REQUEST_CODE:
			if (data != null) {
				getImageToView(data);
			}
			break;
		}
	}
	
	/**
	 * Asks the crop activity for a 1:1, 320x320 image. return-data true makes the bitmap come back
	 * in the "data" extra, which getImageToView reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}
	
	/**
	 * Shows the cropped bitmap at once, then uploads it. The server path is only stored after
	 * UPLOAD_SUCCESS.
	 */
	private void getImageToView(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			// Set before the upload so that a return to this screen keeps the local preview.
			flat = true;
			Bitmap photo = extras.getParcelable("data");
			Drawable drawable = new BitmapDrawable(photo);
			imgUser.setImageDrawable(drawable);
			/** 上传图片到服务器 */
			uploadImg(drawable);
		}
	}

	/**
	 * Sends user_center. When errcode is 0 it stores real_name in userName and posts SUCCESS with
	 * the img path. A non-zero errcode posts nothing, and a JSON parse failure posts UPLOAD_FAIL
	 * with a network-error text for the toast.
	 */
	private void getUserImg(){
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				// Copies the shared parameters into a new map, so adding api_method here never
				// changes myApplication.map.
				map.putAll(myApplication.map);
				map.put("api_method", "user_center");
				String url = "https://api.mp.sample.example/xcgg/user_api.php";
				try {
					String obj = HttpPostRequest.sendHttpPost(url, map);
					JSONObject dataInfo = new JSONObject(obj);
					int errcode = dataInfo.getInt("errcode");
					Log.e(TAG, dataInfo.toString());
					if (errcode == 0) {
						String result = dataInfo.getString("result");
						JSONObject resultData = new JSONObject(result);
						userName = resultData.getString("real_name");
						/** 在此更新UI */
						Message msg = new Message();
						msg.what = SUCCESS;
						msg.obj = resultData.getString("img");
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = UPLOAD_FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		};
		pool.execute(runnable);
	}
	
	/** 上传头像图片到服务器 */
	private void uploadImg(final Drawable drawable) {
		
		// Sends the drawable as bytes with a ".png" ext. When errcode is 0, the result string is
		// the stored path, which is forwarded as UPLOAD_SUCCESS. Server errors and exceptions both
		// post UPLOAD_FAIL.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "upload_img");
				map.put("img", FileUtil.drawableToByte(drawable));
				map.put("ext", ".png");
				String url = "https://api.mp.sample.example/xcgg/user_api.php";

				try {
					String obj = HttpPostRequest.sendHttpPost(url, map);
					JSONObject dataInfo = new JSONObject(obj);
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {
						/** 在此更新UI */
						Message msg = new Message();
						msg.what = UPLOAD_SUCCESS;
						msg.obj = dataInfo.getString("result");
						mHandler.sendMessage(msg);
					} else {
						/** 服务器返回错误，上传失败 */
						mHandler.sendEmptyMessage(UPLOAD_FAIL);
					}
				} catch (Exception e) {
					/** 网络错误，上传失败 */
					mHandler.sendEmptyMessage(UPLOAD_FAIL);
					e.printStackTrace();
				}
			}
		};
		pool.execute(run);
	}
	
	/** 保存上传后的头像路径 */
	private void saveUserImg(final String path) {

		// Second step of an avatar change: it registers the uploaded path through save_img.
		// mHandler takes no action on either SAVE_SUCCESS or SAVE_FAIL.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "save_img");
				map.put("img", path);
				String url = "https://api.mp.sample.example/xcgg/user_api.php";

				try {
					String obj = HttpPostRequest.sendHttpPost(url, map);
					JSONObject dataInfo = new JSONObject(obj);
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {
						/** 在此更新UI */
						mHandler.sendEmptyMessage(SAVE_SUCCESS);
					} else {
						/** 服务器返回错误，保存失败 */
						mHandler.sendEmptyMessage(SAVE_FAIL);
					}
				} catch (Exception e) {
					/** 网络错误，保存失败 */
					mHandler.sendEmptyMessage(SAVE_FAIL);
					e.printStackTrace();
				}
			}
		};
		pool.execute(run);
	}
	
	/**
	 * Created as a field while the activity is built on the main thread, so it is bound to the
	 * main Looper and every case runs on the UI thread. Returning false lets Handler's own
	 * handleMessage run afterwards.
	 */
	private Handler mHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				String path = (String) msg.obj;
				// userInfo is updated first so the next avatar load uses the new path. save_img is
				// only sent after that.
				myApplication.userInfo.setUserImg(path);
				saveUserImg(path);
				break;
				
			case UPLOAD_FAIL :
				/** 上传图片失败提示框 */
				String uploadMsg = (String) msg.obj;
				Toast.makeText(SettingActivity.this, uploadMsg, Toast.LENGTH_LONG).show();
				break;
				
			case SAVE_SUCCESS:
				break;
				
			case SAVE_FAIL :
				break;
				
			case SUCCESS:
				String imgPath = (String) msg.obj;
				// The server's image path overrides the cached one in userInfo.
				if (!imgPath.equals(myApplication.userInfo.getUserImg())){					
					myApplication.userInfo.setUserImg(imgPath);					
				}				
				// Either branch shows the server's name, but only the text view changes; userInfo
				// keeps its old real name.
				if(userName.equals(myApplication.userInfo.getRealName())){
					tvUserName.setText(myApplication.userInfo.getRealName());					
				}else{
					tvUserName.setText(userName);
				}
				break;
			case GET_UNDATAINFO_ERROR:
				// 获取版本信息失败 
				relativeNewVersion.setVisibility(View.GONE);
				// A failed check only hides the new-version row, even when the user started the
				// check by hand.
				break;
			case DOWN_ERROR:
				// 下载apk失败 
				Toast.makeText(getApplicationContext(), "下载新版本失败", Toast.LENGTH_LONG).show();
				break;
			case UPDATA_CLIENT:
				//对话框通知用户升级程序
				relativeNewVersion.setVisibility(View.VISIBLE);
				// The row is updated on every check, but the dialog only appears for a check
				// started by tapping the version entry.
				if(versionFlat) {
					showUpdataDialog();
				}
				break;
			case UPDATA_CLIENT_FORCE:
				//对话框通知用户升级程序
				relativeNewVersion.setVisibility(View.VISIBLE);
				if(versionFlat) {
					showUpdataForceDialog();
				}
				break;
				
			// Only a manual check reports "already latest". The startup check stays silent.
			case NO_NEW_VERSION:
				relativeNewVersion.setVisibility(View.GONE);
				if(versionFlat) {
					// 提示当前为最新版本 
					Toast.makeText(SettingActivity.this, "已经是最新版本了", Toast.LENGTH_LONG).show();
				}
				break;
			}
			return false;
		}
	});

	/**
	 * Posts the installed versionCode to detect_version. If result.state is true, a newer build
	 * exists, and its URL is built from versionName, e.g. "1.7" gives
	 * ".../DecorationManager1.7.apk". is_force equal to 1 selects the forced dialog. Any
	 * exception, including a failed package lookup, is reported as GET_UNDATAINFO_ERROR.
	 */
	private void checkVersionToUpdata(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					PackageManager packageManager = getPackageManager();
					PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
					Map<String, Object> map = new HashMap<String, Object>();
					map.putAll(myApplication.map);
					map.put("api_method", "detect_version");
					map.put("versionCode", packInfo.versionCode);
					String url = "https://api.mp.sample.example/xcgg/user_api.php";
					String obj = HttpPostRequest.sendHttpPost(url, map);
					JSONObject dataInfo = new JSONObject(obj);
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {
						String strRes = dataInfo.getString("result");
						JSONObject resObj = new JSONObject(strRes);
						if(resObj.getBoolean("state")) {
							String versionInfo = resObj.getString("version_info");
							JSONObject verObj = new JSONObject(versionInfo);
							info.setDescription(verObj.getString("content"));
							info.setUrl("http://api.mp.sample.example/apk/DecorationManager" + verObj.getString("versionName") + ".apk");
							info.setVersion(verObj.getString("versionName"));
							int isForce = verObj.getInt("is_force");
							Message msg = new Message();
							if(isForce == 1) {
								msg.what = UPDATA_CLIENT_FORCE;
							} else {
								msg.what = UPDATA_CLIENT;
							}
							mHandler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = NO_NEW_VERSION;
							mHandler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = GET_UNDATAINFO_ERROR;
						mHandler.sendMessage(msg);
					}
					
				} catch(Exception e) {
					// Parse errors, network errors and a missing package all take this path and
					// hide the new-version row.
					e.printStackTrace();
					Message msg = new Message();
					msg.what = GET_UNDATAINFO_ERROR;
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Cannot be cancelled, so back or outside taps do not close it and the user must press a
	 * button. Confirm closes the dialog and starts the download, and cancel only closes it.
	 */
	private void showUpdataDialog() {
		final CustomDialog dialog = new CustomDialog(this, "发现新版本：" + info.getVersion(), info.getDescription(), "立即升级", "下次再说", 0);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setClicklistener(new CustomDialog.ClickListenerInterface() {
			
			@Override
			public void doConfirm() {
				dialog.dismiss();
				downLoadApk();
			}
			
			@Override
			public void doCancel() {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Same as showUpdataDialog except for the last CustomDialog constructor argument, 1 instead of
	 * 0. The buttons behave the same.
	 */
	private void showUpdataForceDialog() {
		final CustomDialog dialog = new CustomDialog(this, "发现新版本：" + info.getVersion(), info.getDescription(), "立即升级", "下次再说", 1);
		dialog.setCancelable(false);
		dialog.show();
		dialog.setClicklistener(new CustomDialog.ClickListenerInterface() {
			
			@Override
			public void doConfirm() {
				dialog.dismiss();
				downLoadApk();
			}
			
			@Override
			public void doCancel() {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * The progress dialog is created and shown on the main thread, and the download runs on a new
	 * thread. Any exception, including a signature mismatch, posts DOWN_ERROR, and the dialog is
	 * closed on every path.
	 */
	protected void downLoadApk() {
		final ProgressDialog pd;	// 进度条对话框
		pd = new ProgressDialog(SettingActivity.this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					File file = getFileFromServer(info.getUrl(), pd);
					// A null file means external storage was not mounted. Nothing is installed and
					// the dialog just closes.
					if(file != null) {
						installApk(file); 
						openApk(file);
					}
					pd.dismiss(); //结束掉进度条对话框
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					mHandler.sendMessage(msg);
					pd.dismiss();
				}
			}
		}.start();
	}
	
	/**
	 * Downloads to "TTS.apk" in the external storage root, overwriting any earlier copy, and
	 * returns null when storage is not mounted.
	 */
	protected File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(5 * 1000);
			
			int fileSize = conn.getContentLength();
			// Progress is counted in units of 2 KB (bytes / 1024 / 2). A 4,194,304-byte file gives
			// a max of 2048, and 1,048,576 bytes read gives a progress of 512. An unknown length
			// of -1 gives a max of 0 with integer division.
			pd.setMax(fileSize / 1024 / 2);
			InputStream is = conn.getInputStream();
			File file = new File(Environment.getExternalStorageDirectory(), "TTS.apk");
			FileOutputStream fos = new FileOutputStream(file);
			
			BufferedInputStream bis = new BufferedInputStream(is);
			byte[] buffer = new byte[1024];
			int len;
			int total = 0;
			// read returns -1 only at end of stream. Each chunk is written using its real length
			// len, since the last chunk is usually shorter than 1024.
			while((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				total += len;
				pd.setProgress(total / 1024 / 2);
			}
			fos.close();
			bis.close();
			is.close();
			// Runs after the streams are closed so the archive is complete. A mismatch deletes the
			// file and throws, which downLoadApk reports as DOWN_ERROR.
			if (!isSignedLikeThisApp(file)) {
				file.delete();
				throw new Exception("downloaded package does not match installed package");
			}
			return file;
		} else {
			return null;
		}
	}

	/**
	 * Returns true only if the archive parses, has at least one signature, uses this app's package
	 * name, and has a signature array equal to the installed app's, element by element and in
	 * order. Any missing piece returns false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the Signature objects pairwise, so both the count and the
			// order must match.
			return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void unInstallApk(File file) {
		Uri packageURI = Uri.parse("package:com.tts.dyq");
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}
	
	/**
	 * ACTION_VIEW with the package-archive MIME type opens the system installer on a file URI.
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);        	
    }
	
	/**
	 * Starts the same installer intent as installApk, adding FLAG_ACTIVITY_NEW_TASK.
	 */
	protected void openApk(File file) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		//执行的数据类型
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	/**
	 * com.priteza.decorationmanager.SettingActivity.MyAsyncTask
	 * 
	 * @description : 退出登录提交数据的异步线程
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> {

		/**
		 * The string argument is not read. The returned text becomes the toast: a success text,
		 * the server's msg, or "数据异常" on any exception.
		 */
		@Override
		protected String doInBackground(String... arg0) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.putAll(myApplication.map);
			map.put("api_method", "logout");
			String url = "https://api.mp.sample.example/xcgg/user_api.php";
			String result;
			try {
				String obj = HttpPostRequest.sendHttpPost(url, map);
				JSONObject dataInfo = new JSONObject(obj);
				int errcode = dataInfo.getInt("errcode");
				if (errcode == 0) {
					result = "退出成功!";
				} else {
					result = dataInfo.getString("msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "数据异常";
			}
			return result; 
		}

		/**
		 * Runs on the main thread and always logs out locally, whatever the server replied.
		 */
		@Override
		protected void onPostExecute(String result) {		
			DialogUtil.cancelProgressDialog();
			Toast.makeText(SettingActivity.this, result, Toast.LENGTH_LONG)
					.show();
			/**
			 * 清空用户相关信息在登录界面填充
			 */
			myApplication.map.clear();
			// Everything is wiped first, so the user name and password written next are the only
			// entries that stay.
			preferences.edit().clear().commit();		
			
			/** 保存用户名和密码 */
			SharedPreferences.Editor editor = preferences.edit();
			// Read from userInfo, which is still filled in, so the login screen can prefill them.
			editor.putString("userName", myApplication.userInfo.getUserName());
			editor.putString("password", myApplication.userInfo.getPassword());
			editor.commit();
			
			/** 保存本地消息 */
			saveMessage();
			
			/** 取消极光推送 */
			JPushInterface.setAlias(SettingActivity.this, "", null);
			
			/**
			 * 跳转到登录界面
			 */
			Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
			// The login screen is started before the tracked activities are finished.
			startActivity(intent);
			/** 清空当前所有的Activity */
			for(int i=0; i<myApplication.mList.size(); i++){
				// Finishes every activity registered in myApplication.mList, clears the list, and
				// then finishes this screen as well.
				myApplication.mList.get(i).finish();
			}
			myApplication.mList.clear();
			/** 结束当前Activity */
			SettingActivity.this.finish();
		}

		/**
		 * Shows the progress dialog that onPostExecute cancels.
		 */
		@Override
		protected void onPreExecute() {
			DialogUtil.showProgressDialog(SettingActivity.this, "正在退出，请稍等！！");
		}
	}

	/**
	 * 
	 * com.priteza.decorationmanager.SettingActivity.MyOnClickListener
	 * 
	 * @description : 所在类名称 :点击监听接口
	 */
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * One listener class handles every click on this screen by view id. Each view gets its own
		 * instance.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			/** 我的日志 */
			case R.id.relativeMyLog:
				Intent intent = new Intent(SettingActivity.this,
						MyLogInfoActivity.class);
				startActivity(intent);
				break;

			/** 登录密码修改 */
			case R.id.relativeChangePassword:
				Intent intent2 = new Intent(SettingActivity.this,
						ChangePwdActivity.class);
				startActivity(intent2);
				break;

			/** 检测版本更新 */
			case R.id.relativeCheckedVersion:
				// Stays true for the rest of this activity's life, so any later check also shows
				// dialogs and toasts.
				versionFlat = true;
				checkVersionToUpdata();
				break;

			/** 退出 */
			case R.id.btnSignout:
				// A new task is created on each tap because an AsyncTask can only be executed
				// once.
				MyAsyncTask task = new MyAsyncTask();
				task.execute("");
				break;

			// 点击回退按钮
			case R.id.imgBack:
				SettingActivity.this.finish();
				break;
				
			// 点击头像
			case R.id.imgUser:
				// 实例化PicMenuPopupWindow
				picMenuPopupWindow = new PicMenuPopupWindow(
						SettingActivity.this, picItemsOnClick,
						new PopSettingOnDismiss());
				// 显示窗口
				picMenuPopupWindow.showAtLocation((View) findViewById(R.id.btnSignout), // 设置layout在PopupWindow中显示的位置
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置显示的位置
				// 设置背景半透明
				changeBackgroundAlpha(0.5f);
				// The popup is anchored at the bottom centre and the window is dimmed.
				// PopSettingOnDismiss restores full brightness when the popup closes.
				break;

			default:
				break;
			}
		}
	}
	/**
	 * 
	 * com.priteza.decorationmanager.SettingActivity.PopSettingOnDismiss
	 * 
	 * @description : 所在类名称 :PopupWindow消失监听实体类
	 */
	private class PopSettingOnDismiss implements PopupWindow.OnDismissListener {
		/**
		 * Called however the popup is closed, including the dismiss in picItemsOnClick, so the dim
		 * never stays behind.
		 */
		@Override
		public void onDismiss() {
			changeBackgroundAlpha(1f);
		}
	}
	
	// 相机，相册按钮点击事件
	private View.OnClickListener picItemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closed before the picker starts, which also restores the window alpha through
			// PopSettingOnDismiss.
			picMenuPopupWindow.dismiss();
			switch (v.getId()) {
			// A gallery pick returns a content URI in data, which onActivityResult passes to the
			// cropper.
			case R.id.btnPhoto:
				Intent intentFromGallery = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);					
				break;
			case R.id.btnPictures:
				Intent intentFromCapture = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 判断存储卡是否可以用，可用进行存储
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					// The output file is only set when storage is mounted. Without it the camera
					// returns data, and onActivityResult ignores that case.
					intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(Environment
									.getExternalStorageDirectory(),
									IMAGE_FILE_NAME)));
				}					
				// Started even when storage is unavailable, so the user can still take a photo.
				// onActivityResult then shows the missing-card toast.
				startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
				break;	
			default:
				break;
			}
		}
	};
}
