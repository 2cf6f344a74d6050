/*
 * Shows the worker's own log entries, fetched page by page from a server, with pull-down to
 * reload, pull-up to load more, a search screen and an edit screen. getData runs a request on a
 * single-thread pool, parses each entry into ProjectDetailedInfo/LogInfo/FileInfo, appends it to
 * the shared detailedInfos list, then posts SUCCESS, FAIL or LOGON_FAILURE to mHandler. The
 * handler runs on the main thread, rebinds the list adapter with a copy of detailedInfos, and
 * hides the refreshing header through changeHead(1). The pool thread and the handler share
 * pageIndex, total, keyword, flat and detailedInfos. Each row holds an image grid; tapping an
 * image opens a pager, and results from the search, pager and edit screens all arrive in
 * onActivityResult, dispatched on resultCode.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.FileInfo;
import com.priteza.bean.LogInfo;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.crash.MyUploadException;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.MyGridView;
import com.priteza.util.PullToRefreshListView_Both;
import com.priteza.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyLogInfoActivity extends Activity {

	public final static int SUCCESS = 3;
	public final static int FAIL = 4;
	/**
	 * Row position of the last tapped image grid, set in the image click handler so a 491 result
	 * can find that row's grid by its tag.
	 */
	private int mPosition;// 点击第几项
	/**
	 * Serves both as the server errcode meaning the login is no longer valid and as the handler
	 * message code for that case.
	 */
	public final static int LOGON_FAILURE = 10002;
	private static final String TAG = "worker---MyLogInfoActivity";
	private MyApplication myApplication;
	private ImageView imgBack, btnSearch, imgNothing;
	private TextView tvTitle, tvUpdated;
	private PullToRefreshListView_Both logInfoList;
	private MyLogInfoAdapter adapter;
	/**
	 * Accumulates entries across pages; written on the pool thread and read by the handler, while
	 * the adapter binds its own shallow copy.
	 */
	private ArrayList<ProjectDetailedInfo> detailedInfos = new ArrayList<ProjectDetailedInfo>();
	private RelativeLayout relativeaContent;
	private int pageIndex = 1;// 当前页数(默认1)
	private String keyword = "";// 当前列表的搜索关键词，翻页时沿用
	private int pageSize = 10;// 预设每页显示的数量
	/**
	 * Server-reported entry count; stays 0 until a successful response and is used for page
	 * counting and to skip fetches once everything is loaded.
	 */
	private int total = 0;// 总数
	/**
	 * Set by pull-up so the handler scrolls after the load; cleared again once it has scrolled.
	 */
	private boolean flat = false;// 上拉滚动到底部，判断是否需要刷新数据
	/**
	 * A single thread runs getData jobs one at a time in submission order, so page requests and
	 * the list appends they make never overlap.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	public AsyncImageLoaderThumbnails mAsyncImageLoader;// 加载进度图片
	/**
	 * Created during activity construction, so it runs on the main thread's looper; every list and
	 * view update from the network job goes through it.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@SuppressWarnings("deprecation")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				Log.e(TAG, "-------SUCESS------------");
				logInfoList.onRefreshComplete();
				if (adapter == null) {
					adapter = new MyLogInfoAdapter();
				}
				// Clears the adapter's old copy, then gives it a fresh clone of the full
				// accumulated list before reattaching it.
				adapter.clearList();
				adapter.setList(detailedInfos);
				logInfoList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// 是否有数据
				if (detailedInfos == null || detailedInfos.size() == 0) {
					imgNothing.setImageResource(R.drawable.icon_message_nothing);
					imgNothing.setVisibility(View.VISIBLE);
				} else {
					imgNothing.setVisibility(View.GONE);
				}
				// After a pull-up: with pageSize 10, total 25 and pageIndex 2, 2-1 >= 1 and 2*10
				// != 25, so selection goes to position (2-1)*10 = 10; with total 20 the product
				// equals total and selection goes to the last row instead.
				if (flat) {// 滑动到底部（上拉）
					if (pageIndex - 1 >= 1
							&& pageIndex * pageSize != total) {
						logInfoList.setSelection((pageIndex - 1) * pageSize);
						Log.i(TAG, "不是最后一页，跳到上一页最后一项");
						flat = false;
					} else if (detailedInfos.size() > 0) {
						logInfoList.setSelection(logInfoList.getCount() - 1);
						flat = false;
					}
				}
				changeHead(1);
				break;
			// Only opens the login screen; this activity is not finished and stays on the back
			// stack.
			case LOGON_FAILURE:// 登陆失效
				Toast.makeText(MyLogInfoActivity.this, "登陆失效，请重新登陆", Toast.LENGTH_LONG).show();
				Intent	intent = new Intent(MyLogInfoActivity.this, LoginActivity.class);
				startActivity(intent);
				break;
			case FAIL:
				logInfoList.onRefreshComplete();
				if (adapter == null) {
					adapter = new MyLogInfoAdapter();
				}
				adapter.clearList();
				adapter.setList(detailedInfos);
				logInfoList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// 是否有数据
				if (detailedInfos == null || detailedInfos.size() == 0) {
					imgNothing.setImageResource(R.drawable.icon_message_nothing);
					imgNothing.setVisibility(View.VISIBLE);
				} else {
					imgNothing.setVisibility(View.GONE);
				}
				// On failure a pull-up only jumps to the last row, without the page-based
				// position.
				if (flat && detailedInfos.size() > 0) {
					logInfoList.setSelection(logInfoList.getCount() - 1);
					flat = false;
				}
				changeHead(1);
				// msg.obj is either the server errcode or 103 for an exception, and is used as the
				// key into the application's message map.
				Toast.makeText(MyLogInfoActivity.this, myApplication.errMsg.get(msg.obj),Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_my_loginfo);
		myApplication = (MyApplication) getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(
				MyLogInfoActivity.this);
		// The image loader is created first because initView already starts a load whose rows use
		// it.
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		imgBack = (ImageView) findViewById(R.id.imgBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnSearch = (ImageView) findViewById(R.id.btnSearch);
		tvTitle.setText("我的日志");
		logInfoList = (PullToRefreshListView_Both) findViewById(R.id.logInfoList);
		imgNothing = (ImageView) findViewById(R.id.imgNothing);
		relativeaContent = (RelativeLayout) findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);
		logInfoList.setOnRefreshListener(new HeadListViewRefresh(),
				new FootListViewRefresh());

		// Shows the refreshing header before the first load; the handler hides it when a result
		// arrives.
		changeHead(0);// 首次显示正在刷新
		// Rebinds existing entries if any are held; otherwise requests page 1 with no keyword.
		if (detailedInfos != null && detailedInfos.size() > 0) {
			getNativeData();
		} else {
			// 从服务器获取数据
			getData("");
		}
		imgBack.setOnClickListener(new MyOnClickListener());
		btnSearch.setOnClickListener(new MyOnClickListener());
		tvTitle.setOnClickListener(new MyOnClickListener());
	}

	/**
	 * 修改刷新状态
	 * 
	 * @param type
	 */
	private void changeHead(int type) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd HH:mm");
		String dateStr = sdf.format(new Date());

		// Type 0 shows the refreshing header and any other value hides it; both update the
		// last-refresh time text.
		if (type == 0) {
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + dateStr);
		} else {
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + dateStr);
		}
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvTitle:
				// Tapping the title scrolls the list back to the top.
				logInfoList.setSelection(0);
				break;
			case R.id.imgBack:
				finish();
				break;
			case R.id.btnSearch:
				Intent intent = new Intent(MyLogInfoActivity.this,
						SearchActivity.class);
				// onActivityResult checks resultCode 99, not this request code, to detect a
				// returned search keyword.
				startActivityForResult(intent, 99);
				break;
			}
		}
	}

	/**
	 * 从服务器获取我的日志列表信息数据
	 * 
	 * @param keywords
	 *            搜索关键词
	 */
	private void getData(final String keywords) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Page 1 clears what is held, so a reload or a new search replaces the list
				// instead of appending to it.
				if (pageIndex == 1) {
					detailedInfos.clear();
				}
				// Skips the request when total is known and already reached: total 25 with 25
				// entries held just posts SUCCESS to rebind.
				if (!(total != 0 && total <= detailedInfos.size())) {// 获取返回数据据
					Map<String, Object> map = new HashMap<String, Object>();
					// Starts from the shared request parameters held by the application, then adds
					// method, keyword and paging.
					map.putAll(myApplication.map);
					map.put("api_method", "get_log_list");
					map.put("keywords", keywords);// 搜索关键词
					map.put("pageIndex", pageIndex);
					map.put("pageSize", pageSize);
					String strDataInfo;
					int errcode;
					try {
						strDataInfo = HttpPostRequest
								.sendHttpPost(
										"https://api.worker-service.example/xcgg/worker_api.php",
										map);
						JSONObject dataInfo = new JSONObject(strDataInfo);
						errcode = dataInfo.getInt("errcode");
						// errcode 0 parses the page; LOGON_FAILURE reports and asks for login; any
						// other code reports and posts FAIL carrying the code.
						if (errcode == 0) {
							String result = dataInfo.getString("result");
							JSONObject object = new JSONObject(result);
							Log.i(TAG, object.toString());
							total = object.getInt("total");// 总数
							String strDate = object.getString("data");// 获取接口data值（数组）
							// The data value is parsed as an array only if it contains "{";
							// otherwise the page counts as empty and SUCCESS is still posted.
							if (strDate.indexOf("{") >= 0) {
								JSONArray jsonArray = new JSONArray(strDate);
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									Log.i(TAG, jsonObject.toString());
									ProjectDetailedInfo detailedInfo = new ProjectDetailedInfo();
									detailedInfo.setId(jsonObject
											.getInt("progress_id"));// 日志的PrgressID
									detailedInfo.setProjectId(jsonObject
											.getInt("plan_id"));// 加盟商项目ID
									detailedInfo.setProgress(jsonObject
											.getInt("percent"));// 进度值
									detailedInfo.setTaskTime(jsonObject
											.getString("add_time"));// 任务时间(创建时间)
									detailedInfo.setDescription(TextUtil
											.toDBC(jsonObject
													.getString("content")));// 任务描述
									detailedInfo.setProgressName(jsonObject
											.getString("progress_name"));
									// Title is community name and address joined with no
									// separator.
									detailedInfo.setTitle(jsonObject
											.getString("community_name")
											+ jsonObject
													.getString("consumer_address"));// 标题：小区和地址
									detailedInfo.setDelayReason(jsonObject
											.getString("delay_reason"));// 获取延期理由
									// LogInfo carries the status (1 to 4 drive row colours) and
									// percent shown in each row.
									LogInfo logInfo = new LogInfo();
									logInfo.setLogId(jsonObject.getInt("log_id"));
									logInfo.setPlanId(jsonObject
											.getInt("plan_id"));
									logInfo.setStatus(jsonObject
											.getInt("status"));
									logInfo.setProgress(jsonObject
											.getInt("percent"));
									ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();// 日志Log对应的图片
									// The files key is optional; without it the entry gets an
									// empty list and its row shows no images.
									if (jsonObject.has("files")) {
										String strFile = jsonObject
												.getString("files");
										JSONArray arrFile = new JSONArray(
												strFile);
										for (int k = 0; k < arrFile.length(); k++) {
											JSONObject fileObj = arrFile
													.getJSONObject(k);
											FileInfo fileInfo = new FileInfo();
											fileInfo.setId(fileObj.getInt("id"));
											fileInfo.setPath(fileObj
													.getString("file_name"));// 得到文件的路径
											fileInfo.setDescription(fileObj
													.getString("desc"));// 得到文件的描述
											fileInfo.setZanId(fileObj
													.getString("num"));// 获取点赞id
											fileInfos.add(fileInfo);
										}
									}
									logInfo.setImgFileList(fileInfos);
									detailedInfo.setLogInfo(logInfo);
									// Entries are appended one at a time, so those parsed before
									// an exception stay in the list.
									detailedInfos.add(detailedInfo);
								}
								mHandler.sendEmptyMessage(SUCCESS);
							} else {
								mHandler.sendEmptyMessage(SUCCESS);
							}

						} else if (errcode == LOGON_FAILURE) {
							// 错误上报
							MyUploadException loginE = new MyUploadException(
									MyLogInfoActivity.this);
							String errMsg = "获得我的日志数据错误，出错位置："
									+ TaskAddActivity.class.toString() + " "
									+ "saveTask()" + "【接口错误码:" + errcode
									+ ";接口返回值：" + dataInfo.get("msg")
									+ ";登录状态异常】";
							loginE.setImgUploadErrorMsg(errMsg);
							loginE.uploadError();

							mHandler.sendEmptyMessage(LOGON_FAILURE);
						} else {
							// 错误上报
							MyUploadException loginE = new MyUploadException(
									MyLogInfoActivity.this);
							String errMsg = "获得我的日志数据错误，出错位置："
									+ TaskAddActivity.class.toString() + " "
									+ "saveTask()" + "【接口错误码:" + errcode
									+ ";接口返回值：" + dataInfo.get("msg") + "】";
							loginE.setImgUploadErrorMsg(errMsg);
							loginE.uploadError();
							Message message = new Message();
							message.obj = errcode;
							message.what = FAIL;
							mHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyUploadException loginE = new MyUploadException(
								MyLogInfoActivity.this);
						String errmsg = loginE.getErrorMessage(e);
						loginE.setImgUploadErrorMsg(errmsg);
						loginE.uploadError();
						Message message = new Message();
						message.obj = 103;
						message.what = FAIL;
						mHandler.sendMessage(message);
					}
				} else {
					// Nothing left to fetch; the handler still rebinds and hides the header.
					mHandler.sendEmptyMessage(SUCCESS);
				}
			}
		};
		pool.execute(runnable);
	}

	/**
	 * 用已有的本地数据刷新列表
	 */
	private void getNativeData() {
		// Posts SUCCESS from a short-lived thread so the held list is rebound through the same
		// handler path as a server load.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(SUCCESS);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Dispatches on resultCode: 99 is a search keyword, 491 returns from the image pager, 1001
		// returns from the edit screen; a null intent is ignored.
		if (data != null) {
			if (resultCode == 99) {
				String keyword = data.getStringExtra("keyword");
				// An empty keyword leaves the current list and paging as they are.
				if (!"".equals(keyword)) {
					this.keyword = keyword;
					// Keyword is stored so later pull-ups keep searching with it.
					pageIndex = 1;// 搜索结果从第一页开始
					changeHead(0);
					getData(keyword);
				}
			} else if (resultCode == 491) {
				ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) data
						.getSerializableExtra("fileinfos");
				// Looks up the grid by the tag getView set on it; if that row isn't currently
				// attached to the list, the lookup gives null and nothing changes.
				MyGridView myGridImg = (MyGridView) logInfoList
						.findViewWithTag(mPosition + "_tag");
				if (myGridImg != null) {
					MyImgAdapter adaptor = (MyImgAdapter) myGridImg
							.getAdapter();
					adaptor.clearList();
					adaptor.setList(fileInfos, mPosition);
					myGridImg.setAdapter(adaptor);
					adaptor.notifyDataSetChanged();
				}
			} else if (resultCode == 1001) {
				Log.i(TAG, "成功回传更新数据");
				changeHead(0);
				keyword = "";
				// After an edit, reloads page 1 without any keyword.
				pageIndex = 1;
				getData("");// 获取刷新数据的显示
			}
		}
	}

	/**
	 * 自适应文字标题信息ListView的适应器
	 * 
	 */
	private class MyLogInfoAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		/**
		 * Adapter's own list, separate from the activity field of the same name.
		 */
		private ArrayList<ProjectDetailedInfo> detailedInfos;

		public void setList(ArrayList<ProjectDetailedInfo> detailedInfos) {
			if (detailedInfos != null) {
				// Binds a shallow clone so later clearing and appending of the activity's list on
				// the pool thread does not change the list the adapter is drawing; a null argument
				// is ignored.
				this.detailedInfos = (ArrayList<ProjectDetailedInfo>) detailedInfos
						.clone();
				notifyDataSetChanged();
			}
		}

		/**
		 * Clears only the adapter's own copy.
		 */
		public void clearList() {
			if (detailedInfos != null) {
				detailedInfos.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (detailedInfos == null) ? 0 : detailedInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return detailedInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			inflater = LayoutInflater.from(MyLogInfoActivity.this);
			// Reuses a recycled row and its ViewHolder when given one, inflating and looking up
			// views only for new rows.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.worker_my_loginfo_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvCreateTime = (TextView) convertView
						.findViewById(R.id.tvCreateTime);
				holder.tvProgressName = (TextView) convertView
						.findViewById(R.id.tvProgressName);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.gridImg = (MyGridView) convertView
						.findViewById(R.id.gridImg);
				holder.tvStatus = (TextView) convertView
						.findViewById(R.id.tvStatus);
				holder.tvProgressValue = (TextView) convertView
						.findViewById(R.id.tvProgressValue);
				holder.btnEdit = (Button) convertView.findViewById(R.id.btnEdit);
				holder.linearDivider = (LinearLayout) convertView.findViewById(R.id.linearDivider);
				// Each row keeps one image adapter for its lifetime and rebinds it with new images
				// when the row is reused.
				holder.imgAdapter = new MyImgAdapter();

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ProjectDetailedInfo detailedInfo = detailedInfos.get(position);// 获取当前需要显示的数据
			LogInfo logInfo = detailedInfo.getLogInfo();

			// This tag is what onActivityResult uses to find the grid for result 491.
			holder.gridImg.setTag(position + "_tag");
			holder.tvTitle.setText(detailedInfo.getTitle());// 标题
			holder.tvCreateTime.setText(detailedInfo.getTaskTime());// 创建时间
			holder.tvContent.setText(detailedInfo.getDescription());// 内容
			holder.tvProgressName.setText(detailedInfo.getProgressName());
			String strStatus = "";
			String strProgressValue = "";
			// Status 1 to 4 pick a label and colour for both status and percent; any other value
			// leaves both empty.
			switch (logInfo.getStatus()) {
			case 1:// 未开始
				strStatus = "<font color=#666666>未开始</font>";
				strProgressValue = "<font color=#666666>" + logInfo.getProgress()
						+ "%</font>";
				break;
			case 2:// 进行中
				strStatus = "<font color=#e95412>进行中</font>";
				strProgressValue = "<font color=#e95412>" + logInfo.getProgress()
						+ "%</font>";
				break;
			case 3:// 已完成
				strStatus = "<font color=#009a44>已完成</font>";
				strProgressValue = "<font color=#009a44>" + logInfo.getProgress()
						+ "%</font>";
				break;
			case 4:// 延期
				strStatus = "<font color=#e40000>延期</font>";
				strProgressValue = "<font color=#e40000>" + logInfo.getProgress()
						+ "%</font>";
				break;
			}
			holder.tvStatus.setText(Html.fromHtml(strStatus));// 任务状态
			holder.tvProgressValue.setText(Html.fromHtml(strProgressValue));// 任务进度
			// 添加图片并显示
			final ArrayList<FileInfo> imgUrls = logInfo.getImgFileList();
			if (imgUrls != null && imgUrls.size() > 0) {
				holder.imgAdapter.setList(imgUrls, position);
				holder.gridImg.setAdapter(holder.imgAdapter);
			} else {
				holder.gridImg.setAdapter(null);// 复用的卡片不留上一条日志的图片
			}
			// 延期的数据（status==4）记录延期理由
			if (logInfo.getStatus() == 4) {
				Log.i(TAG, "接收到" + detailedInfo.getProgressName() + "任务的延期理由："
						+ detailedInfo.getDelayReason());
			}
			// 编辑操作
			holder.btnEdit.setText("编辑");
			holder.btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							MyLogInfoActivity.this,
							EditLogActivity.class);
					// Passes the image list and the whole entry; the edit screen is started with
					// 1001, and a returned resultCode 1001 reloads page 1.
					intent.putExtra("fileInfos", imgUrls);
					Bundle bundle = new Bundle();
					bundle.putSerializable("LogDetailInfo", detailedInfo);
					intent.putExtras(bundle);
					startActivityForResult(intent, 1001);
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		MyGridView gridImg;
		private TextView tvTitle, tvCreateTime, tvContent, tvStatus,
				tvProgressName, tvProgressValue;
		private Button btnEdit;
		private LinearLayout linearDivider;
		MyImgAdapter imgAdapter;
	}

	// 上拉刷新
	class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {
		@Override
		public void onRefresh() {
			// With total still 0 nothing is known about the page count, so pageIndex stays as it
			// is.
			if (total != 0) {
				int num = 0;
				// Page count is total divided by pageSize rounded up: total 25, pageSize 10 gives
				// 3; pageIndex only advances while below that, so at the last page the same page
				// is requested and getData skips the fetch once all 25 are held.
				if (total % pageSize == 0) {
					num = total / pageSize;
				} else {
					num = total / pageSize + 1;
				}
				if (pageIndex < num) {
					pageIndex++;
				}
			}
			Log.e("total", total + "");
			Log.e("pageIndex", pageIndex + "");
			flat = true;
			getData(keyword);
		}
	}

	// 下拉刷新
	class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {
		@Override
		public void onRefresh() {
			pageIndex = 1;
			keyword = "";
			getData("");
		}
	}

	// 图片Adapter
	private class MyImgAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<FileInfo> imgUrlList;
		/**
		 * Row position in the outer list, passed in on each setList.
		 */
		private int currPosition;// 点击的第几项任务

		/**
		 * A null list is ignored and the previous images stay bound.
		 */
		public void setList(ArrayList<FileInfo> imgUrlList, int currPosition) {
			if (imgUrlList != null) {
				this.imgUrlList = (ArrayList<FileInfo>) imgUrlList.clone();
				this.currPosition = currPosition;
				notifyDataSetChanged();
			}
		}

		public void clearList() {
			if (imgUrlList != null) {
				imgUrlList.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (imgUrlList == null) ? 0 : imgUrlList.size();
		}

		@Override
		public Object getItem(int position) {
			return imgUrlList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolderImg holderImg;
			inflater = LayoutInflater.from(MyLogInfoActivity.this);
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.manager_teamtask_img_item, null);
				holderImg = new ViewHolderImg();
				holderImg.imgTask = (ImageView) convertView
						.findViewById(R.id.imgTask);
				convertView.setTag(holderImg);
			} else {
				holderImg = (ViewHolderImg) convertView.getTag();
			}
			final FileInfo fileInfo = imgUrlList.get(position);
			// Full image address is a fixed base joined with the file's stored path.
			String IMAGE_URL = "http://uploads.worker-service.example/"
					+ fileInfo.getPath();
			final ViewHolderImg img = holderImg;
			final String path = IMAGE_URL;
			// loadDrawable returns a drawable at once when it already has one, otherwise null, and
			// later calls the callback, which sets the image on the captured holder.
			Drawable cachedImage = mAsyncImageLoader.loadDrawable(IMAGE_URL,
					ImageUtil.getSavePath(MyLogInfoActivity.this,
							"mylogImg"),
					position, new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable,
								String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable);
							if (imageDrawable != null) {
								img.imgTask
										.setImageDrawable((Drawable) imageDrawable);
								img.imgTask
										.setScaleType(ImageView.ScaleType.CENTER_CROP);
							} else {
								img.imgTask
										.setImageResource(android.R.color.darker_gray);
							}
						}
					});
			// Shows a grey placeholder until the image arrives.
			if (cachedImage != null) {
				holderImg.imgTask.setImageDrawable(cachedImage);
				holderImg.imgTask.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				holderImg.imgTask
						.setImageResource(android.R.color.darker_gray);
			}

			final int index = position;
			holderImg.imgTask.setOnClickListener(new View.OnClickListener() {// 进入大图模式

				@Override
				public void onClick(View arg0) {
					// Remembers which row was tapped so the pager's 491 result refreshes that
					// row's grid.
					mPosition = currPosition;
					Intent intent = new Intent(MyLogInfoActivity.this,
							ViewPagerActivity.class);
					intent.putExtra("imgCount", imgUrlList.size());
					intent.putExtra("curIndex", index);
					intent.putExtra("fileinfos", imgUrlList);
					String imgPath = path;
					// Removes "_tiny" to send the larger image's path: "a_tiny.jpg" splits into
					// "a" and ".jpg", giving "a.jpg"; only the first two parts are used, and
					// curImgPath is sent only when the marker is present.
					if (imgPath.indexOf("_tiny") >= 0) {
						String[] arr = imgPath.split("_tiny");
						imgPath = arr[0] + arr[1];
						intent.putExtra("curImgPath", imgPath);
					}
					intent.putExtra("type", 2);
					// The pager is expected to return resultCode 491 with an updated fileinfos
					// list.
					startActivityForResult(intent, 491);
				}
			});

			return convertView;
		}
	}

	class ViewHolderImg {
		ImageView imgTask;
	}
}
