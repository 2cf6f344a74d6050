package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.priteza.util.PullToRefreshListView_Both;
import com.priteza.util.RoundImageView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkerMainActivity extends Activity implements Handler.Callback
{
	
	private static final String TAG="worker---MainActivity";
    private ImageView imgSetting;//设置
    
    public AsyncImageLoaderThumbnails mAsyncImageLoader; 
    private RelativeLayout relativeMsgCount;
    private TextView tvMsgCount;
    
    private Button btnTask;//任务
    private Button btnMessgae;//消息
    
	private ArrayList<ProjectInfo> projectInfos = new ArrayList<ProjectInfo>();
	private PullToRefreshListView_Both taskList;
	
	// 消息列表
	private RelativeLayout relativeNothing;
	private ImageView imgNothing;
	
	private ArrayList<MessageInfo> msgInfoList = new ArrayList<MessageInfo>();
	private MyMessageAdapter msgAdapter;

	private int tabId = 0;
	private MyTaskAdapter taskAdapter;
	private MyMessageCountReceiver receiver;

	public static final int TASK_SUCCESS = 1;
	public static final int TASK_FAIL = 2;
	public static final int MSG_SUCCESS = 3;
	public static final int MSG_FAIL = 4;
	public static final int LOGON_FAILURE = 10002;

	private int pageIndex = 1;
	private int pageSize = 10;
	private int total = 0;
	private MyApplication myApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_main);
		
		myApplication = (MyApplication) getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		receiver = new MyMessageCountReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priteza.messagecountreceiver"); //只有持有相同的action的接受者才能接收此广播  
		registerReceiver(receiver, filter);
		
		initView();
		taskList.changeHeaderViewByState(PullToRefreshListView_Both.REFRESHING, true);
		getData();
	}

	private void initView(){
		
		taskList = (PullToRefreshListView_Both) findViewById(R.id.taskList);
		taskList.setOnRefreshListener(new HeadListViewRefresh(), new FootListViewRefresh());
		// 给listView设置监听事件
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (tabId == 0)
				{
					Intent intent = new Intent(WorkerMainActivity.this, TaskDetailedActivity.class);
					ProjectInfo projectInfo = projectInfos.get(position - 1);
					intent.putExtra("ProjectId", projectInfo.getProjectId());
					intent.putExtra("Name", projectInfo.getName());
					startActivityForResult(intent, 102);
				}
				else
				{
					MessageInfo messageInfo = msgInfoList.get(position - 1);
					
					int cuttStatus=messageInfo.getStatus();
					//更改状态为已读
					messageInfo.setStatus(1);
					msgInfoList.remove(position-1);
					msgInfoList.add(position-1, messageInfo);
					//listview刷新
					msgAdapter.clearList();
					msgAdapter.setList(msgInfoList);
					taskList.setAdapter(msgAdapter);
					
					Intent intent = new Intent(WorkerMainActivity.this, MessageDetailedActivity.class);
					intent.putExtra("MessageInfo", messageInfo);
					intent.putExtra("status",cuttStatus);
					intent.putExtra("position",position);
					intent.putExtra("logId", messageInfo.getMsgId());
					startActivityForResult(intent, 101);
				}
			}
		});
		
		imgSetting=(ImageView) findViewById(R.id.imgSetting);
		imgSetting.setOnClickListener(new MyOnClickListener());
		
		btnTask = (Button) findViewById(R.id.btnTask);
		btnTask.setOnClickListener(new MyOnClickListener());
		
		btnMessgae = (Button) findViewById(R.id.btnMessgae);
		btnMessgae.setOnClickListener(new MyOnClickListener());
		// 消息列表
		relativeNothing = (RelativeLayout) findViewById(R.id.relativeNothing);
		relativeMsgCount =(RelativeLayout) findViewById(R.id.relativeMsgCount);
		tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
		imgNothing=(ImageView) findViewById(R.id.imgNothing);
	}
	
	@Override
	public boolean handleMessage(Message arg0)
	{
		return false;
	}
	
	// 获取数据
	private void getData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (tabId == 0)
				{
					// 获取项目列表，先放入局部列表，由主线程替换 projectInfos
					ArrayList<ProjectInfo> infos = new ArrayList<ProjectInfo>();
					
					Map<String, Object> map = myApplication.map;
					map.put("api_method", "get_task_list");
					try
					{
						String PATH = "https://api.decoration.example/xcgg/worker_api.php";
						String strDataInfo = HttpPostRequest.sendHttpPost(PATH, map);
						
						JSONObject dataInfo = new JSONObject(strDataInfo);
						if (!dataInfo.has("errcode"))
						{
							Message msg = new Message();
							msg.what = TASK_FAIL;
							msg.obj = "数据异常";
							mHandler.sendMessage(msg);
						}
						else
						{
							int errcode = dataInfo.getInt("errcode");
							if (errcode == 0)
							{
								String result = dataInfo.getString("result");
								JSONArray jsonArray = new JSONArray(result);
								for (int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									
									ProjectInfo info = new ProjectInfo();
									info.setProjectId(jsonObject.getInt("proj_id"));
									info.setName(jsonObject.getString("address"));
									info.setUnTaskCount(jsonObject.getInt("unwork"));
									info.setTaskingCount(jsonObject.getInt("working"));
									info.setTaskedCount(jsonObject.getInt("finish"));
									info.setImgUrl(jsonObject.getString("image"));
									info.setTaskCount(info.getUnTaskCount() + info.getTaskingCount() + info.getTaskedCount());
									infos.add(info);
								}
								mHandler.sendMessage(mHandler.obtainMessage(TASK_SUCCESS, infos));
							}
							else if (errcode == LOGON_FAILURE)
							{
								mHandler.sendEmptyMessage(LOGON_FAILURE);
							}
							else
							{
								Message message = new Message();
								message.obj = dataInfo.getString("msg");
								message.what = TASK_FAIL;
								mHandler.sendMessage(message);
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						Message message = new Message();
						message.obj = "网络异常";
						message.what = TASK_FAIL;
						mHandler.sendMessage(message);
					}
				}
				else if (tabId == 1)
				{
					// 本页数据，由主线程放入 msgInfoList（第一页时先清空）
					ArrayList<MessageInfo> pageList = new ArrayList<MessageInfo>();
					
					// 所有条数  (total==0,是进入消息界面时)
					if(pageIndex==1 || total==0 || total>msgInfoList.size())	
					{
						Map<String, Object> map = myApplication.map;
						map.put("api_method", "read_news");
						map.put("pageIndex", pageIndex);
						map.put("pageSize", pageSize);
						
						try
						{
							String PATH = "https://api.decoration.example/xcgg/worker_api.php";
							String strDataInfo = HttpPostRequest.sendHttpPost(PATH, map);
							JSONObject dataInfo = new JSONObject(strDataInfo);
							if (!dataInfo.has("errcode"))
							{
								Message msg = new Message();
								msg.what = MSG_FAIL;
								msg.obj = "数据异常";
								mHandler.sendMessage(msg);
							}
							else
							{
								int errcode = dataInfo.getInt("errcode");
								if (errcode == 0)
								{
									String result = dataInfo.getString("result");
									JSONObject object=new JSONObject(result);
									total=object.getInt("total");
									String strDate=object.getString("data");
									JSONArray jsonArray = new JSONArray(strDate);
									for (int i = 0; i < jsonArray.length(); i++)
									{
										JSONObject jsonObject = jsonArray.getJSONObject(i);
										MessageInfo msg = new MessageInfo();
										msg.setMsgId(jsonObject.getInt("logid"));// 评论所在的日志id				
										msg.setTitle(jsonObject.getString("title"));
										msg.setContent(jsonObject.getString("comment"));
										msg.setPlanTime(jsonObject.getString("comm_time"));
										msg.setStatus(jsonObject.getInt("status"));
										msg.setConfirm(jsonObject.getInt("confirm"));
										
										pageList.add(msg);
									}
									mHandler.sendMessage(mHandler.obtainMessage(MSG_SUCCESS, pageIndex, 0, pageList));
								}
								else if (errcode == LOGON_FAILURE)
								{
									mHandler.sendEmptyMessage(LOGON_FAILURE);
								}
								else
								{
									Message message=new Message();
									message.obj=dataInfo.getString("msg");
									message.what=MSG_FAIL;
									mHandler.sendMessage(message);
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
							Message message=new Message();
							message.obj="网络异常";
							message.what=MSG_FAIL;
							mHandler.sendMessage(message);
						}
					}
					else
					{
						// 已加载全部消息，直接刷新列表
						mHandler.sendEmptyMessage(MSG_SUCCESS);
					}
				}
			}
		}).start();
	}
	
	private void getNativeData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (tabId == 0)
				{
					mHandler.sendEmptyMessage(TASK_SUCCESS);
				}
				else if (tabId == 1)
				{
					mHandler.sendEmptyMessage(MSG_SUCCESS);
				}
			}
		}).start();
	}

	// 处理任务界面返回的数据
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (data != null)
		{
			if (resultCode == 101)
			{
				MessageInfo info = (MessageInfo) data.getSerializableExtra("MessageInfo");
				int position = data.getIntExtra("position", 0);
				msgInfoList.remove(position - 1);
				msgInfoList.add(position - 1, info);
				msgAdapter.notifyDataSetChanged();
			}
			else if (resultCode == 102)
			{
				// 处理返回的数据
				int projectId = data.getIntExtra("ProjectId", 0);
				int taskingCount = data.getIntExtra("TaskingCount", 0);
				int taskedCount = data.getIntExtra("TaskedCount", 0);
				for (int i = 0; i < projectInfos.size(); i++)
				{
					ProjectInfo info = projectInfos.get(i);
					if (projectId == info.getProjectId())
					{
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
				if (taskAdapter == null)
				{
					taskAdapter = new MyTaskAdapter();
				}
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	// 项目列表下拉刷新（获取新数据）
	class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh()
		{
			pageIndex = 1;
			getData();
		}
	}

	// 项目列表上拉加载（获取更多数据）
	class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh()
		{
			if (tabId == 1)
			{
				if(total!=0)
				{
					int num=0;
					if(total%pageSize==0)
					{
						num=total/pageSize;
					}
					else
					{
						num=total/pageSize+1;
					}
					
					if(pageIndex<num)
					{
						pageIndex++;
					}
				}
				Log.e("total",total+"");
				Log.e("pageIndex",pageIndex+"");
			}
			getData();
		}
	}

	class MyTaskAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<ProjectInfo> projectInfos;

		public void setList(ArrayList<ProjectInfo> projectInfos)
		{
			if (projectInfos != null)
			{
				this.projectInfos = (ArrayList<ProjectInfo>) projectInfos
						.clone();
				this.notifyDataSetChanged();
			}
		}

		public void clearList()
		{
			if (projectInfos != null)
			{
				projectInfos.clear();
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return (projectInfos == null) ? 0 : projectInfos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return projectInfos.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			inflater = LayoutInflater.from(WorkerMainActivity.this);
			ViewHolderTask holder = null;
			if (convertView == null)
			{
				holder = new ViewHolderTask();
				convertView = inflater.inflate(R.layout.worker_main_task_item, null);
				holder.imgDecoration = (RoundImageView) convertView.findViewById(R.id.imgDecoration);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvTask = (TextView) convertView.findViewById(R.id.tvTask);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderTask) convertView.getTag();
			}
			ProjectInfo projectInfo = projectInfos.get(position);
			holder.tvTitle.setText(projectInfo.getName());
			String task= "<font color=#666666>任务数:</font><font color=#000000>" + projectInfo.getTaskCount() + "</font>"  + "&nbsp;&nbsp;" + "<font color=#666666>进行中:</font><font color=#ea5413>" + projectInfo.getTaskingCount() + "</font>"+ "&nbsp;&nbsp;" + "<font color=#666666>已完成:</font><font color=#009a44>" + projectInfo.getTaskedCount() + "</font>";
			holder.tvTask.setText(Html.fromHtml(task));
			
			// 显示图片
			final String path ="http://uploads.decoration.example/" + projectInfo.getImgUrl();
			
			 final ViewHolderTask taskHolder = holder;
			 holder.imgDecoration.setTag(path);// 行被复用后，迟到的图片不再显示
			 Drawable drawable = mAsyncImageLoader.loadDrawable(path, ImageUtil.getSavePath(WorkerMainActivity.this, "workTask"), position,new AsyncImageLoaderThumbnails.ImageCallback()
	                {
	                    @Override
	                    public void imageLoaded(Object imageDrawable, String imageUrl,int position)
	                    {
	                        System.out.println("imageDrawable="+imageDrawable);
	                        if (!path.equals(taskHolder.imgDecoration.getTag()))
	                        {
	                            return;
	                        }
	                        if (imageDrawable != null)
	                        {
	                            taskHolder.imgDecoration.setImageDrawable((Drawable) imageDrawable);
	                        }
	                        else
	                        {
	                        	taskHolder.imgDecoration.setImageResource(R.drawable.default_icon);
	                        }
	                    }
	                });
			if (drawable != null)
            {
				holder.imgDecoration.setImageDrawable(drawable);
            }
            else
            {
            	holder.imgDecoration.setImageResource(R.drawable.default_icon);
            }
			return convertView;
		}
	}

	private Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case TASK_SUCCESS:
				Log.e(TAG,"-------SUCESS------------");
				if (msg.obj != null)
				{
					projectInfos.clear();
					projectInfos.addAll((ArrayList<ProjectInfo>) msg.obj);
				}
				taskList.onRefreshComplete();
				if (taskAdapter == null)
				{
					taskAdapter = new MyTaskAdapter();
				}
				taskAdapter.clearList();
				taskAdapter.setList(projectInfos);
				taskList.setAdapter(taskAdapter);
				taskAdapter.notifyDataSetChanged();
				if (projectInfos == null || projectInfos.size() == 0)
				{
					relativeNothing.setVisibility(View.VISIBLE);
					taskList.setVisibility(View.GONE);
					imgNothing.setImageResource(R.drawable.icon_task_nothing);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
					taskList.setVisibility(View.VISIBLE);
				}
				
				taskList.changeHeaderViewByState(PullToRefreshListView_Both.DONE, true);
				
				break;
			case TASK_FAIL:
				taskList.onRefreshComplete();
				String taskResult = (String) msg.obj;
				Toast.makeText(WorkerMainActivity.this, taskResult,Toast.LENGTH_LONG).show();
				break;
			case MSG_SUCCESS:
				Log.e(TAG,"-------SUCESS------------");
				if (msg.obj != null)
				{
					if (msg.arg1 == 1)
					{
						msgInfoList.clear();
					}
					msgInfoList.addAll((ArrayList<MessageInfo>) msg.obj);
				}

				taskList.onRefreshComplete();
				if (msgAdapter == null)
				{
					msgAdapter = new MyMessageAdapter();
				}
				msgAdapter.clearList();
				msgAdapter.setList(msgInfoList);
				taskList.setAdapter(msgAdapter);
				msgAdapter.notifyDataSetChanged();
				if (msgInfoList == null || msgInfoList.size() == 0)
				{
					relativeNothing.setVisibility(View.VISIBLE);
					taskList.setVisibility(View.GONE);
					imgNothing.setImageResource(R.drawable.icon_message_nothing);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
					taskList.setVisibility(View.VISIBLE);
				}
				
				taskList.changeHeaderViewByState(PullToRefreshListView_Both.DONE, true);
				
				break;
			case MSG_FAIL:

				taskList.onRefreshComplete();
				Toast.makeText(WorkerMainActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case LOGON_FAILURE:
				Toast.makeText(WorkerMainActivity.this, "登录失效，请重新登录",Toast.LENGTH_LONG).show();
				Intent intent = new Intent(WorkerMainActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			return false;
		}
	});

	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.imgSetting:
				Intent intent = new Intent(WorkerMainActivity.this,SettingActivity.class);
				startActivity(intent);
				finish();
				break;
				
			case R.id.btnTask:
				tabId = 0;
				taskList.changeHeaderViewByState(PullToRefreshListView_Both.REFRESHING, true);
				btnMessgae.setBackgroundColor(Color.parseColor("#00000000"));
				btnMessgae.setTextColor(Color.parseColor("#666666"));
				btnTask.setBackgroundResource(R.drawable.check_btn);
				btnTask.setTextColor(Color.parseColor("#ffffff"));
				if (projectInfos != null && projectInfos.size() > 0){
					getNativeData();
				}else {
					getData();
				}
				break;
			case R.id.btnMessgae:
				tabId = 1;
				taskList.changeHeaderViewByState(PullToRefreshListView_Both.REFRESHING, true);
				btnTask.setBackgroundColor(Color.parseColor("#00000000"));
				btnTask.setTextColor(Color.parseColor("#666666"));
				btnMessgae.setBackgroundResource(R.drawable.check_btn);
				btnMessgae.setTextColor(Color.parseColor("#ffffff"));
				
				if (msgInfoList != null && msgInfoList.size() > 0){
					getNativeData();
				}else {
					getData();
				}
			
				//消息数量广播
				myApplication.msgCount=0;
				relativeMsgCount.setVisibility(View.GONE);
				tvMsgCount.setText("");
				
				break;
			}
		}
	}

	class MyMessageAdapter extends BaseAdapter
	{

		private ArrayList<MessageInfo> msgInfoList;
		private LayoutInflater inflater;

		public void setList(ArrayList<MessageInfo> msgInfoList)
		{
			if (msgInfoList != null)
			{
				this.msgInfoList = (ArrayList<MessageInfo>) msgInfoList.clone();
				this.notifyDataSetChanged();
			}
		}

		public void clearList()
		{
			if (msgInfoList != null)
			{
				msgInfoList.clear();
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return (msgInfoList == null) ? 0 : msgInfoList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return msgInfoList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			inflater = LayoutInflater.from(WorkerMainActivity.this);
			ViewHolderMessage holder = null;
			if (convertView == null)
			{
				holder = new ViewHolderMessage();
				convertView = inflater.inflate(R.layout.worker_main_msg_item,null);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvDetailed = (TextView) convertView.findViewById(R.id.tvDetailed);
				holder.tvDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderMessage) convertView.getTag();
			}
			
			MessageInfo msg = msgInfoList.get(position);
			String strTitle = msg.getTitle();
			
			String strDetail="";
			if (strTitle.indexOf("(")>=0)
			{
				String[] arr=strTitle.split("\\(");
				strTitle=arr[0];
				strDetail="（"+arr[1].substring(0, arr[1].length()-1)+"）";
			}
			else if (strTitle.indexOf("（")>=0)
			{
				String[] arr=strTitle.split("（");
				strTitle=arr[0];
				strDetail="（"+arr[1].substring(0, arr[1].length()-1)+"）";
			}
			
			holder.tvTitle.setText(strTitle);
			holder.tvDetailed.setText(strDetail);
			
			
			String strContent=msg.getContent();
			if(strContent!=null && !"".equals(strContent) && strContent.length()>50)
			{
				strContent=strContent.substring(0, 49)+"...";
			}
			holder.tvContent.setText(strContent);
			
			holder.tvDateTime.setText(msg.getPlanTime());
			
			return convertView;
		}
	}

	class ViewHolderTask
	{
		RoundImageView imgDecoration;
		TextView tvTitle;
		TextView tvTask;
	}

	class ViewHolderMessage
	{
		TextView tvTitle;
		TextView tvContent;
		TextView tvDetailed;
		TextView tvDateTime;
	}
	
	class MyMessageCountReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(myApplication.msgCount!=0){
				relativeMsgCount.setVisibility(View.VISIBLE);
				tvMsgCount.setText(myApplication.msgCount+"");
			}else{
				relativeMsgCount.setVisibility(View.GONE);
			}
		}
	}


}
