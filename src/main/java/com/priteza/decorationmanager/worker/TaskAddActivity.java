/*
 * Lets a worker write a daily log for one plan (text, status, progress percentage, an optional
 * delay reason and up to six captioned photos) and post it to the server. Photos upload as soon as
 * they are taken or picked, on one background thread. Results return through mHandler on the main
 * thread, which records the server's temporary file name in tempImgNameMap, updates each
 * FileInfo's upload state and rebuilds the grid. fileInfos holds the images followed by one
 * placeholder entry that draws the add button, so every insert goes before the last index and most
 * loops stop at size()-1. Leaving with unsent content offers to save a draft in SharedPreferences,
 * which onCreate reloads; submitting runs checkData, then saveTask.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.FileInfo;
import com.priteza.constant.MyApplication;
import com.priteza.crash.MyUploadException;
import com.priteza.decorationmanager.CustomPromptDialog;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.PicMenuPopupWindow;
import com.priteza.decorationmanager.ProgressMenuPopupWindow;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SaveDraftPopupWindow;
import com.priteza.decorationmanager.StatusMenuPopupWindow;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.DialogUtil;
import com.priteza.util.EtMaxLengthWatcher;
import com.priteza.util.FileUtil;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageLoader;
import com.priteza.util.ImageUtil;
import com.priteza.util.MyGridView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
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
 *	写日志
 */
public class TaskAddActivity extends Activity {
	private static final String TAG = "Work----TaskAddActivity";
	private String DRAFT_PATH;// 草稿文件目录：应用数据目录下的shared_prefs，在onCreate中取得
	// 拍照、选择相册标记
	protected static final int TAKE_PIC = 489;
	/**
	 * Request codes for onActivityResult: camera capture, gallery picker, and the image viewer
	 * that can return deleted paths.
	 */
	protected static final int CHOSE_PIC = 490;
	protected static final int DEL_PIC = 491;
	// 成功、失败、图片、服务器
	protected static final int UPLOAD_SUCCESS = 1;
	/**
	 * Message codes posted to mHandler by the upload and submit tasks; UPLOAD_SUCCESS_ALL is not
	 * sent by any code shown here.
	 */
	protected static final int UPLOAD_FAIL = 2;
	protected static final int SAVE_SUCCESS = 3;
	protected static final int SAVE_FAIL = 4;
	protected static final int UPLOAD_SUCCESS_ALL = 5;
	/**
	 * Server errcode for an expired login; it is also reused as a mHandler message code that sends
	 * the user to the login screen.
	 */
	protected static final int LOGON_FAILURE = 10002;
	// 日志新建与修改新建
	private static final int IS_NEW = 1005;
	private static final int IS_EDIT = 1006;
	/**
	 * Path prefix that marks an image already stored on the server, such as an image restored from
	 * a draft. Such paths are not in tempImgNameMap, so their file name is recovered by splitting
	 * the path on this prefix.
	 */
	private static final String TEMP_IMG_DIRECTORY = "http://uploads.decoration.example/plan_log/temp/";
	// 界面控件：日志内容；日志原因；状态；进度；图片；返回；提交
	private MyGridView gridImg;
	private ImageView imgBack;
	private Button btnSbumit;
	private TextView tvTitle, tvStatus, tvProgress;
	private EditText dtTaskContent;
	private EditText dtReason;
	// 日志图片数据
	private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	/**
	 * Captions collected by checkData in grid order; saveTask joins them for the request.
	 */
	private ArrayList<String> descriptions = new ArrayList<String>();
	/**
	 * Last selection returned by the gallery picker; each entry is itself inserted into fileInfos.
	 */
	private ArrayList<FileInfo> localImgs = new ArrayList<FileInfo>();
	/**
	 * Maps a local image path to the temporary file name the server returned for it. The map is
	 * filled only on UPLOAD_SUCCESS, so its size counts finished uploads of local images.
	 */
	private HashMap<String,String> tempImgNameMap = new HashMap<String,String>();
	private MyAdapter adapter;// 适配器
	// 弹出式菜单
	private StatusMenuPopupWindow menuWindow; // 状态
	private ProgressMenuPopupWindow progressMenuPopupWindow;
	private PicMenuPopupWindow picMenuPopupWindow;
	private SaveDraftPopupWindow saveDraftPopupWindow;

	// 日志内容；日志原因；填写日志任务的 状态，原始进度，进度；日志ID ；任务ID ；分组位置，子项位置
	private String taskContent, reason;
	/**
	 * Progress is held as text such as "60%". initProgress keeps the value passed in so that
	 * leaving the "done" status can restore it.
	 */
	private String strProgress = "", initProgress;
	/**
	 * status is the log status: 0 means not chosen, 2 in progress, 3 done, 4 delayed. It is
	 * distinct from FileInfo status, which is the upload state (0 uploading, 1 uploaded, 2
	 * failed).
	 */
	private int status, planId = 0, projectId = 0, groupPosition, childPosition;
	
	// 当前图片数量，草稿图片数量，是否为草稿；当前拍摄照片的路径
	private int curr = 0 , draftImgSize = 0;
	/**
	 * isLoadDraft is set once a draft has been loaded, so leaving with nothing entered can delete
	 * that stale draft. dirName holds the path the camera was asked to write to, and is empty when
	 * no capture is pending.
	 */
	private boolean isLoadDraft = false;
	private String dirName = "";
	private MyApplication myApplication;
	/**
	 * A single-thread executor, so image uploads and the final submit run one at a time in the
	 * order they were queued.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	private RelativeLayout relativeStatus, relativeProgress;
	private LinearLayout linearReason,lineRoute;
	public AsyncImageLoaderThumbnails mAsyncImageLoader;

	/**
	 * Reads the launch extras, builds the views, seeds the placeholder entry and then loads any
	 * draft. This order is needed because loadDraft writes into the views and inserts its images
	 * before the placeholder.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_task_add);
		// 初始化全局应用对象，接受日志任务的状态，项目ID，进度百分数；
		myApplication = (MyApplication) this.getApplication();
		DRAFT_PATH = getApplicationInfo().dataDir + "/shared_prefs/";
		planId = getIntent().getIntExtra("PlanId", 0);
		projectId = getIntent().getIntExtra("ProjectId", 0);
		status = getIntent().getIntExtra("Status", 0);
		// The integer progress extra becomes display text, e.g. 60 becomes "60%"; saveTask later
		// strips the trailing character to get the number back.
		strProgress = getIntent().getIntExtra("Progress", 0) + "%";
		// 第几组，第几子项
		groupPosition = getIntent().getIntExtra("GroupPosition", 0);
		childPosition = getIntent().getIntExtra("ChildPosition", 0);
		initProgress = strProgress;
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		initView();		
		fileInfos.clear();
		initImgDate();
		// 检测对应的日志ID草稿存不存在，如果该文件有内容，那么载入草稿 
		if (checkLogDraft(planId)) {
			loadDraft(planId);
		}
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		// Binds the views and listeners and shows the starting status. The reason and route rows
		// are visible only for status 4 (delayed); other values, including 0, leave the status
		// text unchanged.
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		tvProgress = (TextView) findViewById(R.id.tvProgress);
		gridImg = (MyGridView) findViewById(R.id.gridImg);
		dtTaskContent = (EditText) findViewById(R.id.dtTaskContent);
		dtReason = (EditText) findViewById(R.id.dtReason);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		btnSbumit = (Button) findViewById(R.id.btnSbumit);
		relativeStatus = (RelativeLayout) findViewById(R.id.relativeStatus);
		relativeProgress = (RelativeLayout) findViewById(R.id.relativeProgress);
		linearReason = (LinearLayout) findViewById(R.id.linearReason);
		lineRoute = (LinearLayout)findViewById(R.id.lineRoute);
		// 日志内容，日志原因 提交的最大字符
		dtTaskContent.addTextChangedListener(new EtMaxLengthWatcher(this,1000, dtTaskContent));
		dtReason.addTextChangedListener(new EtMaxLengthWatcher(this,1000, dtReason));
		tvTitle.setText("写日志");
		imgBack.setOnClickListener(new MyOnClickListener());
		btnSbumit.setVisibility(View.VISIBLE);
		btnSbumit.setOnClickListener(new MyOnClickListener());
		relativeStatus.setOnClickListener(new MyOnClickListener());
		relativeProgress.setOnClickListener(new MyOnClickListener());
		// 日志原因、路线默认不显示
		linearReason.setVisibility(View.GONE);
		lineRoute.setVisibility(View.GONE);
		// 初始化状态，如为延期状态，显示日志原因
		if (status == 2) {
			tvStatus.setText("进行中");
		} else if (status == 3) {
			tvStatus.setText("已完成");
		} else if (status == 4) {
			tvStatus.setText("延期");
			linearReason.setVisibility(View.VISIBLE);
			lineRoute.setVisibility(View.VISIBLE);
		}
		tvProgress.setText(strProgress);
	}
	/**
	 * 初始化图片数据
	 */
	private void initImgDate() {
		// Adds the placeholder entry (empty path, upload state 0) that getView draws as the add
		// button, then attaches a fresh adapter copy of the list.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId(1);
		fileInfo.setPath("");
		fileInfo.setDescription("");
		fileInfo.setStatus(0);
		fileInfos.add(fileInfo);
		if (adapter == null) {
			adapter = new MyAdapter();
		}
		adapter.clearList();
		adapter.setList(fileInfos);
		gridImg.setAdapter(adapter);
	}
	
	// =============草稿日志-打开、读取，关闭、保存，删除=================
	/**
	 * 草稿日志_清空草稿文件
	 */	
	private void cleanDraft(int planId) {
		// Empties the draft preferences for this plan. The save button calls this before
		// saveLogDraft so that keys from an older draft are not left behind.
		SharedPreferences sp = getSharedPreferences("draft_" + planId, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}	
	/**
	 * 草稿日志_保存
	 */
	private void saveLogDraft(int planId) {
		// Writes content, status, reason, progress, image names and captions to the
		// "draft_<planId>" preferences. Only images that already have a server name are kept,
		// because a local file that failed or is still uploading cannot be restored later.
		SharedPreferences sp = getSharedPreferences("draft_" + planId, 0);
		SharedPreferences.Editor editor = sp.edit();
		String strReson = "";
		String strContent = "";
		taskContent = dtTaskContent.getText().toString();
		if (taskContent != null && !"".equals(taskContent)) {
			strContent = taskContent;
		}
		if (reason != null && !"".equals(reason)) {
			strReson = reason;
		}		
		// 保存成功上传照片的文件名称，失败照片不做保存到草稿；并且拼接图片描述、拼接文件名称
		StringBuilder strImgName = new StringBuilder();
		StringBuilder strImgDescription = new StringBuilder();
		// Builds the file names joined by ";". Take the list [A uploaded as a.png, B still
		// uploading, C from a draft at the temp prefix + c.png]: the result is "a.png;c.png;".
		for (int i = 0; i < fileInfos.size() - 1; i++) {
			FileInfo fileInfo = fileInfos.get(i);
			if (tempImgNameMap.containsKey(fileInfo.getPath())){
				strImgName.append(tempImgNameMap.get(fileInfo.getPath()) + ";");
			}else if (fileInfo.getPath().contains(TEMP_IMG_DIRECTORY)){//分割数据,如果图片名称不存在MAP中，检验地址是否是临时目录地址
			 	 String[] strPaths = fileInfo.getPath().split(TEMP_IMG_DIRECTORY);
			 	 Log.i(TAG, "保存草稿时，分割出的草稿图片文件名：" + strPaths[1]);
			 	strImgName.append(strPaths[1] + ";");
			 }
			
		}
		// 和名称对应的图片描述：未保存名称的图片不保存描述，序号按保存的名称计
		int saved = 0;
		// Reads captions from the grid's child views, skipping the same images the name loop
		// skipped. saved numbers only the kept images, so the captions line up with the name list;
		// for the example above the result is "0,<A caption>;1,<C caption>;".
		for (int i = 0; i < gridImg.getChildCount() - 1; i++) {
			String path = fileInfos.get(i).getPath();
			if (!tempImgNameMap.containsKey(path) && !path.contains(TEMP_IMG_DIRECTORY)) {
				continue;
			}
			LinearLayout linearLayout = (LinearLayout) gridImg.getChildAt(i);
			EditText editText = (EditText) linearLayout.findViewById(R.id.etDescription);
			strImgDescription.append(saved++ +"," + editText.getText().toString() + ";");
		}
		Log.i(TAG, "拼接后的文件名：" + strImgName.toString());
		Log.i(TAG, "拼接后的图片描述：" + strImgDescription.toString());
		editor.putString("content", strContent);// 日志内容
		editor.putInt("status", status);// 状态

		// For a delayed log the reason is re-read from its field. For any other status the draft
		// keeps whatever value reason last captured.
		if (status == 4) {// 延期才有原因
			reason = dtReason.getText().toString();
			if (reason != null && !"".equals(reason)) {
				strReson = reason;
			}
		}
		editor.putString("reason", strReson);// 延期原因
		editor.putString("progress", strProgress);// 完成进度

		editor.putString("imgName", strImgName.toString());//图片文件名；和文件描述号
		editor.putString("imgDescription", strImgDescription.toString());
		editor.commit();
		Toast.makeText(getApplicationContext(), "已保存草稿", Toast.LENGTH_SHORT).show();
		Log.e(TAG, "写入的文件内容" + print("draft_" + planId));
	}
	/**
	 * 草稿日志_打印-草稿是否正确存储
	 */
	private String print(String strName) {
		// Returns the raw draft XML with its lines joined, for logging only. Any read error is
		// logged, and an empty string is returned.
		StringBuffer buff = new StringBuffer();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(DRAFT_PATH
							+ strName + ".xml"))); // 读取xml文件地址.
			Log.e(TAG, "读取xml文件地址：/data/data/"
					+ getPackageName() + "/shared_prefs/" + strName + ".xml");
			String str;
			while ((str = reader.readLine()) != null) {
				buff.append(str + "/n");
			}
		} catch (Exception e) {
			Log.e(TAG, "找不到文件");
		}
		return buff.toString();
	}
	/**
	 * 草稿日志_删除
	 */
	private void removeDraft(int planId) {
		try{
			// Deletes the preferences XML file directly, so checkLogDraft reports the draft as
			// missing afterwards.
			File file = new File(DRAFT_PATH + "draft_" + planId + ".xml");
			if(file.exists()) {
				file.delete();
				Log.e(TAG, "删除了草稿文件draft_" + planId);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * 草稿日志_判断草稿文件是否存在
	 */
	private boolean checkLogDraft(int planId) {
		// A draft exists when its XML file is present under DRAFT_PATH. Any exception counts as no
		// draft.
		boolean exists = false;
		try{
			File file = new File(DRAFT_PATH + "draft_" + planId + ".xml");
			if(file.exists()) {
				exists = true;
			}
		}catch (Exception e) {
			
		}
		return exists;
	}
	
	/**
	 * 草稿日志_装载草稿文件-读取草稿内容文件
	 */
	private void loadDraft(int planId) {
		// Restores the saved fields, falling back to the launch status and progress when a key is
		// missing. Images are restored only when both the name list and the caption list are
		// non-empty.
		SharedPreferences sp = getSharedPreferences("draft_" + planId, 0);
		String strContent = sp.getString("content", "");// 日志内容
		status = sp.getInt("status", status);// 状态

		String logReason = sp.getString("reason", "");// 延期原因
		strProgress = sp.getString("progress", strProgress);// 完成进度

		String imgName = sp.getString("imgName", "");// 图片文件名
		String imgDes = sp.getString("imgDescription", "");// 图片图片描述
		Log.e(TAG, "读取文件出来的内容：" + print("draft_" + planId));
		// 展示在界面
		dtTaskContent.setText(strContent);
		if (status == 2) {
			tvStatus.setText("进行中");
		} else if (status == 3) {
			tvStatus.setText("已完成");
		} else if (status == 4) {
			tvStatus.setText("延期");
			linearReason.setVisibility(View.VISIBLE);
			lineRoute.setVisibility(View.VISIBLE);
			dtReason.setText(logReason);
		}
		tvProgress.setText(strProgress);
		// Each saved name becomes an entry at the temp prefix with upload state 1, so getView
		// loads it from the server and checkData treats it as already uploaded.
		if (!"".equals(imgName) && !"".equals(imgDes)) {
			Log.i(TAG, "存在图片数据，进行添加");
			String[] strNames = imgName.split(";");
			String[] strDes = imgDes.split(";");
			for (int i = 0; i < strNames.length; i++) {
				// Each caption entry is "number,text". An empty caption such as "0," splits to
				// ["0"], so des.length is 1 and the description becomes "".
				String[] des = strDes[i].split(",");
				int index = Integer.valueOf(des[0]);// 描述ID
				Log.i(TAG, "当前的文件名:" + strNames[i]
						+ "当前文件描述：" + des[0]);// 拼接名称，描述号
				FileInfo fileInfo = new FileInfo();
				fileInfo.setPath(TEMP_IMG_DIRECTORY + strNames[i]);
				fileInfo.setStatus(1);
				if (i == index && des.length >= 2) {// 描述序号与图片序号一致时设置描述
					fileInfo.setDescription(des[1]);
				} else {
					fileInfo.setDescription("");
				}
				// Inserting at size()-1 keeps the placeholder last.
				fileInfos.add(fileInfos.size() - 1, fileInfo);
			}
		}
		isLoadDraft = true;
		// draftImgSize counts the restored images. Their names never enter tempImgNameMap, so
		// checkData subtracts this count when it compares uploads.
		draftImgSize = fileInfos.size() - 1;
		for (FileInfo info : fileInfos) {
			Log.e(TAG, "草稿的图片：" + info.getPath() + "状态："
					+ info.getStatus());
		}
		Log.e(TAG, "草稿中的图片数：" + draftImgSize);
		if (adapter == null) {
			adapter = new MyAdapter();
		}
		adapter.clearList();
		adapter.setList(fileInfos);
		gridImg.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	// =============提交数据，上传图片=================
	/**
	 * 提交数据_日志提交-数据检查
	 */
	private boolean checkData() {
		// Validates the form and, on success, copies each grid caption into descriptions for
		// saveTask. A delayed log needs only content and a reason. Other statuses also need a
		// progress value, at least one photo, and every upload finished.
		taskContent = dtTaskContent.getText().toString();
		reason = dtReason.getText().toString();
		if (taskContent == null || "".equals(taskContent)) {
			Toast.makeText(this, "请输入日志内容", Toast.LENGTH_LONG).show();
			return false;
		}

		if (status == 0) {
			Toast.makeText(this, "请选择状态", Toast.LENGTH_LONG).show();
			return false;
		}
		if (status == 4) {
			if (reason == null || "".equals(reason)) {
				Toast.makeText(this, "请输入延期原因", Toast.LENGTH_LONG).show();
				return false;
			}
		} else {
			if (strProgress == null || "".equals(strProgress)) {
				Toast.makeText(this, "请选择进度", Toast.LENGTH_LONG).show();
				return false;
			}

			// Size 1 means only the placeholder is present, i.e. no photos.
			if (fileInfos == null || fileInfos.size() == 1) {
				Toast.makeText(this, "请上传照片", Toast.LENGTH_LONG).show();
				return false;
			}
			
			// Finished uploads must equal the local image count. Example: 2 draft images plus 3
			// new ones with only 2 uploaded gives 2 against 5-2=3, so the user is told to wait.
			if (tempImgNameMap.size() != fileInfos.size() - 1 - draftImgSize) {
				Toast.makeText(this, "正在上传图片，请稍后", Toast.LENGTH_LONG).show();
				return false;
			}

			// A failed upload (state 2) also blocks submission here, until the user resends or
			// deletes it.
			for (int i = 0; i < fileInfos.size() - 1; i++) {
				FileInfo fileInfo = fileInfos.get(i);
				if (fileInfo.getStatus() != 1) {
					Toast.makeText(this, "正在上传图片，请稍后", Toast.LENGTH_LONG).show();
					return false;
				}
			}
		}
		// Captions are read from the visible grid cells, because an edit may not yet have been
		// copied into FileInfo.
		descriptions.clear();
		for (int i = 0; i < gridImg.getChildCount() - 1; i++) {
			LinearLayout linearLayout = (LinearLayout) gridImg
					.getChildAt(i);
			EditText editText = (EditText) linearLayout
					.findViewById(R.id.etDescription);
			descriptions.add(editText.getText().toString());
		}
		return true;
	}	
	/**提交数据_日志提交-提交线程
	 */
	private void saveTask() {
		// Shows a progress dialog and queues the post behind any pending uploads. The request
		// carries the application's shared map entries plus the log fields. The outcome arrives in
		// mHandler as SAVE_SUCCESS, SAVE_FAIL or LOGON_FAILURE.
		DialogUtil.showProgressDialog(this, "正在提交，请稍等！！");
		Runnable saveLogTask;
			saveLogTask = new Runnable() {
				@Override
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.putAll(myApplication.map);
					map.put("api_method", "add_daily_log");
					map.put("progress_id", planId);
					map.put("plan_id", projectId);
					map.put("content", taskContent);
					map.put("status", status);
					// Drops the "%" suffix: "60%" becomes 60.
					map.put("percent", Integer.parseInt(strProgress.substring(0,
							strProgress.length() - 1)));
					map.put("reason", reason);
					String imgPaths = "";
					// Captions are joined with "#describe;" after each entry, e.g.
					// "a#describe;b#describe;".
					String split = "#describe;";
					String strImgDescription = "";
					for (int i = 0; i < descriptions.size(); i++) {
						strImgDescription += (descriptions.get(i) + split);
					}
					// Image names are built the same way as in saveLogDraft: mapped server names
					// for new uploads, and the split-off name for draft images.
					for (int i = 0; i < fileInfos.size() - 1; i++) {
						FileInfo fileInfo = fileInfos.get(i);
						if (tempImgNameMap.containsKey(fileInfo.getPath())){
							imgPaths += (tempImgNameMap.get(fileInfo.getPath()) + ";");
						}else if (fileInfo.getPath().contains(TEMP_IMG_DIRECTORY)){//分割数据
						 	 String[] strPaths = fileInfo.getPath().split(TEMP_IMG_DIRECTORY);
						 	 Log.i(TAG, "上传时分割出的草稿图片文件名：" + strPaths[1]);
						 	imgPaths += (strPaths[1] + ";");
						 }
					}
					map.put("imgs", imgPaths);
					map.put("describe", strImgDescription);
					try {
						String strDataInfo = HttpPostRequest.sendHttpPost(
								"https://api.decoration.example/xcgg/worker_api.php", map);// 发送网络请求
						JSONObject dataInfo = new JSONObject(strDataInfo);
						int errcode = dataInfo.getInt("errcode");
						Message msg = new Message();
						// Only errcode 0 counts as success. Other codes are reported through
						// MyUploadException before the UI is told.
						if (errcode == 0) {
							msg.what = SAVE_SUCCESS;
							msg.obj = "提交成功";
						} else if (errcode == LOGON_FAILURE) {
							MyUploadException loginE = new MyUploadException(
									TaskAddActivity.this);
							String errMsg = "上传错误，出错位置："
									+ TaskAddActivity.class.toString()
									+ " saveTask()【接口错误码:" + errcode + ";接口返回值："
									+ dataInfo.get("msg") + ";登录状态异常】";
							loginE.setImgUploadErrorMsg(errMsg);
							loginE.uploadError();
							msg.what = LOGON_FAILURE;
							msg.obj = "登录失效，请重新登录";
						} else {
							MyUploadException loginE = new MyUploadException(
									TaskAddActivity.this);
							String errMsg = "上传错误，出错位置："
									+ TaskAddActivity.class.toString()
									+ " saveTask()【接口错误码:" + errcode + ";接口返回值："
									+ dataInfo.get("msg") + ";保存错误异常】";
							loginE.setImgUploadErrorMsg(errMsg);
							loginE.uploadError();
							msg.what = SAVE_FAIL;
							msg.obj = errcode;
						}
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, such as a network error or bad JSON, is reported and shown
						// as error code 103. The handler expects an Integer in msg.obj for
						// SAVE_FAIL.
						MyUploadException e1 = new MyUploadException(
								TaskAddActivity.this);
						String errmsg = e1.getErrorMessage(e);
						e1.setImgUploadErrorMsg(errmsg);
						e1.uploadError();
						Message msg = new Message();
						msg.what = SAVE_FAIL;
						msg.obj = 103;
						mHandler.sendMessage(msg);
					}
				}
			};
		
		
		pool.execute(saveLogTask);
	}
	/**
	 * 提交数据_照片上传-上传线程
	 */
	private void uploadImg(final String path) {
		// Posts the image as base64 together with its extension and the sign, session_id and
		// version from the application map. On success the message carries "serverName;localPath",
		// which mHandler splits to link the two.
		Runnable uploadImgTask = new Runnable() {
			@Override
			public void run() {
				List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
				pairs.add(new BasicNameValuePair("api_method", "upload_img"));
				pairs.add(new BasicNameValuePair("img", 
						FileUtil.bitmapToBase64(path)));// 图片base64编码返回
				pairs.add(new BasicNameValuePair("type", "log"));//日志文件存储目录-plan_log
				pairs.add(new BasicNameValuePair("ext", 
						FileUtil.getTypeFromPath(path)));// 文件后缀名称.png
				pairs.add(new BasicNameValuePair("sign", 
						myApplication.map.get("sign").toString()));
				pairs.add(new BasicNameValuePair("session_id",
						myApplication.map.get("session_id").toString()));
				pairs.add(new BasicNameValuePair("version",
						myApplication.map.get("version").toString()));
				try {
					String strDataInfo = HttpPostRequest.postHttp(
							"https://api.decoration.example/xcgg/worker_api.php", pairs);
					JSONObject dataInfo = new JSONObject(strDataInfo);
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {//成功返回临时文件名称
						Message msg = new Message();
						msg.what = UPLOAD_SUCCESS;
						// Example: result "t1.png" for path "/x/1.png" gives the message
						// "t1.png;/x/1.png".
						msg.obj = dataInfo.get("result") + ";" + path;
						Log.e(TAG,
						"上传成功图片路径：" + path + "；；临时目录中的文件名:"
									+ dataInfo.get("result"));
						mHandler.sendMessage(msg);
					} else if (errcode == LOGON_FAILURE) {//上传错误，不显示错误，提醒重新登录；
						MyUploadException loginE = new MyUploadException(
								TaskAddActivity.this);
						String errMsg = "新建日志图片上传错误，出错位置："
									+ TaskAddActivity.class.toString()
									+ " uploadImg()【接口错误码:"
									+ errcode + ";接口返回值："
									+ dataInfo.get("msg") + ";登录状态异常】";
						loginE.setImgUploadErrorMsg(errMsg);
						loginE.uploadError();
						// An expired login is not shown as an upload error; mHandler sends the
						// user to the login screen instead.
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					} else {//上传错误
						MyUploadException e = new MyUploadException(
								TaskAddActivity.this);
						String errMsg = "新建日志图片上传错误，出错位置："
								+ TaskAddActivity.class.toString()
								+ " uploadImg()【错误码:" + errcode + ";接口返回值："
								+ dataInfo.get("msg") + "】";
						e.setImgUploadErrorMsg(errMsg);
						e.uploadError();
						Message msg = new Message();
						msg.what = UPLOAD_FAIL;
						msg.obj = errcode + ";" + path;
						mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					// Only a JSONException is caught here. It is reported, and the image is marked
					// failed with code 103.
					MyUploadException e1 = new MyUploadException(
							TaskAddActivity.this);
					String errmsg = e1.getErrorMessage(e);
					e1.setImgUploadErrorMsg(errmsg);
					e1.uploadError();
					Message msg = new Message();
					msg.what = UPLOAD_FAIL;
					msg.obj = "103;" + path;
					mHandler.sendMessage(msg);
				}
			}
		};
		pool.execute(uploadImgTask);
	}
	/**
	 * 提交数据_照片上传-上传照片	
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Applies the result of the camera, the picker or the viewer to fileInfos. A handled case
		// breaks out to the adapter rebuild at the end, while a cancelled or empty result returns
		// early without rebuilding.
		switch (requestCode) {
		case TAKE_PIC:
			if (!"".equals(dirName)) {
				final String path = dirName;
				File file = new File(path);
				// The camera output file can exist even after a cancelled capture, so RESULT_OK is
				// checked as well.
				if (resultCode == RESULT_OK && file.exists()) {// 系统会先建好空文件，取消拍照时文件也在
					uploadImg(path);
					Log.e(TAG, "正在上传的照片路径：path=" + path);
					FileInfo fileInfo = new FileInfo();
					fileInfo.setPath(path);
					fileInfo.setStatus(0);
					fileInfo.setDescription("");
					// A new image enters with upload state 0, which shows the progress overlay
					// until mHandler marks it. dirName is cleared afterwards so a later result
					// cannot reuse the same path.
					fileInfos.add(fileInfos.size() - 1, fileInfo);
					dirName = "";
					break;
				}
			}
			return;
		case CHOSE_PIC:
			if (data != null) {
				if (resultCode == RESULT_OK) {
					localImgs = (ArrayList<FileInfo>) data
						.getSerializableExtra("selectImgs");
					for (FileInfo info : localImgs) {
						Log.i(TAG, "传递过来的选中图片：" + info.getId() + "；图片路径：" + info.getPath());
					}
				}	
				// Each image in localImgs is queued for upload and inserted before the
				// placeholder, with its caption cleared.
				for (FileInfo info : localImgs) {
					final String imgPath = info.getPath();
					uploadImg(imgPath);
					Log.e(TAG, "正在上传的选择图片：path=" + imgPath);
					info.setDescription("");
					info.setStatus(0);
					fileInfos.add(fileInfos.size() - 1, info);
				}
				break;
			}
			return;
		case DEL_PIC: 
			if (data != null) {
				ArrayList<String> delImgUrls = (ArrayList<String>) data
						.getSerializableExtra("delImgUrls");
				Log.e(TAG, "要删除的图片路径：" + delImgUrls.toString());
				// Removes each returned path from fileInfos. A draft image lowers draftImgSize and
				// a local image loses its map entry, which keeps the upload count check in
				// checkData balanced.
				for (String strPath : delImgUrls) {
					for (int i = 0; i < fileInfos.size() - 1; i++) {
						FileInfo info = fileInfos.get(i);
						if (info.getPath().equals(strPath)) {
							fileInfos.remove(i);
							Log.e(TAG, "当前图片数量：" + (fileInfos.size() - 1));
							if (strPath.contains(TEMP_IMG_DIRECTORY)) {
								draftImgSize--;
								Log.e(TAG, "原本的草稿图片数量：" + draftImgSize);
							} else {
								tempImgNameMap.remove(strPath);
							}
						}
					}
				}
				break;
			}
			return;
		default:
			break;
		} 
		// 照片数据加载
		if (adapter == null) {
			adapter = new MyAdapter();
			gridImg.setAdapter(adapter);
		}
		adapter.clearList();
		adapter.setList(fileInfos);
		gridImg.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 改变背景透明度
	 */
	private void changeBackgroundAlpha(float bgAlpha) {
		// Dims the whole window while a popup is open; PopAddLogOnDismiss sets it back to 1.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back uses the same test as the back arrow. Typed content, a finished upload or a draft
		// image offers to save a draft. Otherwise a draft loaded earlier is deleted and the screen
		// closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dtTaskContent.getText().toString().length() > 0
					|| tempImgNameMap.size() > 0 || draftImgSize > 0) {// 判断草稿，与返回按钮相同
				saveDraftPopupWindow = new SaveDraftPopupWindow(TaskAddActivity.this,
						popSaveDraftItemsOnClick, new PopAddLogOnDismiss());
				saveDraftPopupWindow.showAtLocation((View) findViewById(R.id.linearImg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				changeBackgroundAlpha(0.5f);
			} else {
				if(isLoadDraft && checkLogDraft(planId)){
					removeDraft(planId);
				}
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// 弹出框视图监听器
	private OnClickListener popSaveDraftItemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Save rewrites the draft from scratch and closes; don't-save deletes any draft file
			// and closes.
			saveDraftPopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btnPopup_save:
				Log.i(TAG, "保存日志草稿");
				cleanDraft(planId);
				saveLogDraft(planId);
				finish();
				break;
			case R.id.btnPopup_unsave:
				Log.i(TAG, "不保存保存日志草稿");
				if(checkLogDraft(planId)){
					removeDraft(planId);
				}
				finish();
				break;
			default:
				break;
			}

		}
	};

	private OnClickListener itemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Status menu. Switching from done to in progress restores the original progress, and
			// done forces "100%". Delayed shows the reason and route rows and leaves progress
			// unchanged.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btnProgressing:
				if (status == 3) {
					strProgress = initProgress;
					tvProgress.setText(strProgress);
				}
				status = 2;
				tvStatus.setText("进行中");
				linearReason.setVisibility(View.GONE);
				lineRoute.setVisibility(View.GONE);
				break;
			case R.id.btnProgressed:
				status = 3;
				tvStatus.setText("已完成");
				linearReason.setVisibility(View.GONE);
				lineRoute.setVisibility(View.GONE);
				strProgress = "100%";
				tvProgress.setText(strProgress);
				break;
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

	private OnClickListener progressItemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The pressed button's text becomes the progress value. "100%" forces status done, and
			// any other value moves a done log back to in progress; a delayed log keeps its
			// status.
			progressMenuPopupWindow.dismiss();
			Button btnProgress = (Button) v;
			String title = btnProgress.getText().toString();
			tvProgress.setText(title);
			strProgress = title;
			if ("100%".equals(title)) {
				status = 3;
				tvStatus.setText("已完成");
			} else {
				if (status == 3) {
					status = 2;
					tvStatus.setText("进行中");
				}
			}
		}
	};

	private OnClickListener picItemsOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The gallery picker is told how many images already exist so it can respect the
			// limit. The camera path is recorded in dirName before capture so onActivityResult can
			// find the file.
			picMenuPopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btnPhoto:
				Intent intent = new Intent(TaskAddActivity.this,
						LocalImgGroupActivity.class);
				// 传入当前已有图片数量
				intent.putExtra("imgCount", fileInfos.size() - 1);
				startActivityForResult(intent, CHOSE_PIC);
				break;
			case R.id.btnPictures:
			// 照相的Intent
				Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Date date = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// The file name is the current time as yyyyMMddHHmmss plus ".png", so two captures
				// within the same second share a name.
				String fileName = formatter.format(date) + ".png";
				String pathDir = ImageUtil.getSavePath(TaskAddActivity.this, "");
				dirName = pathDir + "/" + fileName;
				it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dirName)));
				it.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(it, TAKE_PIC);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Cached views of one grid cell, stored as the cell's tag so a reused cell skips the lookups.
	 */
	class ViewHolder {
		ImageView imgTask;
		RelativeLayout relativeRepeat;
		RelativeLayout relativeProgress;
		EditText etDescription;
	}

	/**
	 * Grid adapter over its own shallow copy of fileInfos. The last position is the add button,
	 * and every other position shows an image whose overlay follows its upload state.
	 */
	private class MyAdapter extends BaseAdapter {
		private ArrayList<FileInfo> fileInfos;
		private LayoutInflater inflater;

		public void setList(ArrayList<FileInfo> fileInfos) {
			// Cloning means the adapter's list changes size only through setList or clearList; a
			// null argument leaves the old list in place.
			if (fileInfos != null)
				this.fileInfos = (ArrayList<FileInfo>) fileInfos.clone();
			notifyDataSetChanged();
		}

		public void clearList() {
			if (fileInfos != null)
				fileInfos.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return fileInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return fileInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		private void saveImgDes() {
			// Copies each visible caption into the matching FileInfo before the grid is rebuilt,
			// so typed captions survive the next setAdapter. The FileInfo objects are shared with
			// the activity's list.
			for (int i = 0; i < gridImg.getChildCount() - 1; i++) {
				LinearLayout linearLayout = (LinearLayout) gridImg
						.getChildAt(i);
				EditText editText = (EditText) linearLayout
						.findViewById(R.id.etDescription);
				if(editText != null && editText.getText().toString() != null){
					fileInfos.get(i).setDescription(editText.getText().toString());
				}
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new cell gets the 100-character caption limit once, when it is inflated; a reused
			// cell keeps its watcher.
			inflater = LayoutInflater.from(TaskAddActivity.this);
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.worker_task_add_item, null);
				holder.imgTask = (ImageView) convertView.findViewById(R.id.imgTask);
				holder.etDescription = (EditText) convertView.findViewById(R.id.etDescription);
				holder.relativeRepeat = (RelativeLayout) convertView.findViewById(R.id.relativeRepeat);
				holder.relativeProgress = (RelativeLayout) convertView.findViewById(R.id.relativeProgress);
				// 增加监听器，图片描述最多100字（每个输入框只加一次）
				holder.etDescription.addTextChangedListener(new EtMaxLengthWatcher(TaskAddActivity.this,
						100, holder.etDescription));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 最后一个加号图片
			if (position == fileInfos.size() - 1) {
				//	最后一个显示加号
				holder.imgTask.setImageResource(R.drawable.btn_add_img);
				//	描述、重发、进度都不显示
				holder.etDescription.setVisibility(View.GONE);
				holder.relativeRepeat.setVisibility(View.GONE);
				holder.relativeProgress.setVisibility(View.GONE);
				// The add button hides the caption, resend and progress views. Its click is
				// allowed only while fewer than six images exist.
				Log.i(TAG, "position=" + position + "这是最后的加号图片");
				//点击事件打开弹窗
				holder.imgTask.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						//最多选择6张图，最大下标为5
						if (fileInfos.size()-1 < 6) {
							// Captures the typed text and captions first, because the picker
							// result rebuilds the grid.
							taskContent = dtTaskContent.getText().toString();
							reason = dtReason.getText().toString();
							saveImgDes();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
							picMenuPopupWindow = new PicMenuPopupWindow(TaskAddActivity.this,
									picItemsOnClick, new PopAddLogOnDismiss());
							picMenuPopupWindow.showAtLocation((View) findViewById(R.id.linearImg),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							changeBackgroundAlpha(0.5f);
						} else {
							Toast.makeText(TaskAddActivity.this, "最多上传6张图片",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {//	已有图片，			
				FileInfo fileInfo = fileInfos.get(position);
				final String imgUrl = fileInfo.getPath();
				// An image at the temp prefix is already on the server: a grey cell is shown while
				// AsyncImageLoaderThumbnails loads it, and the callback swaps in the picture. A
				// drawable returned right away is used directly.
				if (imgUrl.contains(TEMP_IMG_DIRECTORY)) {//	判断是网络图片还是SD卡图片
					holder.imgTask.setImageResource(android.R.color.darker_gray);
					holder.relativeRepeat.setVisibility(View.GONE);
					holder.relativeProgress.setVisibility(View.VISIBLE);
					holder.imgTask.setOnClickListener(null);					
					final ViewHolder holder1 = holder;
					Drawable drawable = mAsyncImageLoader.loadDrawable(imgUrl,ImageUtil.getSavePath(TaskAddActivity.this, "newAddLogImg"),
							position, new AsyncImageLoaderThumbnails.ImageCallback() {
								@Override
								public void imageLoaded(Object imageDrawable,String imageUrl, int position) {
									Log.i(TAG, "加载出来的图片路径="
											+ imageUrl);
									if (imageDrawable != null) {
										holder1.imgTask.setScaleType(ScaleType.CENTER_CROP);
										holder1.imgTask.setImageDrawable((Drawable) imageDrawable);
									} else {
										holder1.imgTask.setImageResource(android.R.color.darker_gray);
									}
								}							
						});
					if (drawable != null) {
						holder.imgTask.setImageDrawable(drawable);
						holder.imgTask.setScaleType(ScaleType.CENTER_CROP);
					} else {
						holder.imgTask.setImageResource(android.R.color.darker_gray);
					} 		
				} else {
					// A local file is shown as a thumbnail from ImageLoader, and a grey cell is
					// shown when decoding fails.
					Bitmap bitmap = ImageLoader.getImageThumbnail(imgUrl,5,TaskAddActivity.this.getApplicationContext());
					if (bitmap != null) {
						holder.imgTask.setImageBitmap(bitmap);
						holder.imgTask.setScaleType(ScaleType.CENTER_CROP);
					}else{
						holder.imgTask.setImageResource(android.R.color.darker_gray);
					}
				}
				holder.etDescription.setVisibility(View.VISIBLE);
				final int index = position;
				// Upload state 0 shows the progress overlay and no click. State 1 shows the
				// caption and opens the viewer. State 2 shows the resend overlay.
				if (fileInfo.getStatus() == 0) {
					holder.relativeRepeat.setVisibility(View.GONE);
					holder.relativeProgress.setVisibility(View.VISIBLE);
					holder.imgTask.setOnClickListener(null);
				} else if (fileInfo.getStatus() == 1) {
					String imgDesc = fileInfo.getDescription();
					if(imgDesc != null){
						holder.etDescription.setText(imgDesc);
					}
					holder.relativeRepeat.setVisibility(View.GONE);
					holder.relativeProgress.setVisibility(View.GONE);
					// Opens the viewer with every image except the placeholder and the tapped
					// index. Deleted paths come back as DEL_PIC.
					holder.imgTask.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							taskContent = dtTaskContent.getText().toString();
							reason = dtReason.getText().toString();
							saveImgDes();
							Intent intent = new Intent(TaskAddActivity.this,
									ViewPagerActivity.class);
							// 点击图片传递图片数量，当前序号，图片路径
							intent.putExtra("imgCount", fileInfos.size() - 1);
							intent.putExtra("curIndex", index);
							intent.putExtra("imgUrl", imgUrl);
							Log.i(TAG, "点击查看的图片路径："
											+ imgUrl);
							// 传递打开照片的类型
							intent.putExtra("type", 0);
							ArrayList<FileInfo> arrayList = new ArrayList<FileInfo>();
							for (int i = 0; i < fileInfos.size() - 1; i++) {
								arrayList.add(fileInfos.get(i));
							}
							intent.putExtra("fileinfos", arrayList);
							startActivityForResult(intent, DEL_PIC);
						}
					});
				} else if (fileInfo.getStatus() == 2) {
					// The resend dialog either queues the same path again and shows progress, or
					// deletes the image.
					holder.relativeRepeat.setVisibility(View.VISIBLE);
					holder.relativeProgress.setVisibility(View.GONE);
					final String path = fileInfo.getPath();
					final ViewHolder holder1 = holder;
					holder.relativeRepeat.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final CustomPromptDialog dialog = new CustomPromptDialog(
									TaskAddActivity.this, "是否重新上传？", "重发",
									"删除");
							dialog.setCancelable(false);
							dialog.show();
							dialog.setClicklistener(new CustomPromptDialog.ClickListenerInterface() {
								@Override
								public void doConfirm() {
									dialog.dismiss();
									uploadImg(path);
									holder1.relativeRepeat.setVisibility(View.GONE);
									holder1.relativeProgress.setVisibility(View.VISIBLE);
								}
								@Override
								public void doCancel() {
									dialog.dismiss();
									// Deleting removes the entry from the adapter's copy and from
									// the activity's list at the same index, and drops its map
									// entry; otherwise checkData would keep waiting for it.
									fileInfos.remove(index);
									TaskAddActivity.this.fileInfos.remove(index);// 界面的列表也删掉，否则提交时仍在等它上传
									tempImgNameMap.remove(path);
									adapter.notifyDataSetChanged();
								}
							});
						}
					});
				}
			}
			return convertView;
		}

	}

	/**
	 * Handles the back arrow, submit, and the status and progress rows. The status and progress
	 * rows hide the keyboard first, then open their menu and dim the window.
	 */
	private class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				if (dtTaskContent.getText().toString().length() > 0
						|| tempImgNameMap.size() > 0
						|| draftImgSize > 0) {// 判断草稿
					saveDraftPopupWindow = new SaveDraftPopupWindow(
							TaskAddActivity.this, popSaveDraftItemsOnClick, new PopAddLogOnDismiss());
					saveDraftPopupWindow.showAtLocation(
							(View) findViewById(R.id.linearImg), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					changeBackgroundAlpha(0.5f);
				} else {
					if(isLoadDraft && checkLogDraft(planId)){
						removeDraft(planId);
					}
					finish();
				}
				break;
			case R.id.btnSbumit:
				// saveTask runs only after checkData has filled taskContent, reason and
				// descriptions.
				if (checkData()) {
					saveTask();
				}
				break;
			case R.id.relativeStatus:
				InputMethodManager imm = (InputMethodManager) TaskAddActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
				menuWindow = new StatusMenuPopupWindow(TaskAddActivity.this,
						itemsOnClick, status, new PopAddLogOnDismiss());
				menuWindow.showAtLocation((View) findViewById(R.id.linearImg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				changeBackgroundAlpha(0.5f);
				break;
			case R.id.relativeProgress:
				imm = (InputMethodManager) TaskAddActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(dtTaskContent.getWindowToken(), 0);
				progressMenuPopupWindow = new ProgressMenuPopupWindow(
						TaskAddActivity.this, progressItemsOnClick, strProgress, new PopAddLogOnDismiss());
				progressMenuPopupWindow.showAtLocation((View) findViewById(R.id.linearImg),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				changeBackgroundAlpha(0.5f);
				break;
			default:
				break;
			}

		}
	}
	/**
	 * 解决背景颜色发黑问题
	 */
	private class PopAddLogOnDismiss implements PopupWindow.OnDismissListener{

		@Override
		public void onDismiss() {
			// Undoes the 0.5 dimming applied when any of the popups opened.
			changeBackgroundAlpha(1f);
		}
		
	}

	/**
	 * Runs on the main thread and applies the results of the background tasks to the list, the
	 * grid and the activity state.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// 伪回调机制实现上传成功后显示照片
				case UPLOAD_SUCCESS:
					// arr[0] is the server file name and arr[1] the local path. The matching entry
					// becomes state 1, and its caption is taken from its grid cell, or kept as
					// stored when the cell does not exist yet.
					String[] arr = ((String) msg.obj).split(";");
					tempImgNameMap.put(arr[1], arr[0]);
					Log.i(TAG, tempImgNameMap.toString());
					for (int i = 0; i < fileInfos.size() - 1; i++) {
						FileInfo info = fileInfos.get(i);
						LinearLayout linearLayout = (LinearLayout) gridImg
								.getChildAt(i);
						// 上一张刚重设适配器、还没有子项时，沿用已存的描述
						String strDes = linearLayout == null ? info.getDescription() : ((EditText) linearLayout
								.findViewById(R.id.etDescription)).getText().toString();
						if (info.getPath().equals(arr[1])) {
							info.setStatus(1);
							if(strDes != null){
								info.setDescription(strDes);
							}else{
								info.setDescription("");
							}
						}
					}
					if (adapter == null) {
						adapter = new MyAdapter();
					}
					adapter.clearList();
					adapter.setList(fileInfos);
					gridImg.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					break;
				case UPLOAD_FAIL:
					// Marks the matching path as failed (state 2) and shows the message that
					// myApplication.errMsg holds for the returned code, e.g. 103 after a JSON
					// error.
					String[] arrErr = ((String) msg.obj).split(";");
					for (int i = 0; i < fileInfos.size(); i++) {
						FileInfo info = fileInfos.get(i);
						if (info.getPath().equals(arrErr[1])) {
							info.setStatus(2);
						}
					}
					if (adapter == null) {
						adapter = new MyAdapter();
						gridImg.setAdapter(adapter);
					}
					adapter.clearList();
					adapter.setList(fileInfos);
					adapter.notifyDataSetChanged();
					Toast.makeText(
							TaskAddActivity.this,
							myApplication.errMsg.get(Integer
									.parseInt(arrErr[0])), Toast.LENGTH_LONG).show();
					break;
				case SAVE_SUCCESS:
					DialogUtil.cancelProgressDialog();
					Toast.makeText(TaskAddActivity.this, (String) msg.obj,
							Toast.LENGTH_LONG).show();
					// Returns the final status and the progress without "%" (e.g. "60"), plus the
					// group and child positions, with result code 99, then deletes the draft for
					// this plan.
					Intent intent = new Intent();
					intent.putExtra("Status", status);
					intent.putExtra("Progress", strProgress.substring(0,strProgress.length() - 1));
					intent.putExtra("GroupPosition", groupPosition);
					intent.putExtra("ChildPosition", childPosition);
					setResult(99, intent);// 返回给调用方
					if(checkLogDraft(planId)){
						removeDraft(planId);
					}
					finish();
					break;
				case SAVE_FAIL:
					// Closes the progress dialog and shows the numeric errcode; the form stays
					// open so the user can retry.
					DialogUtil.cancelProgressDialog();
					Toast.makeText(TaskAddActivity.this,
							"错误码：" + ((Integer) msg.obj).intValue(),
							Toast.LENGTH_LONG).show();
					break;
				case LOGON_FAILURE:
					Toast.makeText(TaskAddActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_LONG).show();
					// Opens the login screen and closes this one; anything not yet saved as a
					// draft is lost.
					startActivity(new Intent(TaskAddActivity.this,
							LoginActivity.class));
					finish();
					break;
			}
			return false;
		}
	});
}
