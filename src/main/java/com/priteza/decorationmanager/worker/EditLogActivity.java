/*
 * Edits an existing work log. It loads the log and its images from the launching intent and lets
 * the user change status, progress, text, delay reason and the image set. Each newly added image
 * is uploaded on its own, and then the whole log is submitted. The image list fileInfos always
 * ends with an add-image placeholder; the grid adapter shows a shallow copy of it, and hashMap
 * records server values for new images as their uploads finish. Network work runs one task at a
 * time on a single-thread executor and reports back through mHandler on the UI thread, which
 * updates image states, closes the screen or sends the user to login.
 */
package com.priteza.decorationmanager.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.FileInfo;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.crash.MyUploadException;
import com.priteza.decorationmanager.CustomPromptDialog;
import com.priteza.decorationmanager.CustomPromptDialog.ClickListenerInterface;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.PicMenuPopupWindow;
import com.priteza.decorationmanager.ProgressMenuPopupWindow;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.StatusMenuPopupWindow;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.AsyncImageLoaderThumbnails.ImageCallback;
import com.priteza.util.DialogUtil;
import com.priteza.util.EtMaxLengthWatcher;
import com.priteza.util.FileUtil;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageLoader;
import com.priteza.util.ImageUtil;
import com.priteza.util.MyGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint warnings for the locale-free date pattern and the inner Handler are silenced for the whole
 * class.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class EditLogActivity extends Activity {
	
	private static final String TAG = "worker---EditLogActivity";
	
	private static final int IS_NEW = 1005;
	private static final int IS_EDIT = 1006;
	
	/* 统一状态码 */
	public static final int SUCCESS = 3;
	public static final int FAIL = 4;
	// LOGON_FAILURE is both the server errcode for an expired login and the message code mHandler
	// uses to send the user to the login screen.
	public static final int LOGON_FAILURE = 10002;
	
	// Save results reuse the values of SUCCESS and FAIL; they only need to differ from the upload
	// and login codes within mHandler's switch, which they do.
	protected static final int SAVE_SUCCESS = 3;
	protected static final int SAVE_FAIL = 4;
	
	protected static final int UPLOAD_SUCCESS = 1;
	protected static final int UPLOAD_FAIL = 2;
	protected static final int UPLOAD_SUCCESS_ALL = 5;
	/* 选择图片或者拍照 */
	protected static final int TAKE_PIC = 489;
	// Request codes for onActivityResult: TAKE_PIC for the camera capture, CHOSE_PIC for the
	// gallery picker.
	protected static final int CHOSE_PIC = 490;

	// DEL_PIC is the request code for the image viewer, whose result lists the paths the user
	// deleted.
	protected static final int DEL_PIC = 491;

	private TextView tvTitle;					//标题栏栏目名称
	private ImageView imgBack;					//返回键按钮
	private Button btnSbumit;					//提交按钮
	private TextView tvStatus;					//显示状态的文本
	private TextView tvProgress;				//显示日志进度的文本
	private LinearLayout linearReason;			//显示延期理由的布局
	private LinearLayout lineRoute;				//线布局
	private RelativeLayout relativeStatus;		//状态布局
	private RelativeLayout relativeProgress;	//进度布局
	
	private MyGridView gridImg;					//显示照片的gridView布局
	private ImgAdapter adapter;					//显示照片的适配器
	
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	private MyApplication myApplication;//声明一个MyApplication对象

	// Log status as used across the screen: 2 in progress, 3 completed, 4 delayed, matching the
	// labels set in initView; 0 means none chosen and blocks submission in checkData.
	private int status = 0 ;					//日志状态
	// Progress is kept as display text with a trailing percent sign, such as "60%"; saveLog strips
	// the last character to send 60.
	private String strProgress = "";			//日志进度
	// Progress the log was opened with, restored when the user moves from completed back to in
	// progress so the forced 100% is undone.
	private String initStrProgress;				//原本的进度
	// Full path of the pending camera photo; set before the camera starts and cleared once the
	// photo is accepted, so an empty value means no capture is pending.
	private String dirName = "";				//照片路径名字符串
	private String logContent;					//日志内容
	private String delayReason;					//日志延期原因
	private EditText dtTaskContent;				//输入日志内容
	private EditText dtReason;					//输入延期原因

	// Images returned by the gallery picker in its latest result.
	private ArrayList<FileInfo> localImgs = new ArrayList<FileInfo>();
	// Every image of the log in grid order, plus one placeholder at the end that renders as the
	// add tile; the real image count is therefore size() - 1.
	private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	// Maps the local path of each newly uploaded image to the value the server returned for it;
	// original images never enter it, so its size counts finished new uploads.
	private HashMap<String, String> hashMap = new HashMap<String, String>(); 
	// Image captions sent with the log, filled from the intent on load and rebuilt from the grid
	// cells by checkData before each submit.
	private ArrayList<String> descriptions = new ArrayList<String>();
	
	// A single worker thread, so uploads and the save request run strictly in submission order and
	// never at the same time.
	private ExecutorService pool = Executors.newSingleThreadExecutor();
					
	private int planId;
	private int progressId;
	private int logId;
	// Number of images the log had when opened that are still present; it drops when such an image
	// is deleted and tells checkData how many images need no upload.
	private int logImgSize;
	
	private StatusMenuPopupWindow menuWindow;
	private ProgressMenuPopupWindow progressMenuPopupWindow;
	private PicMenuPopupWindow picMenuPopupWindow;
	
	
	private ProjectDetailedInfo logDetailInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_worker_task_add);
		myApplication = (MyApplication) getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		// initData must run first: it fills fileInfos and the log fields that initView then
		// displays.
		initData();
		findViewById();
		initView();
	}
	
	// Reads the image list and log details from the launching intent, appends the placeholder and
	// copies the log values into fields.
	private void initData() {
		// The cleared list is replaced on the next line by the intent's list, so the placeholder
		// and all later edits go into the deserialized list.
		fileInfos.clear();
		fileInfos = (ArrayList<FileInfo>) getIntent().getSerializableExtra("fileInfos");
		logDetailInfo = (ProjectDetailedInfo) getIntent().getSerializableExtra("LogDetailInfo");
		// The placeholder is added before the count is taken, so size - 1 equals the number of
		// received images; e.g. 3 received gives size 4 and logImgSize 3.
		initImgData(fileInfos.size());
		logImgSize=fileInfos.size()-1;
		Log.e(TAG, "原本日志中图片数："+logImgSize);
		for (int i=0;i<fileInfos.size();i++) {
			FileInfo info = fileInfos.get(i);
			Log.i(TAG, "接收到图片信息:"+info.getId()+";路径："+info.getPath()+"\n图片描述："+ info.getDescription());
			// Received images are already on the server, so they start in uploaded state 1; the
			// loop also covers the placeholder, which gets status 1 and an empty caption too.
			info.setStatus(1);
			descriptions.add(info.getDescription());
		}
		Log.i(TAG, "计划ID："+logDetailInfo.getProjectId()+";日志ID："+logDetailInfo.getLogInfo().getLogId() +";进度ID："+logDetailInfo.getId()+";进度状态："
		+logDetailInfo.getLogInfo().getStatus() +";进度百分比："+logDetailInfo.getLogInfo().getProgress() +"%\n日志内容："+logDetailInfo.getDescription() +"延期理由："+logDetailInfo.getDelayReason());
		status = logDetailInfo.getLogInfo().getStatus();
		planId = logDetailInfo.getProjectId();
		progressId = logDetailInfo.getId();
		logId = logDetailInfo.getLogInfo().getLogId();
		// The percent number becomes display text, e.g. 60 gives "60%".
		strProgress = logDetailInfo.getLogInfo().getProgress()+"%";
		logContent = logDetailInfo.getDescription();
		delayReason = logDetailInfo.getDelayReason();
		initStrProgress = strProgress;
	}
	
	/*********
	 * 1.[function:findViewById(绑定界面控件)
	 */
	private void findViewById(){
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		btnSbumit = (Button) findViewById(R.id.btnSbumit);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvProgress = (TextView) findViewById(R.id.tvProgress);
		gridImg = (MyGridView) findViewById(R.id.gridImg);
		dtTaskContent = (EditText) findViewById(R.id.dtTaskContent);
		dtReason = (EditText) findViewById(R.id.dtReason);
		relativeStatus=(RelativeLayout)findViewById(R.id.relativeStatus);
		relativeProgress=(RelativeLayout)findViewById(R.id.relativeProgress);
		linearReason=(LinearLayout)findViewById(R.id.linearReason);
		lineRoute=(LinearLayout)findViewById(R.id.lineRoute);
	}

	/***********
	 * 2.[function:initView(初始化UI)
	 */
	private void initView() {
		tvTitle.setText("编辑日志");											//初始化标题栏
		imgBack.setOnClickListener(new ItemsOnClickListener());
		btnSbumit.setVisibility(View.VISIBLE);
		btnSbumit.setOnClickListener(new ItemsOnClickListener());
		relativeStatus.setOnClickListener(new ItemsOnClickListener());
		relativeProgress.setOnClickListener(new ItemsOnClickListener());
		// The delay-reason row is hidden by default and shown below only when the loaded status is
		// 4 (delayed).
		linearReason.setVisibility(View.GONE);
		lineRoute.setVisibility(View.GONE);
		//延期原因
		dtReason.addTextChangedListener(new EtMaxLengthWatcher(EditLogActivity.this,200,dtReason));
		if (status == 2) {
			tvStatus.setText("进行中");
		}  else if( status == 3){
			tvStatus.setText("已完成");
		} else if(status == 4){
			tvStatus.setText("延期");
			linearReason.setVisibility(View.VISIBLE);
			lineRoute.setVisibility(View.VISIBLE);
			dtReason.setText(delayReason);
		}	
		tvProgress.setText(strProgress);
		dtTaskContent.setText(logContent);
		// Puts the cursor at the end of the loaded text so typing appends to it.
		dtTaskContent.setSelection(dtTaskContent.getText().length());
		dtTaskContent.addTextChangedListener(new EtMaxLengthWatcher(EditLogActivity.this,1000,dtTaskContent));
		
		adapter = new ImgAdapter(EditLogActivity.this);
		// The adapter holds a copy of fileInfos, so after any change to the list it must be handed
		// the list again; onActivityResult and mHandler do this.
		adapter.clearList();
		adapter.setList(fileInfos);
		gridImg.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 *  初始化图片数据集合
	 */
	private void initImgData(int size) {
		// The placeholder with an empty path stands for the add tile; getView recognises it by its
		// last position, not by its fields.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(size-1);
		fileInfo.setPath("");
		fileInfo.setDescription("");
		fileInfos.add(fileInfo);
	}
	
	/**
	 * 发表数据检查
	 * @return 数据正确则返回true
	 */
	private boolean checkData(){//数据检查
		// Checks run in order and only the first failure is shown; a delayed log (status 4) needs
		// a reason but skips the progress, photo and upload checks.
		boolean flag = false;
		logContent = dtTaskContent.getText().toString();
		delayReason = dtReason.getText().toString();
		if (logContent == null || "".equals(logContent)) {
			Toast.makeText(EditLogActivity.this,"请输入日志内容",Toast.LENGTH_LONG).show();
		}else if(status == 0){
			Toast.makeText(EditLogActivity.this, "请选择状态", Toast.LENGTH_LONG).show();
		}else if(status == 4 &&(delayReason==null|| "".equals(delayReason))){
			Toast.makeText(EditLogActivity.this,"请输入延期原因",Toast.LENGTH_LONG).show();
		}else if(status != 4&&(strProgress==null || "".equals(strProgress))){
			Toast.makeText(EditLogActivity.this, "请选择进度", Toast.LENGTH_LONG).show();
		}else if(status != 4&&(fileInfos == null || fileInfos.size()==1)){
			Toast.makeText(EditLogActivity.this, "请上传照片", Toast.LENGTH_LONG).show();
		}else if(status!=4&&hashMap.size()!=(fileInfos.size()-1-logImgSize)){//如果图片上传失败或者本地图片正在上传时,给用户出示提示
			Toast.makeText(EditLogActivity.this, "正在上传图片，请稍后", Toast.LENGTH_LONG).show();
		}else{
			flag = true;
			// Captions are read back from the grid cells in order; getChildCount() - 1 skips the
			// last cell, the add tile.
			descriptions.clear();
			for (int i = 0; i < gridImg.getChildCount()-1; i++) {
				LinearLayout layout = (LinearLayout) gridImg.getChildAt(i);
				EditText editText = (EditText) layout.findViewById(R.id.etDescription);
				descriptions.add(editText.getText().toString());
			}
		}
		return flag;
	}
	
	/**
	 * item点击监听器
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The status popup closes first; the chosen button id then sets the status, its label
			// and the delay row.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btnProgressing:
				// Leaving completed restores the progress the log was opened with, since
				// completing forced it to 100%.
				if (status == 3) {
					strProgress=initStrProgress;				//进度
					tvProgress.setText(strProgress);
				} 
				status = 2;										//状态
				tvStatus.setText("进行中");
				linearReason.setVisibility(View.GONE);
				lineRoute.setVisibility(View.GONE);
				break;
			case R.id.btnProgressed:
				status = 3;										//状态
				tvStatus.setText("已完成");
				linearReason.setVisibility(View.GONE);
				lineRoute.setVisibility(View.GONE);
				// Choosing completed always sets progress to 100%.
				strProgress="100%";
				tvProgress.setText(strProgress);
				break;
			// Delayed keeps the current progress and only shows the reason input.
			case R.id.btnYQ:
				status = 4;
				tvStatus.setText("延期");
				linearReason.setVisibility(View.VISIBLE);
				lineRoute.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	
	};
	
	/**
	 * item点击监听器
	 */
	private OnClickListener progressItemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Progress popup buttons carry their value as text such as "80%", which is stored
			// directly as strProgress.
			progressMenuPopupWindow.dismiss();
			Button btnProgress = (Button) v;
			String title = btnProgress.getText().toString();
			tvProgress.setText(title);
			strProgress=title;
			// Keeps status and progress in step: 100% marks the log completed, and any lower value
			// chosen while completed falls back to in progress; other statuses stay as they are.
			if("100%".equals(title)){
				status=3;
				tvStatus.setText("已完成");
			}
			else if(status==3){
				status=2;
				tvStatus.setText("进行中");
			}
		}
	};
					
	/**
	 * 照相或选择图片监听器
	 */
	private OnClickListener picItemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			picMenuPopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btnPhoto:				//进入本地相册
				// The gallery picker is passed the current real image count (placeholder excluded)
				// under imgCount.
				Intent it = new Intent(EditLogActivity.this,
						LocalImgGroupActivity.class);
				// 传递已上传图片的总数量过去
				it.putExtra("imgCount", fileInfos.size() - 1);
				startActivityForResult(it, CHOSE_PIC);
				break;
			case R.id.btnPictures:			//照相
				it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// The photo is named from the current time in yyyyMMddHHmmss form plus .png.
				String fileName = formatter.format(date) + ".png";
				String pathDir = ImageUtil.getSavePath(
						EditLogActivity.this, fileName);
				// The full target path is kept in dirName so that onActivityResult can find the
				// photo after the camera returns.
				dirName = pathDir + fileName;
				it.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(new File(dirName)));
				it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(it, TAKE_PIC);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 回调机制处理进度框
	 */
	private class PopEditLogOnDismiss implements OnDismissListener {
		@Override
		public void onDismiss() {
			// Restores full window opacity when any of the popups closes, undoing the 0.5 dim
			// applied when it opened.
			changeBackgroundAlpha(1f);
		}
	}
	
	/**
	 * 进度框 ，回调改变背景
	 */
	private void changeBackgroundAlpha(float bgAlpha) {
		// Dims or undims the whole activity window by changing its alpha attribute.
		LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
			
	/**
	 * 保存日志
	 */
	private void saveLog() {
		// The progress dialog stays up until mHandler receives SAVE_SUCCESS or SAVE_FAIL.
		DialogUtil.showProgressDialog(EditLogActivity.this, "正在提交，请稍等！！");
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				Message msg;
				Map<String, Object> map = new HashMap<String, Object>();
				// Starts from the shared session parameters in MyApplication.map, then adds the
				// log fields.
				map.putAll(myApplication.map);
				map.put("api_method", "save_log");
				map.put("log_id", logId);
				map.put("plan_id", planId);
				map.put("progress_id", progressId);
				map.put("content", logContent);
				map.put("reason", delayReason);
				map.put("status", status);
				// strProgress always ends with %, so dropping the last character leaves the
				// number; "100%" sends 100.
				map.put("percent", Integer.parseInt(strProgress.substring(0, strProgress.length()-1)));
				Log.i(TAG, "日志ID："+logId+";planID："+planId+";progressID："+progressId+"\n日志内容："+logContent+";延期原因："+delayReason
				+"进度完成状态："+status+";进度百分比："+Integer.parseInt(strProgress.substring(0, strProgress.length()-1)));
				int errcode;
				// Each caption is followed by the separator #describe;, so captions a and b give
				// "a#describe;b#describe;".
				String strDataInfo, imgPaths="",strImgDes = "",fileIds="",split = "#describe;";
				for (int i=0; i<descriptions.size();i++) {
					strImgDes += descriptions.get(i)+split;
				}
				for (int i=0;i<fileInfos.size()-1;i++) {//遍历上传后的图片路径集合获取文件ID和路径
					FileInfo fileInfo = fileInfos.get(i);
					// New uploads send the server value stored in hashMap and original images send
					// their stored path; each entry ends with ';'.
					if (hashMap.containsKey(fileInfo.getPath())) {
						imgPaths += hashMap.get(fileInfo.getPath())+";";
					} else if(fileInfo.getStatus()==1) {
						imgPaths += fileInfo.getPath()+";";
					}
					// Ids are comma-joined over status-1 images, with an empty slot for a new
					// image (id 0) unless it is last; e.g. ids 12, 0, 15 give "12,,15", while ids
					// 12, 0 give "12,".
					if(fileInfo.getStatus()==1){
						if(fileInfo.getId() != 0){
							if(i==fileInfos.size()-2){
								fileIds+=fileInfo.getId();
							}else{
								fileIds+=fileInfo.getId()+",";
							}							
						}else if(i!= fileInfos.size()-2){
							fileIds+=",";
						}
					}
				}
				Log.i(TAG, "上传的图片路径字符串："+imgPaths);
				Log.i(TAG, "总图片数："+(fileInfos.size()-1)+"；上传的图片ID字符串："+fileIds);
				Log.i(TAG, "上传的图片描述字符串："+strImgDes);
				map.put("desc",strImgDes);
				map.put("imgs", imgPaths);
				map.put("file_ids",fileIds);
				try {
					// A blocking POST on the worker thread; the reply is parsed as JSON and mapped
					// to exactly one handler message.
					strDataInfo = HttpPostRequest.sendHttpPost("https://api.worklog.example/xcgg/worker_api.php", map);
					JSONObject dataInfo = new JSONObject(strDataInfo);
					Log.e(TAG, "接口返回值："+dataInfo.toString());
					// A reply without errcode is reported through MyUploadException and shown as a
					// data failure.
					if (!dataInfo.has("errcode")) {
						MyUploadException myUploadException = new MyUploadException(EditLogActivity.this);
						String errMsg = "提交编辑日志错误，出错位置："+TaskAddActivity.class.toString()+" uploadImg()"+"【接口返回值："+dataInfo.get("msg")+"返回数据异常】";
						myUploadException.setImgUploadErrorMsg(errMsg);
						myUploadException.uploadError();
						msg = new Message();
						msg.what = SAVE_FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
					} else {
						errcode = dataInfo.getInt("errcode");
						msg = new Message();
						// errcode 0 is success, LOGON_FAILURE leads to the login screen, and any
						// other code shows the server's msg text.
						if (errcode == 0) {
							msg.what = SAVE_SUCCESS;
							msg.obj="提交成功";
						} else if(errcode == LOGON_FAILURE){
							MyUploadException myUploadException = new MyUploadException(EditLogActivity.this);
							String errMsg = "提交编辑日志错误，出错位置："+TaskAddActivity.class.toString()+" uploadImg()"+"【接口错误码:"+errcode+";接口返回值："+dataInfo.get("msg")+"登录状态异常】";
							myUploadException.setImgUploadErrorMsg(errMsg);
							myUploadException.uploadError();
							msg.what = LOGON_FAILURE;
							msg.obj="登录失效，请重新登录";
						} else {
							MyUploadException myUploadException = new MyUploadException(EditLogActivity.this);
							String errMsg = "提交编辑日志错误，出错位置："+TaskAddActivity.class.toString()+" uploadImg()"+"【接口错误码:"+errcode+";接口返回值："+dataInfo.get("msg")+"】";
							myUploadException.setImgUploadErrorMsg(errMsg);
							myUploadException.uploadError();	
							msg.what = SAVE_FAIL;
							msg.obj = dataInfo.get("msg");
							Log.e(TAG, "上传日志失败："+msg.obj.toString());
						}
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					MyUploadException myException = new MyUploadException(EditLogActivity.this);
					String errmsg = myException.getErrorMessage(e);
					myException.setImgUploadErrorMsg(errmsg);
					myException.uploadError();
					msg = new Message();
					msg.what = SAVE_FAIL;
					msg.obj="网络异常";
					mHandler.sendMessage(msg);
				}
			}
		};
		// Queued behind any pending uploads on the single worker thread.
		pool.execute(runnable);
	}
	
	/**
	 * 上传照片
	 * @param path
	 */
	private void uploadImg(String path) {
		// The path is copied into a final local for the runnable; it is also the key that links
		// the result back to its FileInfo and its hashMap entry.
		final String thePath = path;
		Runnable run = new Runnable() {

			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("api_method", "upload_img"));
				// The image is sent inline as Base64 text with its file extension; only sign,
				// session_id and version are taken from the session map.
				params.add(new BasicNameValuePair("img", FileUtil.bitmapToBase64(thePath)));
				params.add(new BasicNameValuePair("type","log"));
				params.add(new BasicNameValuePair("ext", FileUtil.getTypeFromPath(thePath)));
				params.add(new BasicNameValuePair("sign",myApplication.map.get("sign").toString()));
				params.add(new BasicNameValuePair("session_id", myApplication.map.get("session_id").toString()));
				params.add(new BasicNameValuePair("version", myApplication.map.get("version").toString()));
				try {
					String strDataInfo = HttpPostRequest.postHttp("https://api.worklog.example/xcgg/worker_api.php", params);
					JSONObject dataInfo = new JSONObject(strDataInfo);
					int errCode = dataInfo.getInt("errcode");
					if(errCode == 0){
						Message msg = new Message();
						msg.what = UPLOAD_SUCCESS;
						// Result and path are joined as "result;path"; mHandler splits at ';' and
						// uses parts 0 and 1.
						msg.obj = dataInfo.get("result") + ";"+ thePath;
						Log.e(TAG, "编辑日志上传成功图片路径："+thePath);
						mHandler.sendMessage(msg);
					}else if(errCode == LOGON_FAILURE){
						MyUploadException e =new MyUploadException(EditLogActivity.this);
						String errMsg = "编辑日志图片上传错误，出错位置："+EditLogActivity.class.toString()+" uploadImg()"+"【接口错误码:"+errCode+";接口返回值："+dataInfo.get("msg")+"登录状态异常】";
						e.setImgUploadErrorMsg(errMsg);
						e.uploadError();
						// An expired login sends an empty LOGON_FAILURE message, so no image is
						// marked failed.
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					}else{						//错误码不为0则上传失败
						MyUploadException e =new MyUploadException(EditLogActivity.this);
						String errMsg = "编辑日志图片上传错误，出错位置："+EditLogActivity.class.toString()+" uploadImg()"+"【接口错误码:"+errCode+";接口返回值："+dataInfo.get("msg")+"】";
						e.setImgUploadErrorMsg(errMsg);
						e.uploadError();
						Message msg = new Message();
						msg.what = UPLOAD_FAIL;
						// The failure message carries "code;path"; mHandler marks that image
						// failed and looks up the code for its toast.
						msg.obj =  errCode + ";"+ thePath;
						mHandler.sendMessage(msg);
					}
				}catch (JSONException e) {
					e.printStackTrace();
					MyUploadException myException = new MyUploadException(EditLogActivity.this);
					String errmsg = myException.getErrorMessage(e);
					myException.setImgUploadErrorMsg(errmsg);
					myException.uploadError();
					Message msg = new Message();
					msg.what = UPLOAD_FAIL;
					// A parse failure reports the fixed code 103 in the same "code;path" form.
					msg.obj = 103 + ";" + thePath;
					mHandler.sendMessage(msg);
				}
					 
			}
		};
		pool.execute(run);
	}
			
	/**
	 * 回调机制
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch returns early when nothing was taken, picked or sent back, which skips the
		// refresh at the end.
		switch (requestCode) {
		case TAKE_PIC:
			if (!"".equals(dirName)) {
				String path = dirName;
				File f = new File(path);
				if (resultCode == RESULT_OK && f.exists()) {// 系统会先建好空文件，取消拍照时文件也在
					// The upload starts before the entry is added, but its result is handled by
					// mHandler on this same UI thread after this method returns, so the entry is
					// in place by then.
					uploadImg(path);
					Log.e(TAG, "正在上传的图片路径path="+path);
					FileInfo fileInfo = new FileInfo();
					fileInfo.setPath(path);
					fileInfo.setDescription("");
					// Inserting at size() - 1 keeps the placeholder last.
					fileInfos.add(fileInfos.size() - 1, fileInfo);
					// Clearing dirName stops a later result from adding the same photo again.
					dirName = "";
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case CHOSE_PIC: // 点击相册选择照片
			if (data != null) {
				if (resultCode == Activity.RESULT_OK) { 					// 返回码：RESULT_OK(-1)
					// Each picked image gets id 0 and status 0 (uploading), so getView shows its
					// progress overlay and saveLog leaves an empty id slot for it.
					localImgs = (ArrayList<FileInfo>) data.getSerializableExtra("selectImgs");
					String imgPath;
					for (FileInfo info : localImgs) {
						Log.i(TAG, "传递过来的选中图片："+info.getId()+"；图片路径："+info.getPath());
						imgPath = info.getPath();
						uploadImg(imgPath);
						Log.e(TAG, "正在上传的本地图片路径path："+imgPath);
						FileInfo localImgInfo = new FileInfo();
						localImgInfo.setId(0);
						localImgInfo.setPath(imgPath);
						localImgInfo.setDescription("");
						localImgInfo.setStatus(0);
						fileInfos.add(fileInfos.size() - 1, localImgInfo);
					}
				}
			} else {
				return;
			}
			break;
		case DEL_PIC: //回调的图片删除集合
			if(data != null){
				// The viewer returns the paths the user deleted; each is removed from fileInfos
				// along with its bookkeeping.
				ArrayList<String> delImgUrls = (ArrayList<String>) data.getSerializableExtra("delImgUrls");
				Log.e(TAG, "要删除的图片路径："+delImgUrls.toString());
				for (String strPath : delImgUrls) {
					// The loop bound stops before the placeholder, so the placeholder is never
					// removed.
					for (int i=0;i<fileInfos.size()-1;i++) {
						FileInfo info = fileInfos.get(i);
						if (info.getPath().equals(strPath)) {
							fileInfos.remove(i);
							Log.e(TAG, "删除的图片路径:"+strPath+"当前图片数量："+(fileInfos.size()-1));
							// Paths containing _tiny belong to images the log was opened with, so
							// logImgSize drops; other paths are new uploads, so their hashMap
							// entry goes.
							if (strPath.indexOf("_tiny") >= 0) {
								logImgSize--;
								Log.e(TAG, "原本的日志图片数量："+logImgSize);
							} else {
								hashMap.remove(strPath);
							}
						}
					}
				}
			}else {
				return;
			}
			break;
		default:
			break;
		}
		// Restores labels and inputs from the saved fields, then gives the adapter a fresh copy of
		// fileInfos so that added or removed images appear.
		if (status == 2) {
			tvStatus.setText("进行中");
		}  else if( status == 3){
			tvStatus.setText("已完成");
		} else if(status == 4){
			tvStatus.setText("延期");
			linearReason.setVisibility(View.VISIBLE);
			lineRoute.setVisibility(View.VISIBLE);
			dtReason.setText(delayReason);
		}
		tvProgress.setText(strProgress);
		// logContent was saved from the input by the add-tile and image click handlers just before
		// leaving the screen, so the typed text comes back.
		dtTaskContent.setText(logContent);
		adapter.clearList();
		adapter.setList(fileInfos);
		gridImg.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 图片适配器
	 *
	 */
	private class ImgAdapter extends BaseAdapter {

		/**
		 * The adapter's own shallow copy of the activity's list: entries are the same FileInfo
		 * objects, so status and caption changes show in both, while adds and removes must be
		 * applied to both lists or the list set again.
		 */
		private ArrayList<FileInfo> fileInfos;
		private Context context;

		private ImgAdapter(Context context) {
			this.context = context;
		}

		public void setList(ArrayList<FileInfo> fileInfos) {
			if (fileInfos != null) {
				// ArrayList.clone copies the list but not its FileInfo elements; a null argument
				// leaves the current copy in place.
				this.fileInfos = (ArrayList<FileInfo>) fileInfos.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList() {
			// Clears only the adapter's copy; the activity's list is untouched.
			if (this.fileInfos != null) {
				this.fileInfos.clear();
			}
			notifyDataSetChanged();
		}

		/* 方法:getCount() */
		@Override
		public int getCount() {
			// Before setList is first called the copy is null, and the grid shows no cells.
			return fileInfos == null ? 0 : fileInfos.size();
		}
		

		/* 方法:getItem() */
		@Override
		public Object getItem(int position) {
			return fileInfos.get(position);
		}


		/* 方法:getItemId(int arg0) */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Cached child views of one cell, stored as the cell's tag so that recycled cells skip the
		 * lookups.
		 */
		class ViewHolder {
			ImageView imgTask;
			EditText etDescription;
			RelativeLayout relativeRepeat;
			RelativeLayout relativeProgress;
		}

		/* 方法:getView(int, View, ViewGroup) 
		 * (获取Layout，绑定控件，绑定控件的内容) */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// 获取布局
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.worker_task_add_item, null);
				holder = new ViewHolder();
				holder.imgTask = (ImageView) convertView.findViewById(R.id.imgTask);
				holder.etDescription = (EditText) convertView.findViewById(R.id.etDescription);
				holder.relativeRepeat = (RelativeLayout) convertView.findViewById(R.id.relativeRepeat);
				holder.relativeProgress = (RelativeLayout) convertView.findViewById(R.id.relativeProgress);
				holder.etDescription.addTextChangedListener(new EtMaxLengthWatcher(context, 100, holder.etDescription));// 每个输入框只加一次
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 绑定控件的内容
					if (position == fileInfos.size() - 1) {
						// The last position is the placeholder: it shows the add image and hides
						// the caption and both overlays.
						holder.imgTask.setImageResource(R.drawable.btn_add_img);
						holder.etDescription.setVisibility(View.GONE);
						holder.relativeRepeat.setVisibility(View.GONE);
						holder.relativeProgress.setVisibility(View.GONE);
						Log.i(TAG, "position="+position+"这是最后的加号图片");
						holder.imgTask.setOnClickListener(new OnClickListener() {

							@SuppressLint("SdCardPath")
							@Override
							public void onClick(View v) {
								// Allows at most 6 real images; the placeholder is not counted.
								if (fileInfos.size() - 1 < 6){
									logContent = dtTaskContent.getText().toString();
									delayReason=dtReason.getText().toString();
									// Text and captions typed so far are saved before the popup
									// opens, so onActivityResult can restore them.
									saveImgDes();
									InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									im.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
									picMenuPopupWindow = new PicMenuPopupWindow(EditLogActivity.this,
											picItemsOnClick, new PopEditLogOnDismiss());
									picMenuPopupWindow.showAtLocation((View) findViewById(R.id.linearImg),
											Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
									changeBackgroundAlpha(0.5f);
								} else {
									Toast.makeText(EditLogActivity.this, "你最多只能上传6张图片", Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						holder.etDescription.setVisibility(View.VISIBLE);
						final FileInfo fileInfo = fileInfos.get(position);
						final int index = position;
						// Paths without _tiny are local files shown as thumbnails; _tiny paths are
						// server images loaded from the image host through the async loader.
						if (fileInfo.getPath().indexOf("_tiny") < 0) {
							String loaclimgPath = fileInfo.getPath();
							Bitmap bitmap = ImageLoader.getImageThumbnail(loaclimgPath, 5, getApplicationContext());
							if (bitmap != null) {
								holder.imgTask.setImageBitmap(bitmap);
								holder.imgTask.setScaleType(ScaleType.CENTER_CROP);
							} else {
								holder.imgTask.setImageResource(android.R.color.darker_gray);
							}
						} else {
							String imgPath = "http://uploads.worklog.example/" + fileInfo.getPath();
							// A non-null returned drawable is shown at once; the callback also
							// sets the image on this holder when it delivers one.
							Drawable drawable = mAsyncImageLoader.loadDrawable(imgPath,
									ImageUtil.getSavePath(EditLogActivity.this, "editLogImg"), position,
									new ImageCallback() {

										@Override
										public void imageLoaded(Object imageDrawable, String imageUrl, int position) {
											Log.i(TAG, "imageDrawable="+imageDrawable);
											if (imageDrawable != null) {
												holder.imgTask.setScaleType(ScaleType.CENTER_CROP);
												holder.imgTask.setImageDrawable((Drawable) imageDrawable);
											} else {
												holder.imgTask.setImageResource(android.R.color.darker_gray);
											}
										}
									});
							if (drawable != null) {
								holder.imgTask.setImageDrawable(drawable);
								holder.imgTask.setScaleType(ScaleType.CENTER_CROP);
							} else {
								holder.imgTask.setImageResource(android.R.color.darker_gray);
							}
						}
						// Image status drives the cell: 0 (uploading) shows the progress overlay
						// and disables clicks, 1 (uploaded) shows the caption and opens the
						// viewer, 2 (failed) shows the retry overlay.
						if (fileInfo.getStatus() == 0) {
							holder.relativeRepeat.setVisibility(View.GONE);
							holder.relativeProgress.setVisibility(View.VISIBLE);
							holder.imgTask.setOnClickListener(null);
						} else if (fileInfo.getStatus() == 1) {
							holder.etDescription.setVisibility(View.VISIBLE);
							String imgDesc = fileInfo.getDescription();
							if (imgDesc != null) {
								holder.etDescription.setText(imgDesc);
							}
							holder.relativeRepeat.setVisibility(View.GONE);
							holder.relativeProgress.setVisibility(View.GONE);
							holder.imgTask.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									logContent = dtTaskContent.getText().toString();
									delayReason=dtReason.getText().toString();
									saveImgDes();
									// The viewer gets the real images only (placeholder dropped),
									// the clicked index and type 3; its result comes back under
									// DEL_PIC with the deleted paths.
									Intent intent = new Intent(EditLogActivity.this, ViewPagerActivity.class);
									intent.putExtra("imgCount", fileInfos.size() - 1);
									intent.putExtra("curIndex", index);
									intent.putExtra("imgUrl", fileInfo.getPath());
									Log.i(TAG, "点击的图片路径："+fileInfo.getPath());
									intent.putExtra("type", 3);
									ArrayList<FileInfo> infos = new ArrayList<FileInfo>();
									for (int i = 0; i < fileInfos.size() - 1; i++) {
										infos.add(fileInfos.get(i));
									}
									intent.putExtra("fileinfos", infos);							
									startActivityForResult(intent, DEL_PIC);
								}
							});
						} else if (fileInfo.getStatus() == 2) {
							holder.relativeRepeat.setVisibility(View.VISIBLE);
							holder.relativeProgress.setVisibility(View.GONE);
							final String path = fileInfo.getPath();
							holder.relativeRepeat.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// The dialog offers to resend or to delete a failed upload.
									final CustomPromptDialog dialog = new CustomPromptDialog(EditLogActivity.this, "是否重新上传？","重发","删除");
									dialog.setCancelable(false);
									dialog.show();
									dialog.setClicklistener(new ClickListenerInterface() {
										
										@Override
										public void doConfirm() {
											dialog.dismiss();
											// Resend queues the same path again and switches the
											// overlay to progress at once, while the status stays
											// 2 until mHandler reports back.
											uploadImg(path);
											holder.relativeRepeat.setVisibility(View.GONE);
											holder.relativeProgress.setVisibility(View.VISIBLE);
										}
										
										@Override
										public void doCancel() {
											dialog.dismiss();
											// Delete removes this index from the adapter copy
											// first, then from the activity list, and drops any
											// hashMap entry for the path.
											fileInfos.remove(index);
											EditLogActivity.this.fileInfos.remove(index);// 界面的列表也删掉，否则提交时仍在等它上传
											hashMap.remove(path);
											adapter.notifyDataSetChanged();
										}
									});	
								}
							});
						}
					}
					return convertView;
		}
		
		/**
		 * 保存已输入的照片描述
		 */
		private void saveImgDes() {
			// Copies each cell's caption into the matching FileInfo; because the copy shares these
			// objects with the activity list, both lists see the new text.
			for (int i = 0; i < gridImg.getChildCount()-1; i++) {
				LinearLayout layout = (LinearLayout) gridImg.getChildAt(i);
				EditText editText = (EditText) layout.findViewById(R.id.etDescription);
				fileInfos.get(i).setDescription(editText.getText().toString());
			}
		}
	}
			
	/*********
	 * 监听器定义
	 * 监听器 点击状态的监听事件
	 */
	private class ItemsOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:						//返回
				finish();
				break;
			case R.id.btnSbumit:					//提交按钮
				// Submits only when checkData passes; checkData also refreshes logContent,
				// delayReason and descriptions, which saveLog reads.
				if (checkData()) {
					saveLog();
				}
				break;
			case R.id.relativeStatus:
				InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
				// The status popup is built with the current status and dims the window until it
				// is dismissed.
				menuWindow = new StatusMenuPopupWindow(EditLogActivity.this, itemsOnClick, status,new PopEditLogOnDismiss());
				menuWindow.showAtLocation((View) findViewById(R.id.linearImg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				changeBackgroundAlpha(0.5f);
				break;
			case R.id.relativeProgress:
				im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				im.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
				// The progress popup is built with the current progress text.
				progressMenuPopupWindow = new ProgressMenuPopupWindow(EditLogActivity.this, progressItemsOnClick, strProgress,new PopEditLogOnDismiss());
				progressMenuPopupWindow.showAtLocation((View) findViewById(R.id.linearImg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				changeBackgroundAlpha(0.5f);
				break;
			default:
				break;
			}
			
		}
	}

	
	// The handler is created on the UI thread together with the activity, so worker results touch
	// lists and views only there.
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_SUCCESS:
				String[] arr = ((String) msg.obj).split(";");
				// Records the server value under the local path; checkData counts these entries
				// and saveLog sends them.
				hashMap.put(arr[1], arr[0]);
				for (int i = 0; i < fileInfos.size(); i++) {
					FileInfo info = fileInfos.get(i);
					// Entries are matched by path, so every entry with that path is marked
					// uploaded.
					if (info.getPath().equals(arr[1])) {
						info.setStatus(1);
					}
				}
				// Setting the list again also picks up any entries added since the adapter's last
				// copy.
				adapter.clearList();
				adapter.setList(fileInfos);
				gridImg.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case UPLOAD_FAIL:
				String[] arrErr = ((String) msg.obj).split(";");
				for (int i = 0; i < fileInfos.size(); i++) {
					FileInfo info = fileInfos.get(i);
					if (info.getPath().equals(arrErr[1])) {
						info.setStatus(2);
					}
				}
				// Status 2 on the shared FileInfo makes getView show the retry overlay.
				adapter.notifyDataSetChanged();
				// The toast text is looked up by the numeric code in MyApplication.errMsg.
				Toast.makeText(EditLogActivity.this, myApplication.errMsg.get(Integer.parseInt(arrErr[0])), Toast.LENGTH_LONG).show();
				break;
			case SAVE_SUCCESS:
				DialogUtil.cancelProgressDialog();
				Toast.makeText(EditLogActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				// Result code 1001 and an empty intent go back to the caller before the screen
				// closes.
				setResult(1001, intent);
				finish();
				break;
			case SAVE_FAIL:
				DialogUtil.cancelProgressDialog();
				Toast.makeText(EditLogActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case LOGON_FAILURE:
				Toast.makeText(EditLogActivity.this, "登录失效，请重新登录", Toast.LENGTH_LONG).show();
				// The login screen replaces this one.
				startActivity(new Intent(EditLogActivity.this,LoginActivity.class));
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:						//当用户按下返回按钮
			// Back finishes the activity directly; the key event is still passed to the superclass
			// afterwards.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
