/*
 * Shows a paged list of projects, each row with its name, task time, image and a progress bar.
 * Requests run one at a time on a background executor and post results to a main-thread Handler.
 * The Handler merges each page into projectInfos and rebinds the adapter to a copy of that list.
 * Pulling down reloads page 1, pulling up moves pageIndex forward within the page count derived
 * from total, and tapping a row opens TaskActivity with that project's fields.
 */
package com.priteza.decorationmanager.manager;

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
import android.widget.ProgressBar;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**主页面项目动态
 */
public class MyTaskFrament extends Fragment{

	private static final String TAG = "manager---MyTaskFrament";
	private ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
	/**
	 * A single worker thread runs the requests in submission order, so two page loads never
	 * overlap while they read and write pageIndex and total.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	private RelativeLayout relativeNothing,relativeaContent;
	private ImageView imgNothing;
	private TextView tvUpdated;
	private PullToRefreshListView_Both taskList;
	/**
	 * One-based page number. It is changed by the pull listeners and the failure handler on the
	 * main thread, and read by the worker when a request runs.
	 */
	private int pageIndex = 1;  //当前页数
	private int pageSize = 10;  //每页条数
	private static final int TASK_SUCCESS = 3;
	private static final int TASK_FAIL = 4;
	private static final int LOGON_FAILURE = 10002;//登陆失效错误码
	/**
	 * Item count reported by the server. It stays 0 until a response carries a result object, and
	 * 0 is read as "unknown" by both the skip check in getData and the pull-up listener.
	 */
	private int total = 0;
	private MyTaskAdapter taskAdapter;
	private  MyApplication myApplication;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_frament_worker, container, false);
		myApplication=(MyApplication) getActivity().getApplication();
		mAsyncImageLoader=new AsyncImageLoaderThumbnails(getActivity());
		relativeNothing = (RelativeLayout) v.findViewById(R.id.relativeNothing);
		imgNothing = (ImageView) v.findViewById(R.id.imgNothing);
		relativeaContent = (RelativeLayout) v.findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) v.findViewById(R.id.tvUpdated);
		taskList = (PullToRefreshListView_Both)v.findViewById(R.id.taskList);

		taskList.setOnRefreshListener(new HeadListViewRefresh(), new FootListViewRefresh());
		taskList.setItemsCanFocus(true); 
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), TaskActivity.class);
				// Subtracts one to map the list's click position onto an index in projectInfos.
				ProjectInfo projectInfo = projectInfos.get(position-1);
				Log.i("ImgActivity", projectInfo.getTaskTime());
				intent.putExtra("Ttitle", projectInfo.getName());
				intent.putExtra("ProjectId", projectInfo.getProjectId());
				intent.putExtra("ProgressCount",projectInfo.getProgressCount());
				intent.putExtra("ProjectDate", projectInfo.getTaskTime());
				startActivity(intent);
			}
		});

		changeHead(0);
		// projectInfos is a field, so it outlives a recreated view of the same fragment instance.
		// Data already loaded is rebound instead of fetched again.
		if(projectInfos != null && projectInfos.size() > 0){
			getNativeData();
		}else{
			getData();  
		}
		return v;

	}
	
	
	
	/**
	 * Type 0 shows the relativeaContent header and any other value hides it. Both branches stamp
	 * the current time into tvUpdated.
	 */
	private void changeHead(int type){
		SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date=format.format(new Date());
		if(type == 0){
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + date);
		}else{
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + date);			
		}
	}

	/**
	 * The Handler is built with no Looper argument, so it runs callbacks on the looper of the
	 * thread that creates the fragment. Workers post here so that all view and list changes happen
	 * on that thread.
	 */
	private Handler  mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Messages that arrive after the fragment is detached are dropped, because every
			// branch needs the Activity.
			if (getActivity() == null) {
				return false;
			}
			switch (msg.what) {
			case LOGON_FAILURE: 
				Toast.makeText(getActivity(), "登录失效，请重新登录", Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;           
			case TASK_SUCCESS:
				taskList.onRefreshComplete();
				if(msg.obj != null){//本次加载的一页，第1页先清空列表
					// arg1 carries the pageIndex the request used: page 1 replaces the list and
					// later pages are appended. A TASK_SUCCESS with no obj leaves the list
					// unchanged and only rebinds it.
					if(msg.arg1 == 1){
						projectInfos.clear();
					}
					projectInfos.addAll((ArrayList<ProjectInfo>) msg.obj);
				}
				if(taskAdapter == null){
					taskAdapter=new MyTaskAdapter();
				}
				// The adapter holds its own clone, so it is cleared and refilled from projectInfos
				// on every result to pick up this change.
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				if(projectInfos == null || projectInfos.size() == 0){
					imgNothing.setImageResource(R.drawable.icon_task_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				}else{
					relativeNothing.setVisibility(View.GONE);
				}
				changeHead(1);
				break;
			case TASK_FAIL:
				taskList.onRefreshComplete();
				// Undoes the increment made by the pull-up listener, so the next pull-up asks for
				// the same page again. A page 1 failure leaves pageIndex at 1.
				if(pageIndex > 1){//加载更多失败，下次上拉仍取这一页
					pageIndex--;
				}
				if(taskAdapter == null){
					taskAdapter=new MyTaskAdapter();
				}
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				if(projectInfos == null || projectInfos.size() == 0){
					imgNothing.setImageResource(R.drawable.icon_task_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				}else{
					relativeNothing.setVisibility(View.GONE);
				}
				changeHead(1);
				// msg.obj is the server's msg field, "数据异常" from checkData, or "网络异常" from the
				// exception path.
				Toast.makeText(getActivity(), (String) msg.obj,  Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});
	/**
	 * 使用已加载的列表刷新界面
	 */
	private void getNativeData(){
		// Posts from a new thread, but the Handler still runs the message on its own looper. With
		// a null obj, the TASK_SUCCESS branch just rebinds the existing list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(TASK_SUCCESS);
			}
		}).start();
	}
	/**
	 * 获取项目列表
	 */
	private void getData(){
		Runnable run =new Runnable() {
			@Override
			public void run() {
				// A fresh list for each request, handed to the Handler, which merges it into
				// projectInfos.
				ArrayList<ProjectInfo> list = new ArrayList<ProjectInfo>();//本页数据，交给主线程加入列表
				// Skips the network when a later page is asked for but every item is already
				// loaded. For example, with total 25 and 25 items held, the list is only rebound.
				// A total of 0 never skips.
				if(pageIndex != 1 && total != 0 && total <= projectInfos.size()){//total必须不为0
					mHandler.sendEmptyMessage(TASK_SUCCESS);
				}else{
					String url="https://api.decoration.example/xcgg/foreman_api.php";
					Map<String, Object> map = new HashMap<String, Object>();
					// Starts from the shared request parameters in myApplication.map, then adds
					// the API method and the paging values.
					map.putAll(myApplication.map);
					map.put("api_method", "get_proj_list");
					map.put("pageIndex",pageIndex);
					map.put("pageSize",pageSize);
					try {
						String resultObj = null;
						resultObj = HttpPostRequest.sendHttpPost(url, map);
						JSONObject dataInfo = new JSONObject(resultObj);
						// With no errcode, checkData has already posted TASK_FAIL, so the return
						// below keeps a second message from being sent.
						checkData(dataInfo, TASK_FAIL);
						if(!dataInfo.has("errcode")){
							return;
						}
						int errcode = dataInfo.getInt("errcode");
						if(errcode == 0){
							String result = dataInfo.getString("result");
							// A result with no "{" is treated as an empty page. On page 1 this
							// still clears the list.
							if(result.indexOf("{") < 0){
								mHandler.obtainMessage(TASK_SUCCESS, pageIndex, 0, list).sendToTarget();
							}else{
								JSONObject obj = new JSONObject(result);
								// total is written here on the worker and later read by
								// FootListViewRefresh on the main thread.
								total = obj.getInt("total");
								String strData = obj.getString("data");
								if(strData.indexOf("{") >= 0){
									//处理开始
									JSONArray arrayData = new JSONArray(strData);								
									for(int i = 0; i < arrayData.length(); i++) {
										JSONObject object = arrayData.getJSONObject(i);
										Log.i(TAG, object.toString());
										ProjectInfo info = new ProjectInfo();
										info.setProjectId(object.getInt("plan_id"));
										info.setName(object.getString("address"));
										info.setImgUrl(object.getString("image"));
										double sumPercent = object.getDouble("sum_percent");
										double sumPlan = object.getDouble("sum_plan");
										// Progress is sum_percent divided by sum_plan. Values up
										// to 99 round up and larger values truncate. For example,
										// 45.3 gives 46 and 99.4 gives 99, so only a ratio of at
										// least 100 shows as 100.
										double sum = sumPercent / sumPlan;
										if(sum <= 99){
											info.setProgressCount((int) Math.ceil(sum));
										}else{
											info.setProgressCount((int)sum);
										}
										info.setTaskTime(object.getString("task_time"));
										list.add(info);
									}
									//处理结束
									mHandler.obtainMessage(TASK_SUCCESS, pageIndex, 0, list).sendToTarget();
								}else{
									mHandler.obtainMessage(TASK_SUCCESS, pageIndex, 0, list).sendToTarget();
								}
							}
						}else if(errcode == LOGON_FAILURE){
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}else{
							// Any other error code shows the server's msg text to the user.
							Message msg = new Message();
							msg.what = TASK_FAIL;
							msg.obj = dataInfo.get("msg");
							mHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Message msg = new Message();
						msg.what = TASK_FAIL;
						msg.obj = "网络异常";
						mHandler.sendMessage(msg);
					}

				}	

			}
		};
		pool.execute(run); 
	}

	/**
	 * Only posts a failure message when errcode is missing. The caller must still stop processing
	 * itself.
	 */
	private void checkData(JSONObject result,int what) {
		if(!result.has("errcode")){
			Message msg = new Message();
			msg.what = what;
			msg.obj = "数据异常";
			mHandler.sendMessage(msg);
		}
	}


	/**
	 * 项目列表适配器
	 */
	private class MyTaskAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		private ArrayList<ProjectInfo> projectInfos;

		public void setList(ArrayList<ProjectInfo> projectInfos) {
			if(projectInfos != null) {
				// Keeps a shallow clone, so later changes to the fragment's list do not reach the
				// adapter until setList is called again.
				this.projectInfos = (ArrayList<ProjectInfo>) projectInfos.clone();
				notifyDataSetChanged();
			}

		}

		/**
		 * Clears only the adapter's clone; the fragment's projectInfos is untouched.
		 */
		public void clearList(){
			if(projectInfos != null){
				projectInfos.clear();
			}
			notifyDataSetChanged();	
		}

		@Override
		public int getCount() {
			return projectInfos == null ? 0 : projectInfos.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(getActivity());
			final ViewHolderTask holderTask;
			if (convertView == null) {
				holderTask = new ViewHolderTask();        
				convertView = inflater.inflate(R.layout.manager_main_progress_item, null);
				holderTask.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holderTask.tvTaskTime = (TextView) convertView.findViewById(R.id.tvTaskTime);
				holderTask.imgTassk = (RoundImageView) convertView.findViewById(R.id.imgTassk);
				holderTask.progressBarTaskOrange = (ProgressBar) convertView.findViewById(R.id.progressBarTaskOrange);
				holderTask.progressBarTaskGreen = (ProgressBar) convertView.findViewById(R.id.progressBarTaskGreen);
				holderTask.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
				holderTask.linearHead = (LinearLayout) convertView.findViewById(R.id.linearHeadTask_manager);
				convertView.setTag(holderTask);
			}else {
				holderTask = (ViewHolderTask) convertView.getTag();
			}
			// Reads from the adapter's own copy, not the fragment's field of the same name.
			ProjectInfo projectInfo = projectInfos.get(position);
			holderTask.tvTitle.setText(projectInfo.getName());
			holderTask.tvTaskTime.setText(projectInfo.getTaskTime());
			String strProgressValue = "";
			// Any value other than 100 uses the orange bar and colour, and exactly 100 uses the
			// green ones. Both branches set visibility, so a recycled row never keeps the other
			// bar.
			if(projectInfo.getProgressCount() != 100){
				strProgressValue = "<font color=#ea5413>" + projectInfo.getProgressCount() + "%</font>";
				holderTask.progressBarTaskOrange.setVisibility(View.VISIBLE);
				holderTask.progressBarTaskGreen.setVisibility(View.GONE);
				holderTask.progressBarTaskOrange.setProgress(projectInfo.getProgressCount());
			}else if(projectInfo.getProgressCount() == 100){
				strProgressValue = "<font color=#009a44>" + projectInfo.getProgressCount() + "%</font>";
				holderTask.progressBarTaskOrange.setVisibility(View.GONE);
				holderTask.progressBarTaskGreen.setVisibility(View.VISIBLE);
				holderTask.progressBarTaskGreen.setProgress(projectInfo.getProgressCount());
			}
			// Reset on every bind because rows are recycled. Only the row at position 0 shows the
			// head layout.
			holderTask.linearHead.setVisibility(View.GONE);
			if (position==0) {
				holderTask.linearHead.setVisibility(View.VISIBLE);
			}
			holderTask.tvProgress.setText(Html.fromHtml(strProgressValue));

			//获取图片
			final String path="http://uploads.decoration.example/"+ projectInfo.getImgUrl();
			// Tags the image view with its URL so the callback can tell whether the row still
			// shows this project.
			holderTask.imgTassk.setTag(path);//行被复用后，晚到的图片不再设上
			// A non-null return is shown at once. A null return shows the default icon until the
			// callback delivers the image.
			Drawable drawable = mAsyncImageLoader.loadDrawable(
					path,
					ImageUtil.getSavePath(getActivity(),"task"), 
					position, 
					new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable,
								String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable );
							// If the row has been rebound to another URL, the late image is
							// ignored.
							if(!path.equals(holderTask.imgTassk.getTag())){
								return;
							}
							if(imageDrawable != null){
								holderTask.imgTassk.setImageDrawable((Drawable)imageDrawable);
							}else{
								holderTask.imgTassk.setImageResource(R.drawable.default_icon);
							}
						}
					});

			if(drawable == null){
				holderTask.imgTassk.setImageResource(R.drawable.default_icon);
			}else{
				holderTask.imgTassk.setImageDrawable(drawable);
			}

			return convertView;
		}
	}
	/**
	 * Holds a row's child views, stored as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolderTask {
		TextView tvTitle;
		TextView tvTaskTime;
		RoundImageView imgTassk;
		ProgressBar progressBarTaskOrange;
		ProgressBar progressBarTaskGreen;		
		TextView tvProgress;
		LinearLayout linearHead;
	}
	/**
	 * Pull-down restarts at page 1, which replaces the whole list when it succeeds.
	 */
	class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener{
		@Override
		public void onRefresh() {
			pageIndex=1;
			getData();
		}
	}
	
	class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener{
		@Override
		public void onRefresh() {
			// num is the page count, total divided by pageSize and rounded up. For example, total
			// 25 with pageSize 10 gives 3. pageIndex moves forward only while below that count. On
			// the last page getData rebinds without a request. With total 0, the current page is
			// fetched again.
			if (total!=0) {
				int num;
				if (total % pageSize==0) {
					num=total / pageSize;
				}else {
					num=total/pageSize +1;
				}
				if (pageIndex<num) {
					pageIndex++;
				}
			}
			Log.e("total", total+"");
			Log.e("pageIndex", pageIndex+"");
			getData();
		}
	}
	
}
