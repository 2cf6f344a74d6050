/*
 * Shows a paged, pull-to-refresh list of team task logs for one project, each with its status,
 * progress, photos and comments, and lets the user expand comments, open photos and add a comment.
 * getData runs a request on a two-thread pool and parses one page into local lists. It posts a
 * merge of those lists into detailedInfos and CommentMap to the main-thread handler, then sends
 * SUCCESS, FAIL or LOGON_FAILURE to the same handler, which rebinds MyTeamTaskAdapter and
 * positions the list. Pulling down resets pageIndex and pulling up advances it before getData
 * runs. Row views carry position-based tags, and mPosition records the row that opened a child
 * screen, so the handler and onActivityResult can find a visible row's views later.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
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

import com.priteza.bean.Comment;
import com.priteza.bean.FileInfo;
import com.priteza.bean.LogInfo;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.bean.WorkerType;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.face.FaceConversionUtil;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.MyGridView;
import com.priteza.util.MyListView;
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

/**
 * @category 察看团队任务日志详细 
 */
public class TeamTaskActivity extends Activity
{
	private static final String TAG = "manager---TeamTaskActivity";
	/**
	 * Two worker threads are shared by the page loads and the one-off emoticon load; onDestroy
	 * shuts them down.
	 */
	private ExecutorService pool = Executors.newFixedThreadPool(2);
	private MyApplication myApplication;
	private static final int SUCCESS = 1;						//服务器访问成功
	private static final int FAIL = 2;						//服务器访问失败
	private static final int WORKERTYPE_SUCCESS = 3;		//单位类型接口成功
	private static final int WORKERTYPE_FAIL = 4;			//单位类型接口失败
	private static final int COMMENT_MORE = 5;				//加载更多评论或者隐藏更多评论
	/**
	 * This is also the server's errcode value for an expired session, and getData forwards it
	 * unchanged as the message code.
	 */
	private static final int LOGON_FAILURE = 10002;			//登录失效
	
	private RelativeLayout relativeNothing;
	private RelativeLayout relativeaContent;
	
	private ImageView imgBack;
	private TextView tvTitle;
	private Button btnSbumit;
	private ImageView imgNothing;
	private TextView tvUpdated;
	
	private PullToRefreshListView_Both teamTaskList;						//刷新列表
	private MyTeamTaskAdapter teamTaskAdapter;								//数据适配
	
	private String title;						  //标题	
	private int projectId; 						 //项目Id
	/**
	 * Row index of the log whose comment button or photo was tapped last; onActivityResult reads
	 * it to find that row's data and views.
	 */
	private int mPosition;
	/**
	 * FootRefresh sets it, and the handler clears it after it has repositioned the list.
	 */
	private boolean flat = false;				//是上拉还是下拉 true：上拉  false:下拉
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	
	/**
	 * Holds every comment of each log, keyed by log id, while each LogInfo keeps only its first
	 * three; getView expects an entry for every log it shows.
	 */
	private HashMap<Integer,ArrayList<Comment>> CommentMap = new HashMap<Integer, ArrayList<Comment>>();  //每条日志的评论
	/**
	 * true means the log's comments are expanded; a log has no entry until its row is first drawn.
	 */
	private HashMap<Integer,Boolean> isMoreMap = new HashMap<Integer, Boolean>();//表示展开还是隐藏
	
	private ArrayList<ProjectDetailedInfo> detailedInfos = new ArrayList<ProjectDetailedInfo>(); //服务器或本地数据
	private ArrayList<ProjectDetailedInfo> nativeList = new ArrayList<ProjectDetailedInfo>(); //本地数据
	private ArrayList<WorkerType> list = new ArrayList<WorkerType>(); //单位类型

	/**
	 * Count of logs across all pages as reported by the server, not the size of one page.
	 */
	private int total = 0;  //日志总数
	/**
	 * Pages are counted from 1.
	 */
	private int pageIndex = 1; //获取的当前页
	private int pageSize = 10; //每一页的个数
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_teamtask_detailed);
		myApplication = (MyApplication) getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		// ProjectId falls back to 0 when the extra is missing.
		title = getIntent().getStringExtra("Ttitle");
		projectId = getIntent().getIntExtra("ProjectId", 0);
		
		// initView has to run first, because changeHead and the refresh listeners use the views it
		// looks up.
		initView();
		
		changeHead(0);
		// Starts loading the first page, because pageIndex is still 1.
		getData();
		
		// Loads the local emoticon data on the pool rather than on the main thread.
		Runnable faceRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
				//获取本地表情
		 		FaceConversionUtil.getInstace().getFileText(getApplication());
			}
		};
		pool.execute(faceRunnable);
	}
	
	private void initView()
	{
		imgBack = (ImageView) findViewById(R.id.imgBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnSbumit = (Button) findViewById(R.id.btnSbumit);
		teamTaskList = (PullToRefreshListView_Both) findViewById(R.id.teamTaskList);
		relativeNothing = (RelativeLayout) findViewById(R.id.relativeNothing);
		imgNothing = (ImageView) findViewById(R.id.imgNothing);
		relativeaContent = (RelativeLayout) findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);
		
		// The submit button is hidden on this screen, and MyOnClickListener has no case for it.
		btnSbumit.setVisibility(View.GONE);
		btnSbumit.setText("");
		btnSbumit.setBackgroundResource(R.drawable.btn_task_typ_draw);
		tvTitle.setText(title);
		
		imgBack.setOnClickListener(new MyOnClickListener());
		btnSbumit.setOnClickListener(new MyOnClickListener());
		tvTitle.setOnClickListener(new MyOnClickListener());
		// HeadRefresh handles the pull down and FootRefresh handles the pull up.
		teamTaskList.setOnRefreshListener(new HeadRefresh(), new FootRefresh());
		// Lets children inside a row, such as the comment button, take focus and clicks.
		teamTaskList.setItemsCanFocus(true); //设置 listview 居然item  和list相关效果
	}
	
	private void changeHead(int type)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		
		// Type 0 shows the relativeaContent block, which onCreate does before the first load; any
		// other type hides it. Both types stamp the current time as the last update.
		if(type == 0)
		{
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + date);
		}
		else
		{
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + date);
		}
	}
	
	/**
	 * 获取所有日志信息
	 */
	private void getData()
	{
		// Copies pageIndex at call time, so the worker and the later merge use the page that was
		// requested even if pageIndex changes before the reply arrives.
		final int page = pageIndex; //本次加载的页
		Runnable run = new Runnable()
		{
			@Override
			public void run() 
			{
				// Once total is known and every log is already held, a request for a later page
				// skips the network and only re-renders. For example, with total 22 and 22 logs
				// held, page 3 sends SUCCESS at once. Page 1 is always fetched again.
				if((page != 1 && total != 0 && total <= detailedInfos.size()))
				{
					mHandler.sendEmptyMessage(SUCCESS);
				}
				else
				{
					//获取日志
					Map<String, Object> map = new HashMap<String, Object>();
					// Common parameters from the application map go in first, and the
					// call-specific keys are added after them.
					map.putAll(myApplication.map);
					map.put("api_method", "get_team_info");
					map.put("plan_id", projectId);
					map.put("pageIndex", page);
					map.put("pageSzie", pageSize);
					try 
					{
						String resultObj = HttpPostRequest.sendHttpPost("https://api.builder.example/xcgg/foreman_api.php", map);
						JSONObject result = new JSONObject(resultObj);
						int errcode = result.getInt("errcode");//返回状态码
						if(errcode == 0)
						{
							String strData = result.getString("result");
							JSONObject resultData = new JSONObject(strData);
							final int pageTotal = resultData.getInt("total");
							Log.i(TAG, "日志总数："+pageTotal);
							//本页先放在局部列表里，交给主线程再并入
							final ArrayList<ProjectDetailedInfo> pageInfos = new ArrayList<ProjectDetailedInfo>();
							final HashMap<Integer,ArrayList<Comment>> pageComments = new HashMap<Integer, ArrayList<Comment>>();
							JSONArray arrData = resultData.getJSONArray("data");
							Log.i(TAG, arrData.toString());
							for(int i = 0; i < arrData.length(); i++)
							{
								JSONObject logObj = arrData.getJSONObject(i);
								
								Log.i(TAG, logObj.toString());
								
								ProjectDetailedInfo currInfo = new ProjectDetailedInfo();
								currInfo.setProjectId(logObj.getInt("progress_id"));
								currInfo.setProgressName(logObj.getString("progress_name"));
								currInfo.setLogUid(logObj.getInt("progress_uid")); //加入每条日志的uid
								currInfo.setCreateName(logObj.getString("real_name"));
								
								LogInfo logInfo = new LogInfo();
								logInfo.setLogId(logObj.getInt("log_id"));
								logInfo.setPlanId(logObj.getInt("progress_id"));
								logInfo.setStatus(logObj.getInt("status"));
								logInfo.setProgress(logObj.getInt("percent"));
								logInfo.setContent(logObj.getString("content"));
								logInfo.setLogTime(logObj.getString("log_time"));
								
								// The file and comment fields arrive as strings that hold JSON
								// arrays, so each one is parsed a second time.
								String strFile = logObj.getString("file");
								ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
								JSONArray arrFile = new JSONArray(strFile);
								for(int j = 0; j < arrFile.length(); j++)
								{
									JSONObject fileObj = arrFile.getJSONObject(j);
									
									FileInfo fileInfo = new FileInfo();
									fileInfo.setId(fileObj.getInt("file_id"));
									fileInfo.setPath(fileObj.getString("file_name"));
									fileInfo.setDescription(fileObj.getString("desc"));
									fileInfo.setZanId(fileObj.getString("zan_id"));
									fileInfos.add(fileInfo);
								}
								logInfo.setImgFileList(fileInfos);
								
								ArrayList<Comment> comments = new ArrayList<Comment>();
								ArrayList<Comment> commentMore = new ArrayList<Comment>(); //新建表示更多的评论
								String strComment = logObj.getString("comment");
								JSONArray arrComment = new JSONArray(strComment);
								for (int j = 0; j < arrComment.length(); j++)
								{
									JSONObject commentObj = arrComment.getJSONObject(j);
									
									Comment comment = new Comment();
									comment.setLogId(commentObj.getInt("log_id"));
									comment.setUserName(commentObj.getString("real_name"));
									comment.setComment(commentObj.getString("content"));
									comment.setCreatTime(commentObj.getString("ctime"));
									comment.setUserId(commentObj.getInt("uid"));
								
									// For example, with 5 comments the LogInfo keeps the first 3
									// for the collapsed view, and all 5 go into commentMore for
									// CommentMap.
									if(j < 3) //只显示3条评论
									{
										comments.add(comment);
									}
									
									commentMore.add(comment); //加入全部评论
								}
								logInfo.setComments(comments);
								currInfo.setLogInfo(logInfo);
								
								pageInfos.add(currInfo);
								
								// Keyed by log id, so a later log with the same id on the page
								// overwrites the earlier entry.
								pageComments.put(logInfo.getLogId(), commentMore);  //封装每条日志下的所有评论
							}
							// The merge runs on the main thread, where the adapter and handler
							// read these lists. It is posted before the SUCCESS message to the
							// same queue, so it runs first and SUCCESS sees the new rows.
							mHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Page 1 replaces what is held, and any other page appends to
									// it.
									if(page == 1)
									{
										detailedInfos.clear();
										CommentMap.clear();
									}
									total = pageTotal;
									detailedInfos.addAll(pageInfos);
									CommentMap.putAll(pageComments);
									nativeList.addAll(detailedInfos);
								}
							});
							mHandler.sendEmptyMessage(SUCCESS);
						}
						else if(errcode == LOGON_FAILURE)
						{
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}
						else 
						{
							// The server's own msg text is carried to the FAIL toast.
							Message msg = new Message();
							msg.what = FAIL;
							msg.obj = result.get("msg");
							mHandler.sendMessage(msg);
						}
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = "网络异常";
						mHandler.sendMessage(msg);
					}
				}
			}
		};
		pool.execute(run);
	}
	
	/**
	 * Created while the activity is being built on the main thread, so every list and view change
	 * from the workers runs here.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case SUCCESS:
				Log.e(TAG, "-------SUCESS------------");
				//刷新完成
				teamTaskList.onRefreshComplete();
				//绑定适配器
				if(teamTaskAdapter == null)
				{
					teamTaskAdapter = new MyTeamTaskAdapter();
				}
				// Empties the adapter's copy and then gives it a fresh clone of detailedInfos;
				// setting the adapter again redraws every row.
				teamTaskAdapter.clearList();
				
				teamTaskAdapter.setList(detailedInfos);
				teamTaskList.setAdapter(teamTaskAdapter);
				teamTaskAdapter.notifyDataSetChanged();
				//定位
				if(flat)
				{
					//当总数不能被pageSize整除并且最后一页比如22个，总共是20时，最后一行方向为最后一页时，选择当前索引为最后一条
					if(((pageIndex - 1) >= 1) && ((pageIndex*pageSize)!= total))
					{
						// For example, with pageIndex 2 and total 22, 2*10 is 20, which is not 22,
						// so the list selects index 10, the first row of the new page. When
						// pageIndex*pageSize equals total (such as 2 and 20), or on page 1, the
						// list selects the last row instead.
						teamTaskList.setSelection((pageIndex-1)*pageSize);
						flat = false;
					}
					else if(detailedInfos.size() > 0)
					{
						teamTaskList.setSelection(teamTaskList.getCount()-1);
						flat = false;
					}
				}
				
				//判断是否显示空白图片
				if(detailedInfos == null || detailedInfos.size() == 0)
				{
					relativeNothing.setVisibility(View.VISIBLE);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
				}
				
				// Hides the header block now that a load has finished.
				changeHead(1);
				break;
			case FAIL:
				Log.e(TAG, "-------FAIL------------");
				//刷新完成
				teamTaskList.onRefreshComplete();
				//下一页没有加载到，页码退回，下次上拉重新加载这一页
				if(pageIndex > 1 && detailedInfos.size() <= (pageIndex - 1) * pageSize)
				{
					// For example, with pageIndex 3 and only 20 logs held, 20 <= 20, so pageIndex
					// drops back to 2.
					pageIndex--;
				}
				//绑定适配器
				if(teamTaskAdapter == null)
				{
					teamTaskAdapter = new MyTeamTaskAdapter();
				}
				teamTaskAdapter.clearList();
				teamTaskAdapter.setList(detailedInfos);
				teamTaskList.setAdapter(teamTaskAdapter);
				teamTaskAdapter.notifyDataSetChanged();
				
				// A failed pull up still scrolls to the last row that is held.
				if(flat && detailedInfos.size() > 0)
				{
					teamTaskList.setSelection(teamTaskList.getCount()-1);
					flat = false;
				}
				
				//判断是否显示空白图片
				if(detailedInfos == null || detailedInfos.size() == 0)
				{
					relativeNothing.setVisibility(View.VISIBLE);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
				}
				
				changeHead(1);
				
				Toast.makeText(TeamTaskActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case COMMENT_MORE: 
				//显示或者隐藏更多评论
				String str = (String) msg.obj;
				Log.i(TAG, str);
				String[] objs = str.split(";");
				int logId = Integer.parseInt(objs[0]);
				int position = Integer.parseInt(objs[1]);
				// These tags are set in getView. Only rows that currently have views are found, so
				// for an off-screen row both lookups return null and nothing changes.
				MyListView commentListView = (MyListView) teamTaskList.findViewWithTag(position);
				TextView tvCommentMore = (TextView) teamTaskList.findViewWithTag(position+"_commMore");
				if(commentListView != null && tvCommentMore != null)
				{
					MyCommentAdapter adapter = (MyCommentAdapter) commentListView.getAdapter();
					adapter.clearList();				
					String strMore = null;
					ArrayList<Comment> allComments = CommentMap.get(logId);
					// true means the comments are expanded, so this branch collapses them back to
					// the first three. getView shows the more row only for logs with more than
					// three comments.
					if(isMoreMap.get(logId))
					{
						Log.e(TAG, "<-----隐藏评论---->");
						strMore = "还有"+(allComments.size()-3)+"条评论，点击加载更多";
						for(int i = 0; i < 3; i++)
						{
							// add appends to the adapter's own list, and setList replaces that
							// list with a clone of it.
							adapter.setList(adapter.add(allComments.get(i)));
						}
						isMoreMap.put(logId, false);
						// Scrolls back to the row, because collapsing shortens it.
						teamTaskList.setSelection(position+1);
					}
					else
					{
						Log.e(TAG, "<-----加载更多评论---->");
						Log.i(TAG, allComments.toString());
						for(int i = 0; i < allComments.size(); i++)
						{
							adapter.setList(adapter.add(allComments.get(i)));
						}
						strMore = "点击隐藏评论";
						isMoreMap.put(logId, true);
					}
					strMore = "<font color=#ea5413>"+strMore+"</font>";
					tvCommentMore.setText(Html.fromHtml(strMore));
					commentListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				break;
			case LOGON_FAILURE:
				// On an expired session, opens the login screen and closes this one.
				Toast.makeText(TeamTaskActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(TeamTaskActivity.this, LoginActivity.class));
				finish();
				break;
			default:
				break;
			}
			return false;
		}
	});
	/**
	 * 头部刷新
	 */
	class HeadRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh() 
		{
			Log.e(TAG, "------onRefresh----------");
			// Goes back to the first page; the merge in getData then clears the old rows.
			pageIndex = 1;
			getData();
		}
	}
	
	/**
	 * 底部刷新
	 */
	class FootRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh() 
		{
			Log.e(TAG, "------onRefresh----------");
			if(total != 0)
			{
				// Page count is total divided by pageSize, rounded up; for example, 22 logs give 3
				// pages. pageIndex stays on the last page, so getData takes its no-network branch.
				int num = total%pageSize==0?total/pageSize:total/pageSize + 1;
				if(pageIndex < num)
				{
					pageIndex++;
				}
			}
			Log.e(TAG, "当前总日志数："+total);
			Log.e(TAG, "当前页数："+pageIndex);
			// Tells the handler to reposition the list after this load.
			flat = true;
			getData();
		}
	}
	
	/**
	 * 团队任务日志信息listview 适配
	 *
	 */
	private class MyTeamTaskAdapter extends BaseAdapter
	{
		private LayoutInflater inflater; 
		private ArrayList<ProjectDetailedInfo> detailedInfos;

		public void setList(ArrayList<ProjectDetailedInfo> detailedInfos)
		{
			if(detailedInfos != null)
			{
				// The clone is shallow, so the adapter and the activity share the same
				// ProjectDetailedInfo objects, and changes to a LogInfo show in both.
				this.detailedInfos = (ArrayList<ProjectDetailedInfo>) detailedInfos.clone();
				this.notifyDataSetChanged();
			}
		}
		
		public void clearList()
		{
			if(detailedInfos != null)
			{
				detailedInfos.clear();
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() 
		{
			return detailedInfos == null ? 0 : detailedInfos.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return detailedInfos.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			inflater = LayoutInflater.from(TeamTaskActivity.this);
			ViewHolder holder;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.manager_teamtask_detailed_item, null);
				holder = new ViewHolder();
				holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
				holder.tvTaskTitle = (TextView) convertView.findViewById(R.id.tvTaskTitle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.gridImg = (MyGridView) convertView.findViewById(R.id.gridImg);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
				holder.tvProgressValue = (TextView) convertView.findViewById(R.id.tvProgressValue);
				holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tvCreateTime);
				holder.listComment = (MyListView) convertView.findViewById(R.id.listComment);
				holder.btnComment = (Button) convertView.findViewById(R.id.btnComment);
				holder.relativeMore = (RelativeLayout) convertView.findViewById(R.id.relativeMore);
				holder.tvCommMore = (TextView) convertView.findViewById(R.id.tvCommMore);
				holder.relativeContent = (RelativeLayout) convertView.findViewById(R.id.relativeContent);
				holder.linearDivider = (LinearLayout) convertView.findViewById(R.id.linearDivider);
				holder.commentAdapter = new MyCommentAdapter();
				holder.imgAdapter = new MyImgAdapter();
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			ProjectDetailedInfo detailedInfo = detailedInfos.get(position);
			
			// Each view kind gets its own tag form: the comment list uses the position, the photo
			// grid uses position plus "_tag", and the more label uses position plus "_commMore".
			// The handler and onActivityResult look up views by these tags.
			holder.listComment.setTag(position);			//设置listview 的tag 便于刷新
			holder.gridImg.setTag(position + "_tag");
			holder.tvCommMore.setTag(position+"_commMore"); //便于刷新评论
			
			LogInfo logInfo = detailedInfo.getLogInfo();
			String str = TextUtil.toDBC(logInfo.getContent());
			holder.tvUserName.setText(detailedInfo.getCreateName());
			holder.tvTaskTitle.setText(detailedInfo.getProgressName());
			holder.tvContent.setText(str);
			
			String strStatus = "";
			String strProgressValue = "";
			final int logId = logInfo.getLogId();
			final int logUid = detailedInfo.getLogUid();//日志对应的uid
			// Status codes 1 to 4 choose the label and its colour; any other value leaves both
			// texts empty.
			switch (logInfo.getStatus()) {
			case 1://未开始
				strStatus = "<font color=#666666>未开始</font>";
				strProgressValue = "<font color=#666666>"+logInfo.getProgress()+"%"+"</font>";
				break;
			case 2://进行中
				strStatus = "<font color=#e95412>进行中</font>";
				strProgressValue = "<font color=#e95412>"+logInfo.getProgress()+"%"+"</font>";
				break;
			case 3://已完成
				strStatus = "<font color=#009a44>已完成</font>";
				strProgressValue = "<font color=#009a44>"+logInfo.getProgress()+"%"+"</font>";
				break;
			case 4://延期
				strStatus = "<font color=#e40000>延期</font>";
				strProgressValue = "<font color=#e40000>"+logInfo.getProgress()+"%"+"</font>";
				break;
			default:
				break;
			}
			holder.tvStatus.setText(Html.fromHtml(strStatus));
			holder.tvProgressValue.setText(Html.fromHtml(strProgressValue));
			holder.tvCreateTime.setText(logInfo.getLogTime());
			
			//评论
			ArrayList<Comment> comments = logInfo.getComments();
	
			
			// The comment area is hidden when the collapsed list is empty.
			if(comments != null && comments.size() > 0)
			{
				holder.relativeContent.setVisibility(View.VISIBLE);
				holder.listComment.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.relativeContent.setVisibility(View.GONE);
				holder.listComment.setVisibility(View.GONE);
			}
			
			//第一次加入默认是隐藏
			if(!isMoreMap.containsKey(logId))
			{
		    	isMoreMap.put(logId, false);
			}
			
			// Counts the full comment list from CommentMap, not the three kept for the collapsed
			// view, to decide whether to show the expand toggle.
			int count = CommentMap.get(detailedInfo.getLogInfo().getLogId()).size();
			if(count > 3)
			{
				holder.relativeMore.setVisibility(View.VISIBLE);
				String strMore = null;
				if(isMoreMap.get(logId))
				{
					strMore = "点击隐藏评论";
					holder.commentAdapter.setList(CommentMap.get(logInfo.getLogId()));
					
				}
				else
				{
					// For example, with 5 comments the label reports 2 hidden.
					strMore = "还有"+(count-3)+"条评论，点击加载更多";
					holder.commentAdapter.setList(comments);
				}
				
				Log.i(TAG, "当前项position:"+position+"标志：" + isMoreMap.get(logId));
				
				Log.e(TAG, holder.commentAdapter.comments.toString());
				
				
				strMore = "<font color=#ea5413>"+strMore+"</font>";
				holder.tvCommMore.setText(Html.fromHtml(strMore));
			}
			else
			{
				holder.relativeMore.setVisibility(View.GONE);
				holder.commentAdapter.setList(comments);
			}
			
			holder.listComment.setAdapter(holder.commentAdapter);
			
			final int index = position; //使下面onlick中索引无错乱
			holder.btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// Records the row so that onActivityResult can attach the new comment to it.
					mPosition = index;
					Intent intent = new Intent(TeamTaskActivity.this, TeamTaskCommentActivity.class);
					intent.putExtra("logId", logId);
					intent.putExtra("planId", projectId);
					intent.putExtra("logUid", logUid);
					
					// TeamTaskCommentActivity has to finish with result code 500 and the comment
					// extras for onActivityResult to pick the comment up.
					startActivityForResult(intent,500);
				}
			});
				
			//加载更多或者隐藏更多评论
			holder.relativeMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) 
				{
					Message msg = new Message();
					msg.what = COMMENT_MORE;
					// Joins the log id and the row position with ";"; the COMMENT_MORE case in the
					// handler splits them apart again.
					msg.obj = logId+";"+index;
					mHandler.sendMessage(msg);
				}
			});
						
			//加载图片
			ArrayList<FileInfo> imgUrls = logInfo.getImgFileList();
			
			if(imgUrls != null && imgUrls.size() > 0)
			{
				//绑定适配器
				holder.imgAdapter.setList(imgUrls,position); //记录所在日志的位置
				holder.gridImg.setAdapter(holder.imgAdapter);
			}
			else
				holder.gridImg.setAdapter(null);// 复用的卡片不留上一条日志的图片
			return convertView;
		}
		
	}
	
	
	/**
	 * Per-row view cache; each row also keeps its own comment and image adapters, which are reused
	 * when the row view is recycled.
	 */
	class ViewHolder
	{
		TextView tvUserName;
		TextView tvTaskTitle;
		TextView tvContent;
		MyGridView gridImg;
		TextView tvStatus;
		TextView tvProgressValue;
		TextView tvCreateTime;
		MyListView listComment;
		Button btnComment;
		RelativeLayout relativeMore;
		TextView tvCommMore;
		RelativeLayout relativeContent;
		LinearLayout linearDivider;
		
		MyImgAdapter imgAdapter;
		MyCommentAdapter commentAdapter;
	}
	
	
	/**
	 * 评论内容适配
	 *
	 */
	class MyCommentAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Comment> comments;
		
		public void setList(ArrayList<Comment> comments)
		{
			if(comments != null)
			{
				this.comments = (ArrayList<Comment>) comments.clone();
			}
			this.notifyDataSetChanged();
		}
		
		public void clearList()
		{
			if(comments != null)
			{
				comments.clear();
			}
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() 
		{
			return comments.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) 
		{
			inflater = LayoutInflater.from(TeamTaskActivity.this);
			ViewHolderComment holder;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.manager_teamtask_comment_item, null);
				holder = new ViewHolderComment();
				holder.tvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
				holder.relativeSpace = (RelativeLayout) convertView.findViewById(R.id.relativeSpace);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolderComment) convertView.getTag();
			}
			Comment comment = comments.get(position);
			//设置评论者名字颜色
			String strCom = comment.getUserName();
			// The current user's own comments get their name in a different colour from everyone
			// else's.
			if(myApplication.userInfo.getUid() == comment.getUserId())
			{
				strCom = "<font color=#ea5413>"+strCom+"</font>";
			}
			else
			{
				strCom = "<font color=#576b95>"+strCom+"</font>";
			}
			holder.tvUserName.setText(Html.fromHtml(strCom));
			
			holder.tvTime.setText(comment.getCreatTime());
			//设置评论内容
			SpannableString spannableString = FaceConversionUtil.getInstace().
					getExpressionString(TeamTaskActivity.this, 
							comment.getComment());
			holder.tvComment.setText(spannableString);
			
			
			// Shown first, because recycled views may carry a hidden divider, and then hidden
			// again only after the last comment.
			holder.relativeSpace.setVisibility(View.VISIBLE);
			if(position+1 == comments.size())
			{
				holder.relativeSpace.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Returns the adapter's own list so the caller can pass it straight to setList.
		 */
		private ArrayList<Comment> add(Comment comment)
		{
			comments.add(comment);
			return comments;
		}
		
	}
	
	class ViewHolderComment
	{
		TextView tvUserName;
		TextView tvTime;
		TextView tvComment;
		RelativeLayout relativeSpace;
	}
	
	
	/**
	 * 图片适配
	 *
	 */
	private class MyImgAdapter extends BaseAdapter
	{

		private LayoutInflater inflater;
		private ArrayList<FileInfo> imgUrlList;
		/**
		 * Row index of the log that owns these photos, used when a photo is tapped.
		 */
		private int currPosition;
		public void setList(ArrayList<FileInfo> imgUrlList, int currPosition)
		{
			if(imgUrlList != null)
			{
				this.imgUrlList = (ArrayList<FileInfo>) imgUrlList.clone();
				this.currPosition = currPosition;//便于计算
				this.notifyDataSetChanged();
			}
		}
		
		public void clearList()
		{
			if(imgUrlList != null)
			{
				imgUrlList.clear();
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() 
		{
			return imgUrlList == null ? 0 : imgUrlList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return imgUrlList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			inflater = LayoutInflater.from(TeamTaskActivity.this);
			ViewHolderImg holderImg;
			if(convertView == null)
			{
				convertView = inflater.inflate(R.layout.manager_teamtask_img_item, null);
				holderImg = new ViewHolderImg();
				holderImg.imgTask = (ImageView) convertView.findViewById(R.id.imgTask);
				convertView.setTag(holderImg);
			}
			else 
			{
				holderImg = (ViewHolderImg) convertView.getTag();
			}
			final FileInfo fileInfo = imgUrlList.get(position);
			// The stored file name is relative and is joined to the upload host prefix.
			final String path = "http://uploads.builder.example/"+fileInfo.getPath();
			final ViewHolderImg img = holderImg; //这里需要final，不然不能识别img
			// loadDrawable can return an image straight away; otherwise the callback sets the
			// image later, and the grey placeholder below shows in the meantime. The second
			// argument is the local folder the loader saves images to.
			Drawable drawable = mAsyncImageLoader.loadDrawable(
					path, ImageUtil.getSavePath(TeamTaskActivity.this,"logImg"), position,
					new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable,
								String imageUrl, int position) {
							System.out.println("imageDrawable="+imageDrawable);
							if(imageDrawable!=null){
								img.imgTask.setImageDrawable((Drawable)imageDrawable);
								img.imgTask.setScaleType(ImageView.ScaleType.CENTER_CROP);
								
								
							}else{
								img.imgTask.setImageResource(android.R.color.darker_gray);
							}
						}
					} );
			if(drawable != null)
			{
				holderImg.imgTask.setImageDrawable(drawable);
				holderImg.imgTask.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else 
			{
				holderImg.imgTask.setImageResource(android.R.color.darker_gray);
			}
			final int index = position;
			holderImg.imgTask.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					// Records the owning row, because the image viewer's result comes back through
					// onActivityResult.
					mPosition = currPosition;
					Intent intent =new Intent(TeamTaskActivity.this,ViewPagerActivity.class);
					intent.putExtra("imgCount", imgUrlList.size());
					intent.putExtra("curIndex",index);
					// The whole list goes through the Intent as a Serializable extra and comes
					// back the same way under the same key.
					intent.putExtra("fileinfos", imgUrlList);
					//转换成原图的路径
					String imgPaht = path;
					// Removes the "_tiny" marker to get the full-size path; for example,
					// "a_tiny.jpg" becomes "a.jpg". Only the first two pieces are joined, and a
					// path without the marker sends no curImgPath.
					if(imgPaht.indexOf("_tiny")>=0){
						String[] arr = imgPaht.split("_tiny");
						intent.putExtra("curImgPath",arr[0]+arr[1]);
					}
					intent.putExtra("type",1);
					// ViewPagerActivity has to finish with result code 491 for its photo list to
					// be applied.
					startActivityForResult(intent,491);
				}
			});
			return convertView;
		}
		
	}
	
	class ViewHolderImg
	{
		ImageView imgTask;
	}
	
	/**
	 * 绑定点击事件
	 *
	 */
	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				case R.id.tvTitle:
					// Tapping the title scrolls the list back to the top.
					teamTaskList.setSelection(0);
					break;
				case R.id.imgBack:
					finish();
					break;
			}
		}
		
	}
	
	/**
	 * 从查看图片或者评论中获取图片或者评论
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(data != null)
		{
			// The branch is chosen by resultCode, not by requestCode, so the child screens decide
			// which branch runs.
			if(resultCode == 500)
			{
				Comment comment = new Comment();
				comment.setComment(data.getStringExtra("comment"));
				comment.setUserName(data.getStringExtra("userName"));
				comment.setCreatTime(data.getStringExtra("creatTime"));
				// A new comment is always credited to the current user, so it gets that user's
				// name colour.
				comment.setUserId(myApplication.userInfo.getUid());
				
				//评论也记入日志的数据，列表重新显示时仍在
				LogInfo logInfo = ((ProjectDetailedInfo) teamTaskAdapter.getItem(mPosition)).getLogInfo();
				// The comment goes onto the full list, and onto the collapsed list only while it
				// holds fewer than three, which keeps that list capped at three.
				CommentMap.get(logInfo.getLogId()).add(comment);
				if(logInfo.getComments().size() < 3)
				{
					logInfo.getComments().add(comment);
				}
				
				// A visible row is updated in place; otherwise the next getView for that row draws
				// the comment from the data above.
				MyListView commentListView = (MyListView) teamTaskList.findViewWithTag(mPosition);
				if(commentListView != null)
				{
					MyCommentAdapter adapter = (MyCommentAdapter) commentListView.getAdapter();
					//第一条评论时显示评论框和评论列表
					commentListView.setVisibility(View.VISIBLE);
					((View) commentListView.getParent()).findViewById(R.id.relativeContent).setVisibility(View.VISIBLE);
					adapter.setList(adapter.add(comment));
					commentListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				
			}
			//获取图片路径
			else if(resultCode == 491)
			{
				// The photo list returned by the viewer replaces the grid's contents.
				ArrayList<FileInfo> fileInfos = (ArrayList<FileInfo>) data.getSerializableExtra("fileinfos");
				// Uses the "_tag" form that getView gave the photo grid.
				MyGridView myGridView =  (MyGridView) teamTaskList.findViewWithTag(mPosition+"_tag");
				if(myGridView != null)
				{
					MyImgAdapter adaptor = (MyImgAdapter) myGridView.getAdapter();
					adaptor.clearList();
					adaptor.setList(fileInfos,mPosition);
					myGridView.setAdapter(adaptor);
					adaptor.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		//清除缓存
		mAsyncImageLoader.releaseCashe();
		// shutdown refuses new tasks, while tasks already submitted may still run.
		pool.shutdown();
		super.onDestroy();
	}
	
	/*
	 * 将在线/本地表情跟文字转换处理
	 * */
	private SpannableString changeCommentType(String comment)
	{
		SpannableString spannableString = FaceConversionUtil.getInstace().
				getExpressionString(TeamTaskActivity.this, 
						comment);
		return spannableString;
	}
	
}
