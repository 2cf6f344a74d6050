/*
 * Runs a manager's main screen with three tabs that share one pull-to-refresh list: project
 * progress, team-lead projects and delay requests. A tab button sets tabId, then calls either
 * getData, which posts the shared request map plus an api_method on a worker thread, or
 * getNativeData, which replays the rows already cached. Each worker reports back through mHandler
 * with a success or fail code. The success handlers replace the tab's cached list when a new one
 * arrives, hand a copy to that tab's adapter, set it on the list, and switch between the list and
 * the empty-state image. A login-expired code sends the user to LoginActivity and closes this
 * screen.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.MessageInfo;
import com.priteza.bean.ProjectInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.PullToRefreshListView;
import com.priteza.util.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one cached list and one adapter per tab; all three adapters are set in turn on the same
 * taskList.
 */
public class ManagerMainActivity extends Activity {
	private ImageView imgSetting, imgNothing;
	private RelativeLayout relativeNothing;
	private Button btnProgress, btnGroup, btnYQ;
	private PullToRefreshListView taskList;
	
	/**
	 * Application object: its map supplies the base request parameters, and onCreate adds this
	 * activity to its mList.
	 */
	private MyApplication myApplication;
	private int tabId =0; //0：进度条，1：组长管理，2：延期申请
	/**
	 * True only while a pull gesture's refresh is pending; the next result of any kind calls
	 * onRefreshComplete once and resets it, so tab clicks and the first load never complete a
	 * pull.
	 */
	private boolean mDownRefresh = false;
	private MyMessageAdapter msgAdapter;
	private MyTaskAdapter taskAdapter;
	private MyTeamTaskAdapter teamTaskAdapter;
	/**
	 * Cached rows per tab, changed only on the main thread by mHandler; a tab click refetches only
	 * when its list is empty, otherwise getNativeData replays these rows.
	 */
	private ArrayList<MessageInfo> msgList = new ArrayList<MessageInfo>();
	private ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
	private ArrayList<ProjectInfo> teamProjectList = new ArrayList<ProjectInfo>();
	
	private static final String TAG = "manager---MainActivity";

	/**
	 * Each tab has a success and fail pair; a success message whose obj is null means rebind the
	 * cached list without replacing it.
	 */
	private static final int MSG_SUCCESS = 1; //消息成功
	private static final int MSG_FAIL = 2; //消息失败
	private static final int TASK_SUCCESS = 3; //任务成功
	private static final int TASK_FAIL = 4; //任务失败
	private static final int TEAMTASK_SUCCESS = 5; //组员任务成功
	private static final int TEAMTASK_FAIL = 6; //组员任务失败

	/**
	 * Used both as the server errcode to match and as a handler code, so it must differ from the
	 * six codes above.
	 */
	private static final int LOGON_FAILURE = 10002;// 登录失效状态码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_main);
		myApplication = (MyApplication) getApplication();
		myApplication.mList.add(this);
		// Created before any data arrives, because every getView of the task and team adapters
		// calls it.
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);

		initView();
		// The header enters its refreshing state before the first fetch; each success case sets it
		// back to DONE.
		taskList.changeHeaderViewByState(PullToRefreshListView.REFRESHING);
		// tabId is still 0 here, so the first load is the progress list.
		getData();
	}
	
	private void initView(){
		relativeNothing = (RelativeLayout) findViewById(R.id.relativeNothing);
		btnProgress = (Button) findViewById(R.id.btnProgress);
		btnGroup = (Button) findViewById(R.id.btnGroup);
		btnYQ = (Button) findViewById(R.id.btnYQ);
		imgSetting = (ImageView) findViewById(R.id.imgSetting);
		imgNothing = (ImageView) findViewById(R.id.imgNothing);
		taskList = (PullToRefreshListView) findViewById(R.id.taskList);
		
		btnProgress.setOnClickListener(new MyOnClickListener());
		btnGroup.setOnClickListener(new MyOnClickListener());
		btnYQ.setOnClickListener(new MyOnClickListener());
		imgSetting.setOnClickListener(new MyOnClickListener());
		// A pull always refetches the current tab from the network, even when its cache already
		// holds rows.
		taskList.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.e(TAG,"------onRefresh----------");
				mDownRefresh = true;
				getData();
			}
		});
		taskList.setItemsCanFocus(true);
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are offset by one, so row 1 opens element 0; rows on tab 2 open
				// nothing.
				if(tabId==0){
					Intent intent = new Intent(ManagerMainActivity.this, TaskActivity.class);
					ProjectInfo projectInfo = projectInfos.get(position-1);
					intent.putExtra("Ttitle", projectInfo.getName());
					intent.putExtra("ProjectId", projectInfo.getProjectId());
					intent.putExtra("ProgressCount", projectInfo.getProgressCount());
					intent.putExtra("ProjectDate", projectInfo.getTaskTime());
					startActivity(intent);
				}else if(tabId==1){
					Intent intent = new Intent(ManagerMainActivity.this, TeamTaskActivity.class);
					ProjectInfo projectInfo = teamProjectList.get(position-1);
					intent.putExtra("Ttitle", projectInfo.getName());
					intent.putExtra("ProjectId", projectInfo.getProjectId());
					startActivity(intent);
				}

			}
		});
	}
	
	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linearHeader: //回到顶部
				taskList.smoothScrollToPosition(0);
				break;
			case R.id.imgSetting: // 设置
				Intent intent = new Intent(ManagerMainActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			// Each tab case highlights its own button with check_btn and sets the other two to a
			// transparent background with grey text before changing tabId.
			case R.id.btnProgress:
				btnProgress.setBackgroundResource(R.drawable.check_btn);
				btnProgress.setTextColor(Color.parseColor("#ffffff"));
				btnGroup.setBackgroundColor(Color.parseColor("#00000000"));
				btnGroup.setTextColor(Color.parseColor("#666666"));
				btnYQ.setBackgroundColor(Color.parseColor("#00000000"));
				btnYQ.setTextColor(Color.parseColor("#666666"));
				tabId =0;
				taskList.changeHeaderViewByState(PullToRefreshListView.REFRESHING);
				// An empty cache means nothing has loaded yet or the last load had no rows, so
				// fetch; otherwise show the cached rows without a request.
				if (projectInfos == null || projectInfos.size() <= 0) {
					getData();
				} else {
					getNativeData();
				}
				break;
			case R.id.btnGroup:
				taskList.changeHeaderViewByState(PullToRefreshListView.REFRESHING);
				btnProgress.setBackgroundColor(Color.parseColor("#00000000"));
				btnProgress.setTextColor(Color.parseColor("#666666"));
				btnGroup.setBackgroundResource(R.drawable.check_btn);
				btnGroup.setTextColor(Color.parseColor("#ffffff"));
				btnYQ.setBackgroundColor(Color.parseColor("#00000000"));
				btnYQ.setTextColor(Color.parseColor("#666666"));
				tabId = 1;
				if (teamProjectList == null || teamProjectList.size() <= 0) {
					getData();
				} else {
					getNativeData();
				}
					
				break;
			case R.id.btnYQ:
				taskList.changeHeaderViewByState(PullToRefreshListView.REFRESHING);
				btnProgress.setBackgroundColor(Color.parseColor("#00000000"));
				btnProgress.setTextColor(Color.parseColor("#666666"));
				btnGroup.setBackgroundColor(Color.parseColor("#00000000"));
				btnGroup.setTextColor(Color.parseColor("#666666"));
				btnYQ.setBackgroundResource(R.drawable.check_btn);
				btnYQ.setTextColor(Color.parseColor("#ffffff"));
				tabId =2;
				if (msgList == null || msgList.size() <= 0) {
					getData();
				} else {
					getNativeData();
				}
				break;
			}
		}
	}
	
	/**
	 * Fetches the current tab's rows on a new thread and reports only by posting to mHandler; no
	 * view is touched on that thread.
	 */
	private void getData(){
		// Captured at call time, so a tab switch during the request changes neither the API method
		// called nor the success code posted.
		final int tab = tabId; //取数据的标签页
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Copies the map so the per-request api_method never lands in the application's
				// shared map.
				Map<String, Object> map = new HashMap<String, Object>(myApplication.map);
				if(tab==2){//消息
					ArrayList<MessageInfo> list = new ArrayList<MessageInfo>(); //本次数据，交给主线程换上
					map.put("api_method", "relay_plan_list");
					try {
						String result = HttpPostRequest.sendHttpPost("https://api.sample-host.example/xcgg/foreman_api.php", map);
						JSONObject objResult = new JSONObject(result);
						// When errcode is missing, checkData has already posted a '数据异常' failure,
						// so the check below just stops the worker.
						checkData(objResult, MSG_FAIL);
						if(!objResult.has("errcode")){
							return;
						}
						int errcode = objResult.getInt("errcode");
						if(errcode == 0){
							String strData = objResult.getString("result");
							// A result with no '{' counts as no rows, and the empty list is still
							// posted so the tab shows its empty view; for example, '[]' posts an
							// empty list.
							if(strData.indexOf("{")>=0){
								JSONArray arrayData = new JSONArray(strData);
								for(int i=0;i<arrayData.length();i++){
									JSONObject object = arrayData.getJSONObject(i);
									MessageInfo info = new MessageInfo();
									// The title is progress_name followed directly by address,
									// with no separator.
									info.setTitle(object.getString("progress_name")+object.getString("address"));
									info.setPlanTime(object.getString("plan_time"));
									info.setRealTime(object.getString("delay_time"));
									info.setUserName(object.getString("user_name"));
									info.setContent(object.getString("delay_reason"));
									list.add(info);
								}
								mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
							}else{
								mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
							}
						}else if(errcode == LOGON_FAILURE){
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}else{
							Message msg = new Message();
							msg.what = MSG_FAIL;
							// The server's msg becomes the toast text.
							msg.obj = objResult.get("msg");
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = MSG_FAIL;
						msg.obj = "网络异常";
						mHandler.sendMessage(msg);
					}
					
				}else if(tab == 0){ //任务进度条
					ArrayList<ProjectInfo> list = new ArrayList<ProjectInfo>(); //本次数据，交给主线程换上
					map.put("api_method", "get_proj_list");
					try {
						String obj = HttpPostRequest.sendHttpPost("https://api.sample-host.example/xcgg/foreman_api.php", map);
						JSONObject result = new JSONObject(obj);
						checkData(result, TASK_FAIL);
						if(!result.has("errcode")){
							return;
						}
						int errcode = result.getInt("errcode");
						if(errcode == 0){
							String strData = result.getString("result");
							if(strData.indexOf("{")>=0){
								JSONArray arrayData = new JSONArray(strData);
								for(int i=0;i<arrayData.length();i++){
									JSONObject object = arrayData.getJSONObject(i);
									ProjectInfo info = new ProjectInfo();
									info.setProjectId(object.getInt("proj_id"));
									info.setName(object.getString("address"));
									info.setImgUrl(object.getString("image"));
									// Progress is sum_percent divided by sum_plan. It is rounded
									// up when at most 99 and truncated above that: 150/4=37.5
									// gives 38, 399/4=99.75 gives 99, so only a ratio of 100 or
									// more shows as 100.
									double sum = object.getDouble("sum_percent") / object.getDouble("sum_plan");
									info.setProgressCount(sum <= 99 ? (int) Math.ceil(sum) : (int) sum);
									info.setTaskTime(object.getString("task_time"));
									list.add(info);
								}
								mHandler.obtainMessage(TASK_SUCCESS, list).sendToTarget();
							}else{
								mHandler.obtainMessage(TASK_SUCCESS, list).sendToTarget();
							}
						}else if(errcode == LOGON_FAILURE){
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}else{
							Message msg = new Message();
							msg.what = TASK_FAIL;
							msg.obj = result.get("msg");
							mHandler.sendMessage(msg);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = TASK_FAIL;
						msg.obj = "网络异常";
						mHandler.sendMessage(msg);
					}
				}else if(tab==1){ //组长管理  get_proj_team
					ArrayList<ProjectInfo> list = new ArrayList<ProjectInfo>(); //本次数据，交给主线程换上
					map.put("api_method", "get_proj_team");
					try {
						String obj = HttpPostRequest.sendHttpPost("https://api.sample-host.example/xcgg/foreman_api.php", map);
						JSONObject result = new JSONObject(obj);
						checkData(result, TASK_FAIL);
						if(!result.has("errcode")){
							return;
						}
						int errcode = result.getInt("errcode");
						if(errcode == 0){
							String strData = result.getString("result");
							if(strData.indexOf("{")>=0){
								JSONArray arrayData = new JSONArray(strData);
								for(int i=0;i<arrayData.length();i++){
									JSONObject object = arrayData.getJSONObject(i);
									ProjectInfo info = new ProjectInfo();
									// Team rows get only id, name and image; progress count and
									// task time are not set here.
									info.setProjectId(object.getInt("proj_id"));
									info.setName(object.getString("address"));
									info.setImgUrl(object.getString("image"));
									list.add(info);
								}
								mHandler.obtainMessage(TEAMTASK_SUCCESS, list).sendToTarget();
							}else{
								mHandler.obtainMessage(TEAMTASK_SUCCESS, list).sendToTarget();
							}
							
						}else if(errcode == LOGON_FAILURE){ 
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}else{
							Message msg = new Message();
							msg.what = TEAMTASK_FAIL;
							msg.obj = result.get("msg");
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = TEAMTASK_FAIL;
						msg.obj = "网络异常";
						mHandler.sendMessage(msg);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Posts the current tab's success code with no obj, so the handler keeps the cached rows and
	 * only rebinds them, ending in the same code a fetch does.
	 */
	private void getNativeData(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(tabId==2){
					mHandler.sendEmptyMessage(MSG_SUCCESS);
				}else if(tabId == 0){
					mHandler.sendEmptyMessage(TASK_SUCCESS);
				}else if(tabId==1){
					mHandler.sendEmptyMessage(TEAMTASK_SUCCESS);
				}
			}
		}).start();
	}
	
	/**
	 * Built during activity construction on the main thread, so every case below runs there and
	 * may touch views and the cached lists.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SUCCESS: //延期消息
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					// A null obj comes from getNativeData and keeps the cache; a fetched list,
					// even an empty one, replaces it.
					if(msg.obj != null){ //后台取到的新列表
						msgList.clear();
						msgList.addAll((ArrayList<MessageInfo>) msg.obj);
					}
					if(msgAdapter == null){
						msgAdapter = new MyMessageAdapter();
					}
					// clearList empties only the adapter's previous copy; setList then clones
					// msgList, so clearing never touches the activity's cache.
					msgAdapter.clearList();
					msgAdapter.setList(msgList);
					// Setting the adapter again is what switches the shared list between tabs.
					taskList.setAdapter(msgAdapter);
					msgAdapter.notifyDataSetChanged();
					// An empty list hides the list view behind this tab's 'nothing' image.
					if(msgList == null || msgList.size() == 0){
						relativeNothing.setVisibility(View.VISIBLE);
						taskList.setVisibility(View.GONE);
						imgNothing.setImageResource(R.drawable.icon_message_nothing);
					}else{
						relativeNothing.setVisibility(View.GONE);
						taskList.setVisibility(View.VISIBLE);
					}
					taskList.changeHeaderViewByState(PullToRefreshListView.DONE);
					break;
				case MSG_FAIL:
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					// Fail cases leave the list and header as they are and only toast the reason.
					Toast.makeText(ManagerMainActivity.this, (String) msg.obj,Toast.LENGTH_LONG).show();
					break;
					
				case TASK_SUCCESS: //任务进度条
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					if(msg.obj != null){ //后台取到的新列表
						projectInfos.clear();
						projectInfos.addAll((ArrayList<ProjectInfo>) msg.obj);
					}
					if(taskAdapter == null){
						taskAdapter = new MyTaskAdapter();
					}
					taskAdapter.clearList();
					taskAdapter.setList(projectInfos);
					taskList.setAdapter(taskAdapter);
					taskAdapter.notifyDataSetChanged();
					if(projectInfos == null || projectInfos.size() == 0){
						relativeNothing.setVisibility(View.VISIBLE);
						taskList.setVisibility(View.GONE);
						imgNothing.setImageResource(R.drawable.icon_task_nothing);
					}else{
						relativeNothing.setVisibility(View.GONE);
						taskList.setVisibility(View.VISIBLE);
					}
					taskList.changeHeaderViewByState(PullToRefreshListView.DONE);
					break;
				case TASK_FAIL:
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					Toast.makeText(ManagerMainActivity.this, (String) msg.obj,Toast.LENGTH_LONG).show();
					break;
					
				case TEAMTASK_SUCCESS: //组员任务条
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					if(msg.obj != null){ //后台取到的新列表
						teamProjectList.clear();
						teamProjectList.addAll((ArrayList<ProjectInfo>) msg.obj);
					}
					if(teamTaskAdapter == null){
						teamTaskAdapter = new MyTeamTaskAdapter();
					}
					teamTaskAdapter.clearList();
					teamTaskAdapter.setList(teamProjectList);
					taskList.setAdapter(teamTaskAdapter);
					teamTaskAdapter.notifyDataSetChanged();
					if(teamProjectList == null || teamProjectList.size() == 0){
						relativeNothing.setVisibility(View.VISIBLE);
						taskList.setVisibility(View.GONE);
						imgNothing.setImageResource(R.drawable.icon_task_nothing);
					}else{
						relativeNothing.setVisibility(View.GONE);
						taskList.setVisibility(View.VISIBLE);
					}
					taskList.changeHeaderViewByState(PullToRefreshListView.DONE);
					break;
				case TEAMTASK_FAIL:
					if (mDownRefresh) {
						taskList.onRefreshComplete();
						mDownRefresh = false;
					}
					Toast.makeText(ManagerMainActivity.this, (String) msg.obj,Toast.LENGTH_LONG).show();
					break;
				// Login has expired: show a toast, open LoginActivity and finish this screen.
				case LOGON_FAILURE:
					Toast.makeText(ManagerMainActivity.this, "登录失效，请重新登录", Toast.LENGTH_LONG).show();
					startActivity(new Intent(ManagerMainActivity.this, LoginActivity.class));
					finish();
					break;

			}
			// Returning false also lets the Handler's own handleMessage run, which does nothing
			// here.
			return false;
		}
	});
	
	/**
	 * Posts a '数据异常' failure under the given code when the reply has no errcode; callers must
	 * still return on their own.
	 */
	private void checkData(JSONObject result, int what){
		if(!result.has("errcode")){
			Message msg = new Message();
			msg.what = what;
			msg.obj = "数据异常";
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Adapter for tab 1; it keeps its own copy of the rows, so the activity's list can change
	 * without altering what is bound until setList runs again.
	 */
	private class MyTeamTaskAdapter extends BaseAdapter{
		private ArrayList<ProjectInfo> teamProjectList;
		private LayoutInflater inflater;
		
		public void setList(ArrayList<ProjectInfo> teamProjectList) {
			if (teamProjectList != null) {
				// clone makes a shallow copy: only the list is separate, and the ProjectInfo
				// objects are shared.
				this.teamProjectList = (ArrayList<ProjectInfo>) teamProjectList.clone();
				notifyDataSetChanged();
			}
		}

		/**
		 * Before the first setList the list is null, so only the notify runs.
		 */
		public void clearList() {
			if (teamProjectList != null)
				teamProjectList.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			// Zero until setList has been called.
			return teamProjectList == null?0:teamProjectList.size();
		}

		@Override
		public Object getItem(int position) {
			return teamProjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(ManagerMainActivity.this);
			ViewHolderTeamTask viewHolderTeamTask;
			// A recycled row brings its holder as its tag; a new row is inflated and its views are
			// looked up once.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.manager_main_teamtask_item, null);
				viewHolderTeamTask = new ViewHolderTeamTask();
				viewHolderTeamTask.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				viewHolderTeamTask.imgTeamProject = (RoundImageView) convertView.findViewById(R.id.imgTeamProject);
				
				convertView.setTag(viewHolderTeamTask);
			}else{
				viewHolderTeamTask = (ViewHolderTeamTask) convertView.getTag();
			}
			
			ProjectInfo info = teamProjectList.get(position);
			viewHolderTeamTask.tvTitle.setText(info.getName());
			// The image path from the API is relative and is appended to a fixed uploads base.
			String path = "http://uploads.sample-host.example/" + info.getImgUrl();
			ViewHolderTeamTask task = viewHolderTeamTask;
			task.imgTeamProject.setTag(path); //行被复用后，晚到的图片不再设上
			// loadDrawable may return a drawable at once; a null return shows default_icon until
			// the callback fires. Team images go under the 'teamTask' save path.
			Drawable drawable = mAsyncImageLoader.loadDrawable(path,
					ImageUtil.getSavePath(ManagerMainActivity.this, "teamTask"), position, new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable, String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable);
							if (!path.equals(task.imgTeamProject.getTag())) {
								return;
							}
							if (imageDrawable != null) {
								task.imgTeamProject.setImageDrawable((Drawable) imageDrawable);
							} else {
								// A load that yields null falls back to default_icon.
								task.imgTeamProject.setImageResource(R.drawable.default_icon);
							}
						}
					});
			if (drawable == null) {
				viewHolderTeamTask.imgTeamProject.setImageResource(R.drawable.default_icon);
			} else {
				viewHolderTeamTask.imgTeamProject.setImageDrawable(drawable);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Child views of one team row, kept as the row's tag.
	 */
	class ViewHolderTeamTask{
		TextView tvTitle;
		RoundImageView imgTeamProject;
	}
	
	/**
	 * Adapter for tab 0, with the same clone and clear behaviour as the team adapter plus two
	 * progress bars.
	 */
	private class MyTaskAdapter extends BaseAdapter{
		private ArrayList<ProjectInfo> projectInfos;
		private LayoutInflater inflater;
		
		public void setList(ArrayList<ProjectInfo> projectInfos) {
			if (projectInfos != null) {
				this.projectInfos = (ArrayList<ProjectInfo>) projectInfos.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList() {
			if (projectInfos != null)
				projectInfos.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return projectInfos == null?0:projectInfos.size();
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
			inflater = LayoutInflater.from(ManagerMainActivity.this);
			ViewHolderTask holderTask;
			if (convertView == null) {
				holderTask = new ViewHolderTask();
				convertView = inflater.inflate(R.layout.manager_main_progress_item, null);
				holderTask.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holderTask.tvTaskTime = (TextView) convertView.findViewById(R.id.tvTaskTime);
				holderTask.imgTassk = (RoundImageView) convertView.findViewById(R.id.imgTassk);
				holderTask.progressBarTaskOrange = (ProgressBar) convertView.findViewById(R.id.progressBarTaskOrange);
				holderTask.progressBarTaskGreen = (ProgressBar) convertView.findViewById(R.id.progressBarTaskGreen);
				holderTask.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
					
				convertView.setTag(holderTask);
			}else{
				holderTask = (ViewHolderTask) convertView.getTag();
			}
			
			ProjectInfo projectInfo = projectInfos.get(position);
			holderTask.tvTitle.setText(projectInfo.getName());
			holderTask.tvTaskTime.setText(projectInfo.getTaskTime());
			
			String strProgressValue="";
			// Exactly 100 uses the green bar and colour; any other value, including one above 100,
			// uses the orange bar.
			if(projectInfo.getProgressCount() != 100){
				strProgressValue = "<font color=#ea5413>"+projectInfo.getProgressCount()+"%"+"</font>";
				holderTask.progressBarTaskOrange.setVisibility(View.VISIBLE);
				holderTask.progressBarTaskGreen.setVisibility(View.GONE);
				holderTask.progressBarTaskOrange.setProgress(projectInfo.getProgressCount());
			}else if(projectInfo.getProgressCount() == 100){
				strProgressValue = "<font color=#009a44>"+projectInfo.getProgressCount()+"%"+"</font>";
				holderTask.progressBarTaskOrange.setVisibility(View.GONE);
				holderTask.progressBarTaskGreen.setVisibility(View.VISIBLE);
				holderTask.progressBarTaskGreen.setProgress(projectInfo.getProgressCount());
			}
			// fromHtml applies the font colour, so a value of 38 shows as '38%' in orange.
			holderTask.tvProgress.setText(Html.fromHtml(strProgressValue));
			
			// Task images go under the 'task' save path, apart from team images.
			String path = "http://uploads.sample-host.example/" + projectInfo.getImgUrl();
			ViewHolderTask task = holderTask;
			task.imgTassk.setTag(path); //行被复用后，晚到的图片不再设上
			Drawable drawable = mAsyncImageLoader.loadDrawable(path,
					ImageUtil.getSavePath(ManagerMainActivity.this, "task"), position, new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable, String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable);
							if (!path.equals(task.imgTassk.getTag())) {
								return;
							}
							if (imageDrawable != null) {
								task.imgTassk.setImageDrawable((Drawable) imageDrawable);
							} else {
								task.imgTassk.setImageResource(R.drawable.default_icon);
							}
						}
					});
			if (drawable == null) {
				holderTask.imgTassk.setImageResource(R.drawable.default_icon);
			} else {
				holderTask.imgTassk.setImageDrawable(drawable);
			}
			
			return convertView;
		}
		
	}

	// 任务进度数据
	class ViewHolderTask {
		TextView tvTitle;
		RoundImageView imgTassk;
		ProgressBar progressBarTaskOrange;
		ProgressBar progressBarTaskGreen;
		TextView tvTaskTime;
		TextView tvProgress;
	}

	/**
	 * Adapter for tab 2, the delay requests; it has text fields only and no images.
	 */
	private class MyMessageAdapter extends BaseAdapter{
		private ArrayList<MessageInfo> msgList;
		private LayoutInflater inflater;
		
		public void setList(ArrayList<MessageInfo> msgList){
			if(msgList != null) {
				this.msgList = (ArrayList<MessageInfo>) msgList.clone();
				notifyDataSetChanged();
			}
		}
		
		public void clearList(){
			if(msgList != null)
				msgList.clear();
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return msgList == null?0:msgList.size();
		}

		@Override
		public Object getItem(int position) {
			return msgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(ManagerMainActivity.this);
			ViewHolderMsg holderMsg;
			if(convertView == null){
				holderMsg = new ViewHolderMsg();
				convertView = inflater.inflate(R.layout.manager_main_msg_item, null);
				holderMsg.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
				holderMsg.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holderMsg.tvPlanTime = (TextView) convertView.findViewById(R.id.tvPlanTime);
				holderMsg.tvRealTime = (TextView) convertView.findViewById(R.id.tvRealTime);
				holderMsg.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				
				convertView.setTag(holderMsg);
			}else{
				holderMsg = (ViewHolderMsg) convertView.getTag();
			}
			
			MessageInfo messageInfo = msgList.get(position);
			holderMsg.tvUserName.setText(messageInfo.getUserName());
			holderMsg.tvTitle.setText(messageInfo.getTitle());
			holderMsg.tvPlanTime.setText(messageInfo.getPlanTime());
			holderMsg.tvRealTime.setText(messageInfo.getRealTime());
			// The reason line shows only for non-null, non-empty content and is hidden otherwise,
			// so a recycled row never keeps an old reason.
			if(messageInfo.getContent() != null && !"".equals(messageInfo.getContent())){
				String content = "<font color=#e40000>延期原因  ："+"</font><font color=#666666>"+messageInfo.getContent()+"</font>";
				holderMsg.tvContent.setText(Html.fromHtml(content));
				holderMsg.tvContent.setVisibility(View.VISIBLE);
			}else{
				holderMsg.tvContent.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	
	//消息数据
	class ViewHolderMsg{
		TextView tvTitle; // 标题
		TextView tvPlanTime; // 计划时间
		TextView tvRealTime; // 实际时间
		TextView tvContent; //内容
		TextView tvUserName; //用户名
	}
	
	/**
	 * Thumbnail loader shared by the task and team adapters; assigned in onCreate.
	 */
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
}
