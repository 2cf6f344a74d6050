/*
 * Shows a paged, pull-to-refresh list of comment messages from a worker HTTP API, and opens a
 * detail screen when a row is tapped. getData runs the request on a background thread, parses each
 * JSON item into a MessageInfo and posts the page to mHandler. On the main thread, mHandler merges
 * the page into msgInfoList, mirrors it into the application-wide messageInfos, rebinds
 * MyMessageAdapter and toggles the empty view. The header and footer refresh listeners set
 * pageIndex before calling getData. A broadcast receiver registered in onCreateView rebuilds the
 * list from messageInfos.
 */
package com.priteza.decorationmanager.worker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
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

import com.priteza.bean.MessageInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.face.FaceConversionUtil;
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.CircleImageView;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.PullToRefreshListView_Both;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 我的消息
 */
@SuppressLint("InflateParams")
public class MyMessageFrament extends Fragment implements Handler.Callback
{
	private static final String TAG = "worker---MyTaskFrament";

	/**
	 * http 返回 msg 操作成功
	 */
	public static final int MSG_SUCCESS = 3;
	/**
	 * http 返回 msg 操作失败
	 */
	public static final int MSG_FAIL = 4;
	/**
	 * 访问接口码：登录失败
	 */
	public static final int LOGON_FAILURE = 10002;
	
	/**
	 * Used by the adapter's getView to fetch avatar thumbnails.
	 */
	public AsyncImageLoaderThumbnails mAsyncImageLoader;

	private PullToRefreshListView_Both taskList;
	private ImageView imgNothing;

	// 进度条
	private RelativeLayout relativeaContent;
	private RelativeLayout relativeNothing;

	private TextView tvUpdated;
	private MyMessageAdapter msgAdapter;

	/**
	 * Master list for the screen, changed only on the main thread by the handler, the receiver and
	 * onActivityResult. The adapter keeps its own copy, so every change must be followed by
	 * setList.
	 */
	private ArrayList<MessageInfo> msgInfoList = new ArrayList<MessageInfo>();

	private MyApplication myApplication;

	private MyMessageListReceiver receiver;

	/**
	 * 1-based page to request next; total is taken from the last successful response and stays 0
	 * until one arrives.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int total = 0;

	/**
	 * Set by the footer refresh so that, once the page has loaded, the list scrolls to the newly
	 * added rows.
	 */
	private boolean flat = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.activity_frament_worker, container, false);

		myApplication = (MyApplication) getActivity().getApplication();
		mAsyncImageLoader=new AsyncImageLoaderThumbnails(getActivity());

		// Registered on every view creation and unregistered in onDestroyView, so registrations
		// never pile up.
		receiver = new MyMessageListReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.priteza.mymessagelistreceiver");
		getActivity().registerReceiver(receiver, filter);// 在 onDestroyView 中注销

		taskList = (PullToRefreshListView_Both) v.findViewById(R.id.taskList);
		imgNothing = (ImageView) v.findViewById(R.id.imgNothing);
		relativeaContent = (RelativeLayout) v.findViewById(R.id.relativeaContent);
		relativeNothing = (RelativeLayout) v.findViewById(R.id.relativeNothing);

		tvUpdated = (TextView) v.findViewById(R.id.tvUpdated);

		taskList.setOnRefreshListener(new HeadListViewRefresh(), new FootListViewRefresh());

		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// List positions are shifted by one relative to msgInfoList, so position 1 maps to
				// index 0.
				MessageInfo messageInfo = msgInfoList.get(position - 1);
				Intent intent = new Intent(getActivity(), MessageDetailedActivity.class);
				intent.putExtra("logId", messageInfo.getMsgId());
				startActivityForResult(intent, 101);
			}
		});

		// Shows the loading overlay until the first handler message hides it with changeHead(1).
		changeHead(0);

		// msgInfoList is a fragment field, so it outlives view recreation; rows already held are
		// redisplayed without a network request.
		if (msgInfoList != null && msgInfoList.size() > 0)
		{
			getNativeData();
		}
		else
		{
			getData();
		}
		
		//加载表情数据
		new Thread(new Runnable() {
			

			@Override
			public void run() {
				// Loads emoji data off the main thread; getView needs it to render message content
				// with expressions.
				FaceConversionUtil.getInstace().getFileText(
						getActivity());
			
			}
		}).start();		
		return v;
	}

	@Override
	public void onDestroyView()
	{
		// Balances the registerReceiver call in onCreateView.
		getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}

	/**
	 * Type 0 shows the loading overlay and any other value hides it; both stamp the "last updated"
	 * label with the current time as year, month, day, hour and minute.
	 */
	private void changeHead(int type)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());

		if (type == 0)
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
	 * Bound to the looper of the thread that constructs the fragment, so results posted from
	 * worker threads run there and may touch views.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// The reply can arrive after the fragment has left its activity; in that case it is
			// dropped.
			if (getActivity() == null)
			{
				return false;
			}
			switch (msg.what)
			{
			case MSG_SUCCESS:
				Log.e(TAG, "-------SUCESS------------");
				// obj is null when getData skips the request or getNativeData posts an empty
				// message, and the current list is simply redisplayed.
				if (msg.obj != null)
				{
					// 后台取回的本页数据，在主线程放入列表（第一页先清空）
					if (msg.arg1 == 1)
					{
						msgInfoList.clear();
					}
					msgInfoList.addAll((ArrayList<MessageInfo>) msg.obj);
					// Mirrors the list into messageInfos so the receiver can rebuild from it and
					// later parses can copy each message's status.
					myApplication.messageInfos.clear();
					myApplication.messageInfos.addAll(msgInfoList);
				}
				taskList.onRefreshComplete();

				if (msgAdapter == null)
				{
					msgAdapter = new MyMessageAdapter();
				}
				// The adapter holds a clone, so it must be cleared and given the list again after
				// every change.
				msgAdapter.clearList();
				msgAdapter.setList(msgInfoList);

				taskList.setAdapter(msgAdapter);
				msgAdapter.notifyDataSetChanged();

				if (msgInfoList == null || msgInfoList.size() == 0)
				{
					imgNothing.setImageResource(R.drawable.icon_message_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
				}
				if (flat)
				{
					// With pageSize 10 and total 25, loading page 2 gives 1 >= 1 and 20 != 25, so
					// the list selects index 10, the first row of page 2. On page 1, or when total
					// is an exact multiple of pageSize (for example 20 on page 2), it selects the
					// last row. flat stays set if the list is empty.
					if (pageIndex - 1 >= 1 && pageIndex * pageSize != total)
					{
						taskList.setSelection((pageIndex - 1) * pageSize);
						flat = false;
					}
					else
					{
						if (msgInfoList.size() > 0)
						{
							taskList.setSelection(taskList.getCount() - 1);
							flat = false;
						}
					}

				}
				changeHead(1);
				break;
			// Rebinds the unchanged list exactly like the success path, then shows the error text
			// carried in obj.
			case MSG_FAIL:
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
					imgNothing.setImageResource(R.drawable.icon_message_nothing);
					relativeNothing.setVisibility(View.VISIBLE);
				}
				else
				{
					relativeNothing.setVisibility(View.GONE);
				}
				changeHead(1);
				Toast.makeText(getActivity(), (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			// Session expired: tell the user and open the login screen.
			case LOGON_FAILURE:
				Toast.makeText(getActivity(), "登录失效，请重新登录", Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), LoginActivity.class));
				break;
			}
			return false;
		}

	});

	/**
	 * Fetches page pageIndex on a new thread and reports through mHandler with MSG_SUCCESS,
	 * MSG_FAIL or LOGON_FAILURE.
	 */
	private void getData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<MessageInfo> pageList = new ArrayList<MessageInfo>();// 本页数据
				// With total 25, 25 rows already held and pageIndex 3, no request is made. The
				// footer caps pageIndex at the page count, so repeated pulls at the end land here.
				if (pageIndex != 1 && total != 0 && total <= msgInfoList.size())
				{
					mHandler.sendEmptyMessage(MSG_SUCCESS);
				}
				else
				{
					Map<String, Object> map = new HashMap<String, Object>();
					// Starts from the shared base parameters in myApplication.map, then adds the
					// method name and paging.
					map.putAll(myApplication.map);

					map.put("api_method", "get_message_list");

					map.put("pageIndex", pageIndex);
					map.put("pageSize", pageSize);
					try
					{
						String resultObj = HttpPostRequest.sendHttpPost("https://api.app.example/xcgg/worker_api.php", map);

						JSONObject dataInfo = new JSONObject(resultObj);

						// A response without errcode is reported as a data error.
						if (!dataInfo.has("errcode"))
						{
							Message msg = new Message();
							msg.what = MSG_FAIL;
							msg.obj = "数据异常";
							mHandler.sendMessage(msg);
							return;
						}

						int errcode = dataInfo.getInt("errcode");

						if (errcode == 0)
						{
							String result = dataInfo.getString("result");

							JSONObject object = new JSONObject(result);

							// Written on the background thread and read later by the footer
							// listener to count pages.
							total = object.getInt("total");

							String strDate = object.getString("data");

							// The data field is parsed as an array only if it contains "{".
							// Otherwise an empty page is posted, which on page 1 clears the list.
							if (strDate.indexOf("{") >= 0)
							{
								JSONArray jsonArray = new JSONArray(strDate);
								for (int i = 0; i < jsonArray.length(); i++)
								{
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									MessageInfo msg = new MessageInfo();
									msg.setMsgId(jsonObject.getInt("logid"));
									msg.setTitle(jsonObject.getString("title"));
									msg.setContent(jsonObject.getString("lastmessage"));
									msg.setPlanTime(jsonObject.getString("comm_time"));
									msg.setUserName(jsonObject.getString("lastuname"));
									msg.setUserPic(jsonObject.getString("img"));
									// Keeps the locally known status by matching logid against
									// messageInfos; if ids repeat, the last match wins.
									int len = myApplication.messageInfos.size();
									if (len > 0)
									{
										for (int j = 0; j < len; j++)
										{
											MessageInfo currMsg = myApplication.messageInfos.get(j);
											if (msg.getMsgId() == currMsg.getMsgId())
											{
												msg.setStatus(currMsg.getStatus());
											}
										}
									}
									pageList.add(msg);
								}

								// arg1 carries pageIndex so the handler knows whether to clear
								// before appending.
								mHandler.sendMessage(mHandler.obtainMessage(MSG_SUCCESS, pageIndex, 0, pageList));
							}
							else
							{
								mHandler.sendMessage(mHandler.obtainMessage(MSG_SUCCESS, pageIndex, 0, pageList));
							}
						}
						else if (errcode == LOGON_FAILURE)
						{
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						}
						else
						{
							Message message = new Message();
							message.obj = dataInfo.getString("msg");
							message.what = MSG_FAIL;
							mHandler.sendMessage(message);
						}

					}
					catch (Exception e)
					{
						// Any exception, network or JSON, is reported as a network error.
						e.printStackTrace();
						Message message = new Message();
						message.obj = "网络异常";
						message.what = MSG_FAIL;
						mHandler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	/**
	 * Posts an empty success from a thread, so redisplaying held rows goes through the same
	 * handler path as a fetch.
	 */
	private void getNativeData()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				mHandler.sendEmptyMessage(MSG_SUCCESS);
			}
		}).start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The detail screen returns an updated MessageInfo and its position, which uses the same
		// one-row offset as the item click; the entry is replaced in place.
		if (data != null && resultCode == 101)
		{
			MessageInfo info = (MessageInfo) data.getSerializableExtra("MessageInfo");
			int position = data.getIntExtra("position", 0);
			msgInfoList.remove(position - 1);
			msgInfoList.add(position - 1, info);
			msgAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps its own shallow copy of the rows; callers refresh it with clearList followed by
	 * setList.
	 */
	class MyMessageAdapter extends BaseAdapter
	{
		private ArrayList<MessageInfo> msgInfoList;
		private LayoutInflater inflater;

		public MyMessageAdapter()
		{

		}

		public void setList(ArrayList<MessageInfo> msgInfoList)
		{
			if (msgInfoList != null)
			{
				// Cloned, so later changes to the fragment's list reach the adapter only through
				// another setList.
				this.msgInfoList = (ArrayList<MessageInfo>) msgInfoList.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList()
		{
			if (msgInfoList != null)
			{
				msgInfoList.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return msgInfoList == null ? 0 : msgInfoList.size();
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			inflater = LayoutInflater.from(getActivity());
			final ViewHolderMessage holder;
			if (convertView == null)
			{
				holder = new ViewHolderMessage();
				convertView = inflater.inflate(R.layout.worker_main_msg_item, null);
				holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.imgMessage = (ImageView) convertView.findViewById(R.id.imgMessage);
				holder.imgUser = (CircleImageView) convertView.findViewById(R.id.imgUser);
				holder.linHead = (LinearLayout) convertView.findViewById(R.id.linearHeadMsg_worker);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderMessage) convertView.getTag();
			}

			MessageInfo msg = msgInfoList.get(position);
			holder.tvReply.setText(msg.getUserName() + "评论了你的日志");
			SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(
					getActivity(), msg.getContent());
			holder.tvContent.setText(spannableString);

			holder.linHead.setVisibility(View.GONE);
			// Rows are recycled, so the header is hidden first and shown only for the first row.
			if (position == 0)
			{
				holder.linHead.setVisibility(View.VISIBLE);
			}

			// Status 0 hides the indicator image; any other value shows it.
			if (msg.getStatus() == 0)
			{
				holder.imgMessage.setVisibility(View.GONE);
			}
			else
			{
				holder.imgMessage.setVisibility(View.VISIBLE);
			}
	

			final String path = msg.getUserPic();
			holder.imgUser.setTag(path);// 行被复用后，迟到的头像不再显示
			
			if (path != null && !"".equals(path))
			{
				
				// A non-null return is shown at once; otherwise the default avatar is shown until
				// the callback supplies an image.
				Drawable drawable = mAsyncImageLoader.loadDrawable(path, ImageUtil.getSavePath(getActivity(),
								"userImg"), 0, new AsyncImageLoaderThumbnails.ImageCallback()
				{

					
					@Override
					public void imageLoaded(Object imageDrawable, String imageUrl,int position)
					{
						System.out.println("imageDrawable="+imageDrawable);
						// Ignores the result if the row has since been rebound to another avatar
						// path.
						if (!path.equals(holder.imgUser.getTag()))
						{
							return;
						}
						if(imageDrawable != null){
							holder.imgUser.setImageDrawable((Drawable) imageDrawable);
						}else{
							holder.imgUser.setImageResource(R.drawable.message_userimg_default);
						}
						
					}
				});
				if (drawable != null)
				{
					holder.imgUser.setImageDrawable(drawable);
				}else{
					holder.imgUser.setImageResource(R.drawable.message_userimg_default);
				}
			}
			else
			{
				holder.imgUser.setImageResource(R.drawable.message_userimg_default);
			}
			
		
			return convertView;
		}

	}

	class ViewHolderMessage
	{
		TextView tvContent;
		TextView tvReply;
		ImageView imgMessage;
		CircleImageView imgUser;
		LinearLayout linHead;
	}

	/**
	 * On the "com.priteza.mymessagelistreceiver" broadcast, replaces the list with the contents of
	 * messageInfos and rebinds the adapter.
	 */
	class MyMessageListReceiver extends BroadcastReceiver
	{
		@SuppressLint("DefaultLocale")
		@Override
		public void onReceive(Context context, Intent intent)
		{

			if (msgAdapter == null)
			{
				msgAdapter = new MyMessageAdapter();
			}
			msgAdapter.clearList();
			msgInfoList.clear();
			msgInfoList.addAll(myApplication.messageInfos);
			msgAdapter.setList(myApplication.messageInfos);

			taskList.setAdapter(msgAdapter);
			msgAdapter.notifyDataSetChanged();

			if (myApplication.messageInfos == null || myApplication.messageInfos.size() == 0)
			{
				imgNothing.setImageResource(R.drawable.icon_message_nothing);
				// Unlike the handler, this toggles the image itself rather than relativeNothing.
				imgNothing.setVisibility(View.VISIBLE);
			}
			else
			{
				imgNothing.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * mHandler uses its own anonymous callback, not this method.
	 */
	@Override
	public boolean handleMessage(Message arg0)
	{
		return false;
	}

	/**
	 * Resets to page 1, so the handler clears the list before adding fresh data.
	 */
	class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh()
		{
			pageIndex = 1;
			getData();
		}
	}

	/**
	 * Page count is total divided by pageSize, rounded up: total 25 and pageSize 10 give 3, so
	 * pageIndex 2 moves to 3 and pageIndex 3 stays at 3. With total 0 the same page is fetched
	 * again.
	 */
	class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener
	{
		@Override
		public void onRefresh()
		{
			int num = 0;
			if (total != 0)
			{
				if ((total % pageSize) == 0)
				{
					num = total / pageSize;
				}
				else
				{
					num = total / pageSize + 1;
				}

				if (pageIndex < num)
				{
					pageIndex++;
				}
			}
			Log.e("total", total + "");
			Log.e("pageIndex", pageIndex + "");
			flat = true;
			getData();

		}
	}
}
