/*
 * Shows one work-log message as a pull-to-refresh list, with its status, progress, photos and
 * comments. Opening the screen marks the message read in the shared message list and broadcasts so
 * other screens refresh their list and unread badge. getData fetches the log on a background
 * thread and posts the result to mHandler, which rebuilds MyAdapter on the main thread. Each row
 * holds a MyImgAdapter grid and a MyCommentAdapter list, tagged by row position. mPosition records
 * which row opened the comment or image-viewer screen, and onActivityResult uses it to update that
 * row in place.
 */
package com.priteza.decorationmanager.worker;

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
import com.priteza.bean.MessageInfo;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.decorationmanager.manager.TeamTaskCommentActivity;
import com.priteza.face.FaceConversionUtil;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.MyGridView;
import com.priteza.util.MyListView;
import com.priteza.util.PullToRefreshListView;
import com.priteza.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息详情页
 */
public class MessageDetailedActivity extends Activity {
	
	/**
	 * Handler message codes. LOGON_FAILURE is also the errcode the server returns for an expired
	 * login, so it is forwarded unchanged.
	 */
	private static final int SUCCESS =1;
	private static final int FAIL =2;
	private static final int LOGON_FAILURE =10002;
	private static final String TAG="worker---MessageDetailedActivity";

	private TextView tvTitle;
	private ImageView imgBack;
	private TextView tvUpdated;
	private RelativeLayout relativeaContent;
	private PullToRefreshListView taskMessage;
	/**
	 * Id of the log to show. It comes from the "logId" extra and is 0 when the extra is absent.
	 */
	private int logId;
	/**
	 * Rows currently shown. Only the main-thread handler replaces them; a fetch that fails keeps
	 * the previous rows.
	 */
	private ArrayList<ProjectDetailedInfo> detailedInfos=new ArrayList<ProjectDetailedInfo>();
	private MyAdapter adapter;
	private MyApplication myApplication;
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	/**
	 * True only while a pull-down refresh is pending, so onRefreshComplete is called just for
	 * fetches started by the pull gesture.
	 */
	private boolean mDownRefresh=false;
	/**
	 * Row index set by a comment or image click before another screen starts. onActivityResult
	 * reads it to find that row's views by tag.
	 */
	private int mPosition;//当前的item点击位置
	
	/**
	 * Sets up the shared application state and image loader before initView, because initView
	 * reads myApplication and starts the first fetch.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_message_detailed);
		
		myApplication=(MyApplication)getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(this);
		this.logId=getIntent().getIntExtra("logId", 0);
		initView();
	}

	/**
	 * 设置头部的更新时间
	 */
	private void changeHead(int type){
		// The timestamp is refreshed in both branches. Type 0 shows the header content block, and
		// any other value hides it.
		SimpleDateFormat sdfOld = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String time = sdfOld.format(new Date());
		
		if(type==0){
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:"+time);
		}else{
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:"+time);
		}
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		
		// Besides binding views, this marks the message read, notifies listeners, starts the first
		// fetch and shows the header until data arrives.
		tvTitle=(TextView)findViewById(R.id.tvTitle);
		imgBack=(ImageView)findViewById(R.id.imgBack);
		relativeaContent=(RelativeLayout)findViewById(R.id.relativeaContent);
		tvUpdated=(TextView)findViewById(R.id.tvUpdated);
		taskMessage=(PullToRefreshListView)findViewById(R.id.taskMessage);
		// A pull-down sets mDownRefresh before fetching so the handler knows to end the refresh
		// animation.
		taskMessage.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "------onRefresh----------");
				mDownRefresh=true;
				getData();
			}
		});
		
		taskMessage.setItemsCanFocus(true);
		
		imgBack.setOnClickListener(new MyOnClickListener());
		
		tvTitle.setText("消息");
		
		//找到对应的消息并修改消息状态
		int len=myApplication.messageInfos.size();
		// Every entry whose msgId equals logId gets status 0. The loop does not stop at the first
		// match, so duplicates are all updated.
		for(int i=0;i<len;i++){
			MessageInfo info=myApplication.messageInfos.get(i);
			if(info.getMsgId()==logId){
				info.setStatus(0);
			}
		}
		//发送广播刷新列表
		Intent i=new Intent(); 
		// The same Intent object is reused below with a different action. This first broadcast is
		// sent before the action is changed.
		i.setAction("com.priteza.mymessagelistreceiver");
		sendBroadcast(i);
		
		//发送广播刷新小红点
		if(myApplication.msgCount>0){
			// The unread count is cleared and the badge broadcast sent only when the count was
			// positive, so a second visit sends no badge broadcast.
			myApplication.msgCount=0;
			i.setAction("com.priteza.messagecountreceiver");
			sendBroadcast(i);
		}
		
		getData();
		
		// Shows the header block while loading. Both handler branches later hide it with
		// changeHead(1).
		changeHead(0);
	}

	/**
	 * 获取数据
	 */
	private void getData() {
		
		// Runs the request off the main thread. Every outcome ends in exactly one handler message:
		// SUCCESS, FAIL or LOGON_FAILURE.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// 数据先放入局部列表，由主线程替换 detailedInfos
				ArrayList<ProjectDetailedInfo> infos=new ArrayList<ProjectDetailedInfo>();
				// Starts from a copy of the shared request parameters, so adding the method name
				// and log id leaves the application map unchanged.
				Map<String, Object> map=new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "view_message");
				map.put("log_id", logId);
				
				try {
					String resultObj=HttpPostRequest.sendHttpPost("https://api.decor-app.example/xcgg/worker_api.php", map);
					JSONObject result=new JSONObject(resultObj);
					
					// A reply without errcode counts as malformed data and is reported as FAIL
					// without further parsing.
					if(!result.has("errcode")){
						Message msg = new Message();
						msg.what=FAIL;
						msg.obj="数据异常";
						mHandler.sendMessage(msg);
						return;
					}
					
					int errcode=result.getInt("errcode");
					
					if(errcode==0){
						ProjectDetailedInfo detailedInfo=new ProjectDetailedInfo();
						// "result" and "data" are JSON encoded as strings, so each level is read
						// as a string and parsed again.
						String strResult=result.getString("result");
						JSONObject objResult=new JSONObject(strResult);
						
						String strData=objResult.getString("data");
						JSONObject objData=new JSONObject(strData);
						Log.i(TAG, objData.toString());
						String strLog=objData.getString("log_content");
						JSONArray arrLog=new JSONArray(strLog);
						// Only the first element of log_content is used; an empty array throws and
						// ends up in the network-error branch below.
						JSONObject objLog=arrLog.getJSONObject(0);
						LogInfo logInfo=new LogInfo();
						logInfo.setLogId(objLog.getInt("log_id"));
						logInfo.setPlanId(objLog.getInt("plan_id"));
						logInfo.setStatus(objLog.getInt("status"));
						logInfo.setProgress(objLog.getInt("percent"));
						logInfo.setContent(objLog.getString("content"));
						logInfo.setLogTime(objLog.getString("add_time"));
						
						detailedInfo.setProgressName(objLog.getString("progress_name"));
						detailedInfo.setCreateName(objLog.getString("real_name"));
						
						//图片资源
						ArrayList<FileInfo>fileInfos=new ArrayList<FileInfo>();
						// Each attachment becomes a FileInfo. Its path is relative and gets the
						// upload host prepended when the grid renders it.
						String strAttch=objData.getString("log_attch");
						JSONArray arrAtth=new JSONArray(strAttch);
						for (int attachIndex = 0; attachIndex < arrAtth.length(); attachIndex++) {
							JSONObject objAtth=arrAtth.getJSONObject(attachIndex);
							FileInfo fileInfo=new FileInfo();
							fileInfo.setId(objAtth.getInt("id"));
							fileInfo.setPath(objAtth.getString("file_name"));
							fileInfo.setDescription(objAtth.getString("desc"));
							fileInfo.setZanId(objAtth.getString("zan_num"));
							fileInfos.add(fileInfo);
						}
						logInfo.setImgFileList(fileInfos);
						
						//评论
						ArrayList<Comment>comments=new ArrayList<Comment>();
						// Comments come from the "comment" array. Each one's uid is later compared
						// with the current user to colour the name.
						String strComment=objData.getString("comment");
						JSONArray arrComment=new JSONArray(strComment);
						for (int commentIndex = 0; commentIndex < arrComment.length(); commentIndex++) {
							JSONObject commentObj=arrComment.getJSONObject(commentIndex);
							Comment comment=new Comment();
							comment.setLogId(commentObj.getInt("log_id"));
							comment.setUserName(commentObj.getString("real_name"));
							comment.setComment(commentObj.getString("content"));
							comment.setCreatTime(commentObj.getString("ctime"));
							comment.setUserId(commentObj.getInt("uid"));
							comments.add(comment);
						}
						logInfo.setComments(comments);
						
						detailedInfo.setLogInfo(logInfo);
						infos.add(detailedInfo);
						// The list holds exactly one row built from this log. It is handed over
						// through the message, so detailedInfos is only touched on the main
						// thread.
						mHandler.sendMessage(mHandler.obtainMessage(SUCCESS, infos));
						return;
					}else if(errcode==LOGON_FAILURE){
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					}else{
						Message message=new Message();
						// For any other errcode, the server's msg text is what the toast shows.
						message.obj=result.getString("msg");
						message.what=FAIL;
						mHandler.sendMessage(message);
					}
				} catch (Exception e) {
					// Any parse or network exception, including missing JSON keys, is reported to
					// the user with the same generic network-error text.
					e.printStackTrace();
					Message message=new Message();
					message.obj="网络异常";
					message.what=FAIL;
					mHandler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Result code 500 comes back from the comment screen and 491 from the image viewer. Both
	 * update only the row at mPosition, found through the tags set in MyAdapter.getView, without a
	 * new fetch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data!=null){
			if(resultCode==500){//评论
				Comment comment=new Comment();
				comment.setComment(data.getStringExtra("comment"));
				comment.setCreatTime(data.getStringExtra("creatTime"));
				comment.setUserName(myApplication.userInfo.getRealName());
				comment.setUserId(myApplication.userInfo.getUid());
				// The comment list is tagged with an Integer position, and the grid with the
				// String position+"_tag", so the two lookups never match each other.
				MyListView commentListView=(MyListView)taskMessage.findViewWithTag(mPosition);
				if(commentListView!=null){
					MyCommentAdapter adaptor=(MyCommentAdapter) commentListView.getAdapter();
					// add appends to the list the adapter already holds, which is the row's own
					// comments list, and a new adapter then wraps that list. The comment therefore
					// stays when the row is rebound.
					commentListView.setAdapter(new MyCommentAdapter(adaptor.add(comment)));
					adaptor.notifyDataSetChanged();
				}
				
			}else if(resultCode==491){//删除单张图片后，刷新当前的图片列表
				ArrayList<FileInfo>fileInfos=(ArrayList<FileInfo>) data.getSerializableExtra("fileinfos");
				// The row's model is updated too, so the grid shows the reduced photo list after
				// the row scrolls away and is rebuilt.
				detailedInfos.get(mPosition).getLogInfo().setImgFileList(fileInfos);//行重新显示时用
				MyGridView myGridView=(MyGridView)taskMessage.findViewWithTag(mPosition+"_tag");
				if(myGridView!=null){
					MyImgAdapter adaptor=(MyImgAdapter) myGridView.getAdapter();
					adaptor.clearList();
					adaptor.setList(fileInfos,mPosition);
					myGridView.setAdapter(adaptor);
					adaptor.notifyDataSetChanged();
				}
				
			}
		}
	}
	
	/**
	 * 将子线程中需要更改UI的操作转移到主线程执行
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		// The handler is created with the activity on the main thread, so these branches can touch
		// views.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// The old rows are replaced with the fetched list, which holds one row.
				detailedInfos.clear();
				detailedInfos.addAll((ArrayList<ProjectDetailedInfo>) msg.obj);
				if(mDownRefresh){
					taskMessage.onRefreshComplete();
					mDownRefresh=false;
				}
				
				if(adapter==null){
					adapter=new MyAdapter();
				}
				// MyAdapter works on its own clone, so clearing it here leaves detailedInfos
				// intact for the setList that follows.
				adapter.clearList();
				adapter.setList(detailedInfos);
				taskMessage.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				changeHead(1);
				break;
			case LOGON_FAILURE:
				Toast.makeText(MessageDetailedActivity.this, "登录失效，请重新登录",Toast.LENGTH_LONG).show();
				startActivity(new Intent(MessageDetailedActivity.this,LoginActivity.class));
				finish();
				break;
			// On failure the rows from the last successful load stay on screen, and a toast shows
			// the reason carried in msg.obj.
			case FAIL:
				if(mDownRefresh){
					taskMessage.onRefreshComplete();
					mDownRefresh=false;
				}
				
				if(adapter==null){
					adapter=new MyAdapter();
				}
				adapter.clearList();
				adapter.setList(detailedInfos);
				taskMessage.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				changeHead(1);
				Toast.makeText(MessageDetailedActivity.this, (String)msg.obj,Toast.LENGTH_LONG).show();
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	/**
	 * 点击事件
	 */
	private class MyOnClickListener implements View.OnClickListener{

		/**
		 * Only the back arrow is wired to this listener; it closes the screen.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				MessageDetailedActivity.this.finish();
				break;
			}
		}
		
	}
	
	/**
	 * 自定义Adapter
	 */
	private class MyAdapter extends BaseAdapter{
		
		/**
		 * Private clone of the rows. It shadows the activity field of the same name.
		 */
		private java.util.ArrayList<ProjectDetailedInfo> detailedInfos;
		private LayoutInflater inflater;
		public void setList(ArrayList<ProjectDetailedInfo>detailedInfos){
			if(detailedInfos!=null){
				// The shallow clone decouples this adapter's list from the caller's, so clearList
				// cannot empty the activity's list.
				this.detailedInfos=(java.util.ArrayList<ProjectDetailedInfo>) detailedInfos.clone();
				notifyDataSetChanged();
			}
		}
		public void clearList(){
			if(this.detailedInfos!=null){
				this.detailedInfos.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return detailedInfos==null?0:detailedInfos.size();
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
		public View getView( int position, View convertView, ViewGroup parent) {
			
			// Rows are recycled through ViewHolder. Every field is reset below because a recycled
			// view keeps the previous row's state.
			inflater=LayoutInflater.from(MessageDetailedActivity.this);
			ViewHolder holder;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.worker_message_detailed_item, null);
				holder=new ViewHolder();
				holder.tvUserName=(TextView)convertView.findViewById(R.id.tvUserName);
				holder.tvTaskTitle=(TextView)convertView.findViewById(R.id.tvTaskTitle);
				holder.tvContent=(TextView)convertView.findViewById(R.id.tvContent);
				holder.gridImg=(MyGridView)convertView.findViewById(R.id.gridImg);
				holder.tvStatus=(TextView)convertView.findViewById(R.id.tvStatus);
				holder.tvProgressValue=(TextView)convertView.findViewById(R.id.tvProgressValue);
				holder.tvCreateTime=(TextView)convertView.findViewById(R.id.tvCreateTime);
				holder.listComment=(MyListView)convertView.findViewById(R.id.listComment);
				holder.btnComment=(Button)convertView.findViewById(R.id.btnComment);
				holder.relativeContent=(RelativeLayout)convertView.findViewById(R.id.relativeContent);
				holder.linearDivider=(LinearLayout)convertView.findViewById(R.id.linearDivider);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			
			ProjectDetailedInfo detailedInfo=detailedInfos.get(position);
			// These tags let onActivityResult find this row's comment list and image grid from the
			// list view by position.
			holder.listComment.setTag(position);
			holder.gridImg.setTag(position+"_tag");
			
			final LogInfo logInfo=detailedInfo.getLogInfo();
			final String content=TextUtil.toDBC(logInfo.getContent()) ;
			
			holder.tvUserName.setText(detailedInfo.getCreateName());
			holder.tvTaskTitle.setText(detailedInfo.getProgressName());
			holder.tvContent.setText(content);
			
			String strStatus="";
			String strProgressValue="";
			// Values are copied into finals so the click listener captures this row's ids rather
			// than those of whatever row the view is later reused for.
			final int logId=logInfo.getLogId();
			final int planId=logInfo.getPlanId();
			final int logUid=myApplication.userInfo.getUid();
			final int index=position;
			
			//状态
			switch (logInfo.getStatus()) {
			// Status codes 1 to 4 pick a label and colour, and the progress percent shares the
			// colour. For example, status 2 with progress 40 shows an orange in-progress label and
			// "40%". Any other status leaves both texts empty.
			case 1:
		    	strStatus="<font color=#666666>未开始</font>";
		    	strProgressValue="<font color=#666666>"+logInfo.getProgress()+"%</font>";
		    	break;
		    case 2:
		    	strStatus="<font color=#e95412>进行中</font>";
		    	strProgressValue="<font color=#e95412>"+logInfo.getProgress()+"%</font>";
		    	break;
		    case 3:
		    	strStatus="<font color=#009a44>已完成</font>";
		    	strProgressValue="<font color=#009a44>"+logInfo.getProgress()+"%</font>";
		    	break;
		    case 4:
		    	strStatus="<font color=#e40000>延期</font>";
		    	strProgressValue="<font color=#e40000>"+logInfo.getProgress()+"%</font>";
		    	break;
			}
			
			// Html.fromHtml turns the font tags into coloured spans.
			holder.tvStatus.setText(Html.fromHtml(strStatus));
			holder.tvProgressValue.setText(Html.fromHtml(strProgressValue));
			holder.tvCreateTime.setText(logInfo.getLogTime());
			
			//评论
			ArrayList<Comment>comments=logInfo.getComments();
			// The comment block is hidden when there are no comments, but an adapter is still set
			// so a recycled row drops the comments it showed before.
			if(comments!=null&&comments.size()>0){
				holder.relativeContent.setVisibility(View.VISIBLE);
				holder.listComment.setVisibility(View.VISIBLE);
				MyCommentAdapter commentAdapter=new MyCommentAdapter(comments);
				holder.listComment.setAdapter(commentAdapter);
				commentAdapter.notifyDataSetChanged();
			}else{
				holder.relativeContent.setVisibility(View.GONE);
				holder.listComment.setVisibility(View.GONE);
				MyCommentAdapter commentAdapter=new MyCommentAdapter(comments);
				holder.listComment.setAdapter(commentAdapter);
				commentAdapter.notifyDataSetChanged();
			}
			
			//图片
			ArrayList<FileInfo>imgUrls=logInfo.getImgFileList();
			// A new image adapter is built per bind and given the row position, which image clicks
			// copy into mPosition.
			if(imgUrls!=null&&imgUrls.size()>0){
				MyImgAdapter adapter=new MyImgAdapter();
				adapter.setList(imgUrls,position);
				holder.gridImg.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			
			holder.btnComment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    // Stores the row index before starting the comment screen, so the result code
				    // 500 branch adds the comment to this row.
				    mPosition=index;
					Intent intent =new Intent(MessageDetailedActivity.this,TeamTaskCommentActivity.class);
					intent.putExtra("logId", logId);
					intent.putExtra("planId", planId);
					intent.putExtra("logUid", logUid);
					startActivityForResult(intent, 500);
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * 初始化Item
	 */
	class ViewHolder{
		/**
		 * Cached child views of one message row. They are filled once on inflate and reused
		 * through the view tag.
		 */
		TextView tvUserName;
		TextView tvTaskTitle;
		TextView tvContent;
		MyGridView gridImg;
		TextView tvStatus;
		TextView tvProgressValue;
		TextView tvCreateTime;
		MyListView listComment;
		Button btnComment;
		RelativeLayout relativeContent;
		LinearLayout linearDivider;
	}
	
	/**
	 * 评论
	 */
	class MyCommentAdapter extends BaseAdapter{
		
		/**
		 * Holds the list reference it is given, not a copy, so add changes the row's own comments
		 * list.
		 */
		private LayoutInflater inflater;
		private ArrayList<Comment>comments;
		
		public MyCommentAdapter(ArrayList<Comment>comments) {
			this.comments=comments;
		}

		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The rows are recycled through ViewHolderComment, so each field is set again on every
			// bind.
			inflater=LayoutInflater.from(MessageDetailedActivity.this);
			ViewHolderComment holderComment;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.manager_teamtask_comment_item, null);
				holderComment=new ViewHolderComment();
				holderComment.tvUserName=(TextView)convertView.findViewById(R.id.tvUserName);
				holderComment.tvTime=(TextView)convertView.findViewById(R.id.tvTime);
				holderComment.tvComment=(TextView)convertView.findViewById(R.id.tvComment);
				holderComment.relativeSpace=(RelativeLayout) convertView.findViewById(R.id.relativeSpace);
				convertView.setTag(holderComment);
			}else{
				holderComment=(ViewHolderComment)convertView.getTag();
			}
			
			Comment comment=comments.get(position);
			
			Log.i(TAG, "当前项+position:"+position+"评论时间："+comment.getCreatTime());
			
			String strCom=comment.getUserName();
			
			// The current user's own comments get one name colour and everyone else's another.
			if(myApplication.userInfo.getUid()==comment.getUserId()){
				strCom="<font color=#ea5413>"+strCom+"</font>";
			}else{
				strCom="<font color=#576b95>"+strCom+"</font>";
			}
			holderComment.tvUserName.setText(Html.fromHtml(strCom));
			holderComment.tvTime.setText(comment.getCreatTime());
			// The comment text is converted so emoticon codes are rendered as images in the
			// TextView.
			SpannableString spannableString =FaceConversionUtil.getInstace().getExpressionString(MessageDetailedActivity.this, comment.getComment());
			holderComment.tvComment.setText(spannableString);
			
			//设置最后一条评论底部有空白，隐藏底部空白
			holderComment.relativeSpace.setVisibility(View.VISIBLE);
			// The spacer is made visible first because a recycled view may have had it hidden.
			// Only the last comment then hides it: with 3 comments, position 2 gives 2+1==3.
			if(position+1==comments.size()){
				holderComment.relativeSpace.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		/**
		 * Appends in place and returns the same list, which the caller wraps in a new adapter.
		 */
		private ArrayList<Comment> add(Comment comment){
			comments.add(comment);
			return comments;
		}
	}
	
	/**
	 * Cached views of one comment row.
	 */
	class ViewHolderComment{
		TextView tvUserName;
		TextView tvTime;
		TextView tvComment;
		RelativeLayout relativeSpace;
	}
	/**
	 * 图片适配器
	 */
	private class MyImgAdapter extends BaseAdapter{
		
		/**
		 * Clone of the row's file list. The image viewer receives this copy, not the row model.
		 */
		private ArrayList<FileInfo> imgUrlList;//图片路径
		private LayoutInflater inflater;
		/**
		 * Row index of the message this grid belongs to, copied into mPosition when a photo is
		 * clicked.
		 */
		private int currPosition;
		
		public void setList(ArrayList<FileInfo>imgUrlList,int currPosition){
			if(imgUrlList!=null){
				// Clones like MyAdapter.setList, so the clearList call in the result-491 branch
				// empties only this adapter's copy.
				this.imgUrlList=(ArrayList<FileInfo>) imgUrlList.clone();
				this.currPosition=currPosition;
				notifyDataSetChanged();
			}
		}
		public void clearList(){
			if(this.imgUrlList!=null){
				this.imgUrlList.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return imgUrlList==null?0:imgUrlList.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			inflater=LayoutInflater.from(MessageDetailedActivity.this);
			ViewHolderImg holderImg;
			if(convertView==null){
				convertView=inflater.inflate(R.layout.manager_teamtask_img_item, null);
				holderImg=new ViewHolderImg();
				holderImg.imgTask=(ImageView)convertView.findViewById(R.id.imgTask);
				convertView.setTag(holderImg);
			}else{
				holderImg=(ViewHolderImg)convertView.getTag();
			}
			
			FileInfo fileInfo=imgUrlList.get(position);
			// Stored paths are relative and get the upload host prepended here.
			final String path="http://uploads.decor-app.example/"+fileInfo.getPath();
			String zanId=fileInfo.getZanId();
			final int id=fileInfo.getId();
			final ViewHolderImg img=holderImg;
			// loadDrawable returns an image at once when it has one, or null, and may later
			// deliver one through the callback. Both paths set the same ImageView, and a gray
			// colour stands in when nothing has loaded.
			Drawable drawable = mAsyncImageLoader.loadDrawable(path,ImageUtil.getSavePath(MessageDetailedActivity.this,"logImg"),position,new AsyncImageLoaderThumbnails.ImageCallback() {
				
				@Override
				public void imageLoaded(Object imageDrawable, String imageUrl,int position) {
					System.out.println("imageDrawable="+imageDrawable);
					if(imageDrawable!=null){
						img.imgTask.setImageDrawable((Drawable) imageDrawable);
						img.imgTask.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}else{
						img.imgTask.setImageResource(android.R.color.darker_gray);
					}
				}
			});
			
			if(drawable!=null){//把缩略图显示在控件上
				holderImg.imgTask.setImageDrawable(drawable);
				holderImg.imgTask.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else{
				holderImg.imgTask.setImageResource(android.R.color.darker_gray);
			}
			final int index=position;
			holderImg.imgTask.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Records which message row this photo belongs to, so the result-491 branch
					// can refresh that row's grid.
					mPosition=currPosition;
					Intent intent=new Intent(MessageDetailedActivity.this, ViewPagerActivity.class);
					intent.putExtra("imgCount", imgUrlList.size());
					intent.putExtra("curIndex", index);
					intent.putExtra("fileinfos", imgUrlList);
					
		        	// For a thumbnail path, the full-size path is produced by cutting out "_tiny".
		        	// For example, "a/b_tiny.jpg" splits into "a/b" and ".jpg", which join to
		        	// "a/b.jpg". Other paths send no curImgPath.
		        	if(path.indexOf("_tiny")>=0){
		        		String[]arr=path.split("_tiny");
			        	intent.putExtra("curImgPath", arr[0]+arr[1]);
		        	}
					intent.putExtra("type", 2);
					startActivityForResult(intent, 491);
				}
			});
			
			return convertView;
		}
		
	}
	
	/**
	 * Holds the single image view of one grid cell.
	 */
	class ViewHolderImg{
		ImageView imgTask;
	}
}
