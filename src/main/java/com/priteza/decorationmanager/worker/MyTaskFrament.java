/*
 * Shows the worker's task projects in a pull-to-refresh list and opens a project's detail screen
 * when a row is tapped. Loading runs on a background thread that posts the outcome to mHandler,
 * and only mHandler touches the list, the empty-state image and the header. A success message that
 * carries a list replaces projectInfos. One with no payload just redraws the projects already
 * held. Results returned from the detail screen patch the matching project in place and rebind the
 * adapter, which always displays its own copy of projectInfos.
 */
package com.priteza.decorationmanager.worker;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.ProjectInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.PullToRefreshListView_Both;
import com.priteza.util.RoundImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Function:工人首页我的任务Tab页
 * 
 */
public class MyTaskFrament extends Fragment implements Handler.Callback {
	private static final String TAG = "worker---MyTaskFrament";
	private RelativeLayout relativeNothing, relativeaContent;
	private PullToRefreshListView_Both taskList;
	private MyTaskAdapter taskAdapter;// 我的任务适配器
	// 工人端的我的任务项目
	private ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
	private ImageView imgNothing;// 没有任务图片
	/**
	 * This value is both the server's errcode for an expired login and the message code sent to
	 * mHandler, so it must stay distinct from TASK_SUCCESS and TASK_FAIL.
	 */
	public final static int LOGON_FAILURE = 10002;// 登录失效
	private TextView tvUpdated;
	private MyApplication myApplication;
	public final static int TASK_SUCCESS = 1;// 我的任务成功
	public final static int TASK_FAIL = 2;// 我的任务错误
	/**
	 * Created again in every onCreateView and used by MyTaskAdapter.getView to fetch row
	 * thumbnails.
	 */
	public AsyncImageLoaderThumbnails mAsyncImageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_frament_worker, container, false);
		myApplication = (MyApplication) getActivity().getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(getActivity());

		taskList = (PullToRefreshListView_Both) v.findViewById(R.id.taskList);
		relativeNothing = (RelativeLayout) v.findViewById(R.id.relativeNothing);
		imgNothing = (ImageView) v.findViewById(R.id.imgNothing);
		relativeaContent = (RelativeLayout) v.findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) v.findViewById(R.id.tvUpdated);
		// Pull-down and pull-up both call getData, which reloads the whole list from the server;
		// neither one pages.
		taskList.setOnRefreshListener(new HeadListViewRefresh(), new FootListViewRefresh());
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), TaskDetailedActivity.class);
				// 列表带有头部，位置需减一
				ProjectInfo projectInfo = projectInfos.get(position - 1);
				intent.putExtra("ProjectId", projectInfo.getProjectId());
				intent.putExtra("Name", projectInfo.getName());
				// onActivityResult acts only when the returned result code is 102 and data is not
				// null.
				startActivityForResult(intent, 102);
			}
		});
		// Shows the header content with a fresh timestamp before any data arrives; mHandler hides
		// it again with changeHead(1) once a load succeeds or fails.
		changeHead(0);
		// projectInfos is a fragment field, so it can still hold projects when the view is
		// rebuilt; those are redrawn without a network call.
		if (projectInfos != null && projectInfos.size() > 0) {
			getNativeData();
		} else {
			getData();
		}
		return v;
	}

	/**
	 * 设置列表头部信息
	 * 
	 * @param type 0表述显示加载框，其他表述隐藏加载框
	 */
	private void changeHead(int type) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		// The type only decides whether relativeaContent is shown; the timestamp is rewritten in
		// both branches.
		if (type == 0) {
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + date);
		} else {
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + date);
		}
	}

	/**
	 * 获取网络数据
	 */
	private void getData() {
		// The request runs off the main thread, and every result, error included, reaches the UI
		// only through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 本次数据先放入局部列表，由主线程替换 projectInfos
				ArrayList<ProjectInfo> infos = new ArrayList<ProjectInfo>();
				String resultObj = null;
				Map<String, Object> map = new HashMap<String, Object>();
				// Copies the shared request parameters into a new map, so adding api_method does
				// not change myApplication.map.
				map.putAll(myApplication.map);
				map.put("api_method", "get_task_list");
				try {
					resultObj = HttpPostRequest
							.sendHttpPost("https://api.decoration.example/xcgg/worker_api.php", map);
					// A reply that is not valid JSON throws here and is reported as "网络异常" by the
					// catch block.
					JSONObject dataInfo = new JSONObject(resultObj);
					if (dataInfo.has("errcode")) {
						int errcode = dataInfo.getInt("errcode"); // 错误代码
						// 请求成功
						if (errcode == 0) {
							String result = dataInfo.getString("result");
							JSONArray jsonArray = new JSONArray(result);
							JSONObject jsonObject;
							for (int i = 0; i < jsonArray.length(); i++) {
								jsonObject = jsonArray.getJSONObject(i);
								ProjectInfo info = new ProjectInfo();
								// A missing or mistyped key throws and aborts the whole load, so
								// no partial list is ever delivered.
								info.setProjectId(jsonObject.getInt("plan_id"));
								info.setName(jsonObject.getString("address"));
								info.setUnTaskCount(jsonObject.getInt("unwork"));
								info.setTaskingCount(jsonObject.getInt("working"));
								info.setTaskedCount(jsonObject.getInt("finish"));
								info.setImgUrl(jsonObject.getString("image"));
								// The total is the sum of the three counts, e.g. unwork 2, working
								// 3 and finish 5 give 10.
								info.setTaskCount(info.getUnTaskCount() + info.getTaskingCount() + info.getTaskedCount());
								infos.add(info);
							}
							// The list is sent even when it is empty, so an empty reply clears
							// projectInfos rather than keeping the old projects.
							mHandler.sendMessage(mHandler.obtainMessage(TASK_SUCCESS, infos));
						} else if (errcode == LOGON_FAILURE) {
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						} else {
							Message message = new Message();
							message.obj = dataInfo.getString("msg");
							message.what = TASK_FAIL;
							mHandler.sendMessage(message);
						}
					} else {
						Message msg = new Message();
						msg.what = TASK_FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message message = new Message();
					message.obj = "网络异常";
					message.what = TASK_FAIL;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 使用已有数据刷新列表
	 */
	private void getNativeData() {
		new Thread(new Runnable() {
			public void run() {
				// With obj null, the TASK_SUCCESS branch keeps projectInfos as it is and only
				// rebinds and redraws it.
				mHandler.sendEmptyMessage(TASK_SUCCESS);
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (resultCode) {
			case 102:
				int projectId = data.getIntExtra("ProjectId", 0);
				int taskingCount = data.getIntExtra("TaskingCount", 0);
				int taskedCount = data.getIntExtra("TaskedCount", 0);
				for (int i = 0; i < projectInfos.size(); i++) {
					ProjectInfo info = projectInfos.get(i);
					// The match is replaced by a new object at the same index, so row order is
					// kept; the untouched-task count is copied from the old entry. If no project
					// matches, the list is left unchanged.
					if (projectId == info.getProjectId()) {
						ProjectInfo currInfo = new ProjectInfo();
						currInfo.setProjectId(info.getProjectId());
						currInfo.setName(info.getName());
						currInfo.setUnTaskCount(info.getUnTaskCount());
						currInfo.setTaskingCount(taskingCount);
						currInfo.setTaskedCount(taskedCount);
						currInfo.setImgUrl(info.getImgUrl());
						currInfo.setTaskCount(info.getUnTaskCount() + info.getTaskingCount() + info.getTaskedCount());
						projectInfos.remove(i);
						projectInfos.add(i, currInfo);
					}
				}
				// The adapter may not exist yet if no load has finished, so it is created here
				// before the patched list is bound.
				if (taskAdapter == null) {
					taskAdapter = new MyTaskAdapter();
				}
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message arg0) {
		return false;
	}

	/**
	 * 下拉刷新监听器
	 */
	class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {
		@Override
		public void onRefresh() {
			getData();
		}
	}

	/**
	 * 上拉加载监听器
	 */
	class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {
		@Override
		public void onRefresh() {
			getData();
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// Once the fragment is detached, getActivity returns null; messages are then ignored,
			// because the toasts and intents below need a context.
			if (getActivity() == null) {
				return false;
			}
			switch (msg.what) {
			case LOGON_FAILURE:
				Toast.makeText(getActivity(), "登录失效，请重新登录", Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;
			case TASK_SUCCESS:
				Log.e(TAG, "-------SUCESS------------");
				if (msg.obj != null) {// 网络数据，替换原有列表
					projectInfos.clear();
					// A non-null obj only ever comes from getData, where it is an
					// ArrayList<ProjectInfo>.
					projectInfos.addAll((ArrayList<ProjectInfo>) msg.obj);
				}
				// Ends the pull-to-refresh animation whichever gesture started the load.
				taskList.onRefreshComplete();
				if (taskAdapter == null) {
					taskAdapter = new MyTaskAdapter();
				}
				// setList stores a copy, so later edits to projectInfos appear in the list only
				// after the next clearList and setList pair.
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				// 判断如果没有任务项目
				if (projectInfos == null || projectInfos.size() == 0) {
					imgNothing.setImageResource(R.drawable.icon_task_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				} else {
					relativeNothing.setVisibility(View.GONE);
				}
				changeHead(1);
				break;
			case TASK_FAIL:
				// On failure the projects already held are redrawn unchanged, so a failed refresh
				// leaves the previous list visible.
				taskList.onRefreshComplete();
				if (taskAdapter == null) {
					taskAdapter = new MyTaskAdapter();
				}
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				if (projectInfos == null || projectInfos.size() == 0) {
					imgNothing.setImageResource(R.drawable.icon_task_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				} else {
					relativeNothing.setVisibility(View.GONE);
				}
					changeHead(1);
				// The text is the server's msg field, "数据异常" when errcode is absent, or "网络异常"
				// when the request or parsing threw.
				String taskResult = (String) msg.obj;
				Toast.makeText(getActivity(), taskResult, Toast.LENGTH_LONG).show();
				break;
			}

			return false;
		}
	});

	class MyTaskAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * This field shadows the fragment's list and holds the adapter's own copy.
		 */
		private ArrayList<ProjectInfo> projectInfos;

		public void setList(ArrayList<ProjectInfo> projectInfos) {
			if (projectInfos != null) {
				// ArrayList.clone is shallow: the list is new, but the ProjectInfo objects are
				// shared with the fragment. A null argument leaves the current list in place.
				this.projectInfos = (ArrayList<ProjectInfo>) projectInfos.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList() {
			if (projectInfos != null) {
				projectInfos.clear();
			}
			// Notifies even when there is no list yet, which keeps the view in step with getCount.
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The list is null until the first setList, and the count is 0 until then.
			return (projectInfos == null) ? 0 : projectInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return projectInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolderTask holder;
			inflater = LayoutInflater.from(getActivity());
			if (convertView == null) {
				holder = new ViewHolderTask();
				convertView = inflater.inflate(R.layout.worker_main_task_item, null);
				holder.imgDecoration = (RoundImageView) convertView.findViewById(R.id.imgDecoration);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvTask = (TextView) convertView.findViewById(R.id.tvTask);
				holder.linHead = (LinearLayout) convertView.findViewById(R.id.linearHeadTask_worker);// 添加顶部空格
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderTask) convertView.getTag();
			}
			// Recycled rows may still show the spacer from an earlier first row, so it is hidden
			// first and shown again only at position 0.
			holder.linHead.setVisibility(View.GONE);
			if (position == 0) {
				holder.linHead.setVisibility(View.VISIBLE);
			}
			ProjectInfo projectInfo = projectInfos.get(position);
			holder.tvTitle.setText(projectInfo.getName());// 顺便填充网络项目名字
			// Html.fromHtml applies the font colors, giving grey labels and colored numbers for
			// the total, in-progress and finished counts.
			String task = "<font color=#666666>任务数:</font>&nbsp;<font color=#000000>"
					+ projectInfo.getTaskCount() + "</font>&nbsp;<font color=#666666>进行中:</font>&nbsp;<font color=#ea5413>"
					+ projectInfo.getTaskingCount() + "</font>&nbsp;<font color=#666666>已完成:</font>&nbsp;<font color=#009a44>"
					+ projectInfo.getTaskedCount() + "</font>";
			holder.tvTask.setText(Html.fromHtml(task));
			final String path = "http://uploads.decoration.example/" + projectInfo.getImgUrl();
			// The tag records which image this row currently wants; imageLoaded compares against
			// it before drawing.
			holder.imgDecoration.setTag(path);// 行被复用后，迟到的图片不再显示
			Drawable drawable =mAsyncImageLoader.loadDrawable(path, ImageUtil.getSavePath(getActivity(), "workTask"),
					position, new AsyncImageLoaderThumbnails.ImageCallback() {
				@Override
				public void imageLoaded(Object imageDrawable, String imageUrl, int position) {
					System.out.println("imageDrawable="+imageDrawable);
					// The row was recycled for another project after the request began, so this
					// image is dropped.
					if (!path.equals(holder.imgDecoration.getTag())) {
						return;
					}
					if(imageDrawable!=null){
				holder.imgDecoration.setImageDrawable((Drawable)imageDrawable);
				}else{
				holder.imgDecoration.setImageResource(R.drawable.default_icon);
	}
	}
			});
			// A drawable returned at once is shown directly. Otherwise the default icon is shown,
			// and the callback may replace it later if the row still wants this path.
			if(drawable!=null){
					holder.imgDecoration.setImageDrawable(drawable);
				}else{
				holder.imgDecoration.setImageResource(R.drawable.default_icon);
			}
			return convertView;
		}
	}

	class ViewHolderTask {
		RoundImageView imgDecoration;
		TextView tvTitle;
		TextView tvTask;
		LinearLayout linHead;
	}
}
