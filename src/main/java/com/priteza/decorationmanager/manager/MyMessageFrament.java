/*
 * Shows a pull-to-refresh list of delay notices, each with a user avatar. getData posts the
 * application's shared parameters plus an api_method on a single-thread executor, parses the JSON
 * reply into MessageInfo items, and reports to mHandler as MSG_SUCCESS with a list, MSG_FAIL with
 * text, or LOGON_FAILURE. The handler replaces msgList, rebinds the adapter, toggles the
 * empty-state view and hides the update header. msgList lives on the fragment, not its view, so a
 * re-created view shows cached rows through getNativeData without a network call. mDownRefresh
 * marks a pull in progress so the handler or onResume can end the refresh animation.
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
import com.priteza.util.AsyncImageLoaderThumbnails;
import com.priteza.util.CircleImageView;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.ImageUtil;
import com.priteza.util.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMessageFrament extends Fragment {

	private static final String TAG = "manager---MyTeamFrament";

	private static final int MSG_SUCCESS = 1;
	private static final int MSG_FAIL = 2;
	/**
	 * Used both as a handler message code and as the server errcode that getData compares against.
	 */
	private final static int LOGON_FAILURE = 10002;

	private PullToRefreshListView taskList;

	private MyMessageAdapter msgAdapter;
	private TextView tvUpdated;
	private boolean mDownRefresh = false;
	private RelativeLayout relativeaContent, relativeNothing;
	private MyApplication myApplication;
	public AsyncImageLoaderThumbnails mAsyncImageLoader;
	private ImageView imgNothing;

	/**
	 * The fragment's own list; the adapter keeps a clone of it.
	 */
	private ArrayList<MessageInfo> msgList = new ArrayList<MessageInfo>();
	/**
	 * A single thread runs requests one at a time, in submission order.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Messages that arrive after the fragment has left its activity are dropped, since
			// toasts and intents need getActivity().
			if (getActivity() == null) {
				return false;
			}
			switch (msg.what) {
			case MSG_SUCCESS:
				if (mDownRefresh) {
					taskList.onRefreshComplete();
					mDownRefresh = false;
				}
				// obj is null when the message comes from getNativeData, so the cached msgList is
				// kept as it is.
				if (msg.obj != null) {// 后台取到的新列表
					msgList.clear();
					msgList.addAll((ArrayList<MessageInfo>) msg.obj);
				}
				if (msgAdapter == null) {
					msgAdapter = new MyMessageAdapter();
				}
				// setList clones msgList, so clearing only empties the adapter's previous copy and
				// never the fragment's list.
				msgAdapter.clearList();

				msgAdapter.setList(msgList);
				taskList.setAdapter(msgAdapter);
				msgAdapter.notifyDataSetChanged();

				if (msgList == null || msgList.size() == 0) {
					relativeNothing.setVisibility(View.VISIBLE);
					imgNothing
							.setImageResource(R.drawable.icon_message_nothing);
				} else {
					relativeNothing.setVisibility(View.GONE);
				}
				// Loading has finished, so the header area is hidden again.
				changeHead(1);

				break;
			case MSG_FAIL:
				if (mDownRefresh) {
					taskList.onRefreshComplete();
					mDownRefresh = false;
				}

				if (msgAdapter == null) {
					msgAdapter = new MyMessageAdapter();
				}
				msgAdapter.clearList();
				msgAdapter.setList(msgList);
				taskList.setAdapter(msgAdapter);
				msgAdapter.notifyDataSetChanged();

				if (msgList == null || msgList.size() == 0) {
					relativeNothing.setVisibility(View.VISIBLE);
					imgNothing
							.setImageResource(R.drawable.icon_message_nothing);
				} else {
					relativeNothing.setVisibility(View.GONE);
				}
				changeHead(1);

				// obj is either the server's msg value or a local error text set in getData or
				// checkData.
				Toast.makeText(getActivity(), (String) msg.obj,
						Toast.LENGTH_LONG).show();

				break;

			case LOGON_FAILURE:
				Toast.makeText(getActivity(), "登录失效，请重新登录",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(getActivity(), LoginActivity.class));

				break;

			}
			return false;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_frament, container, false);

		myApplication = (MyApplication) getActivity().getApplication();
		mAsyncImageLoader = new AsyncImageLoaderThumbnails(getActivity());

		imgNothing = (ImageView) v.findViewById(R.id.imgNothing);
		relativeNothing = (RelativeLayout) v
				.findViewById(R.id.relativeNothing);
		relativeaContent = (RelativeLayout) v
				.findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) v.findViewById(R.id.tvUpdated);

		taskList = (PullToRefreshListView) v.findViewById(R.id.taskList);
		// 设置监听，刷新数据
		taskList.setonRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e(TAG, "------onRefresh----------");
				// Set before getData so that whichever message ends the load also ends the refresh
				// animation.
				mDownRefresh = true;
				getData();
			}
		});

		taskList.setItemsCanFocus(true);

		// Shows the header with the current time while the first load runs.
		changeHead(0);

		// Rows kept from an earlier view are shown again without a request; only an empty list
		// triggers a fetch.
		if (msgList != null && msgList.size() > 0) {
			getNativeData();
		} else {
			getData();
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mDownRefresh) {
			taskList.onRefreshComplete();
			mDownRefresh = false;
		}
	}

	/**
	 * A type of 0 shows the header and any other value hides it; both stamp the current time in
	 * the label.
	 */
	private void changeHead(int type) {

		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());

		if (type == 0) {// 正在刷新
			relativeaContent.setVisibility(View.VISIBLE);// 显示上次更新时间
			tvUpdated.setText("最近更新:" + date);

		} else {
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + date);
		}

	}

	private void getData() {

		Runnable run = new Runnable() {

			@Override
			public void run() {

				ArrayList<MessageInfo> list = new ArrayList<MessageInfo>();// 交给主线程换上

				Map<String, Object> map = new HashMap<String, Object>();
				// Copies the shared parameters, so adding api_method leaves the application's map
				// unchanged.
				map.putAll(myApplication.map);
				map.put("api_method", "relay_progress_list");
				String resultObj = null;

				try {
					resultObj = HttpPostRequest.sendHttpPost(
							"https://api.decoration.example/xcgg/foreman_api.php",
							map);
					JSONObject result = new JSONObject(resultObj);
					// A reply without errcode gets a MSG_FAIL with a data-error text from
					// checkData, and the return below sends nothing more.
					checkData(result, MSG_FAIL);
					if (!result.has("errcode")) {
						return;
					}
					int errcode = result.getInt("errcode");

					if (errcode == 0) {
						String strData = result.getString("result");
						// result is read as a string and parsed as an array only when it contains
						// "{". A reply of "[]" has none, so an empty list is sent and the
						// empty-state image appears.
						if (strData.indexOf("{") >= 0) {
							JSONArray arrayData = new JSONArray(strData);
							Log.i(TAG, arrayData.toString());

							for (int i = 0; i < arrayData.length(); i++) {
								JSONObject object = arrayData.getJSONObject(i);

								MessageInfo info = new MessageInfo();

								// The title joins two fields, e.g. progress_name "Tiling" and
								// address "Block 3" give "Tiling(Block 3)".
								info.setTitle(object.getString("progress_name")
										+ "(" + object.getString("address")
										+ ")");
								info.setPlanTime(object.getString("plan_time"));
								// The row's real time comes from delay_time.
								info.setRealTime(object.getString("delay_time"));
								info.setUserName(object.getString("user_name"));
								info.setContent(object
										.getString("delay_reason"));
								info.setUserPic(object.getString("img"));
								list.add(info);
							}
							mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
						} else {
							mHandler.obtainMessage(MSG_SUCCESS, list).sendToTarget();
						}
					} else if (errcode == LOGON_FAILURE) {
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					} else {
						Message msg = new Message();
						msg.what = MSG_FAIL;
						// The server's own message text becomes the toast text.
						msg.obj = result.get("msg");
						mHandler.sendMessage(msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = MSG_FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		};
		pool.execute(run);
	}

	private void getNativeData() {
		// Sends MSG_SUCCESS with no list, so the handler rebinds the existing msgList on its own
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MSG_SUCCESS);
			}
		}).start();

	}

	/**
	 * Reports a reply that lacks errcode as a failure of the given message type.
	 */
	private void checkData(JSONObject result, int what) {
		if (!result.has("errcode")) {
			Message msg = new Message();
			msg.what = what;
			msg.obj = "数据异常";
			mHandler.sendMessage(msg);
		}
	}

	// 适配器
	private class MyMessageAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<MessageInfo> msgList;

		/**
		 * A cloned list means later clearList calls cannot empty the caller's list; a null
		 * argument leaves the current rows in place.
		 */
		public void setList(ArrayList<MessageInfo> msgList) {
			if (msgList != null) {
				this.msgList = (ArrayList<MessageInfo>) msgList.clone();
				notifyDataSetChanged();
			}
		}

		public void clearList() {
			if (msgList != null) {
				msgList.clear();
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Before the first setList the list is null and the adapter shows no rows.
			return (msgList == null) ? 0 : msgList.size();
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
			inflater = LayoutInflater.from(getActivity());
			ViewHolderMsg holderMsg;
			if (convertView == null) {
				holderMsg = new ViewHolderMsg();
				convertView = inflater
						.inflate(R.layout.manager_main_msg_item, null);
				holderMsg.tvUserName = (TextView) convertView
						.findViewById(R.id.tvUserName);
				holderMsg.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holderMsg.tvPlanTime = (TextView) convertView
						.findViewById(R.id.tvPlanTime);
				holderMsg.tvRealTime = (TextView) convertView
						.findViewById(R.id.tvRealTime);
				holderMsg.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				holderMsg.ivUserIcon = (CircleImageView) convertView
						.findViewById(R.id.ivUserIcon);
				holderMsg.linHead = (LinearLayout) convertView
						.findViewById(R.id.linearHeadMsg_manager);
				convertView.setTag(holderMsg);// 为每一个view设置一个标签，这样就不用每一次都去匹配控件了
			} else {
				holderMsg = (ViewHolderMsg) convertView.getTag();
			}

			final MessageInfo messageInfo = msgList.get(position);
			holderMsg.tvUserName.setText(messageInfo.getUserName());
			holderMsg.tvTitle.setText(messageInfo.getTitle());
			holderMsg.tvPlanTime.setText(messageInfo.getPlanTime());
			holderMsg.tvRealTime.setText(messageInfo.getRealTime());

			// Rows are recycled, so the header strip is hidden first and then shown only for the
			// first row.
			holderMsg.linHead.setVisibility(View.GONE);
			if (position == 0) {
				holderMsg.linHead.setVisibility(View.VISIBLE);

			}
			// A non-empty delay reason is shown as HTML with a red label and grey text; otherwise
			// the view is hidden.
			if (messageInfo.getContent() != null
					&& !"".equals(messageInfo.getContent())) {

				String content = "<font color=#e40000>延期原因  ：</font><font color=#666666>"
						+ messageInfo.getContent() + "</font>";

				holderMsg.tvContent.setText(Html.fromHtml(content));
				holderMsg.tvContent.setVisibility(View.VISIBLE);
			} else {
				holderMsg.tvContent.setVisibility(View.GONE);
			}

			String imgPath = messageInfo.getUserPic();
			if (imgPath != null && !"".equals(imgPath)) {

				// Asks for the 80x80 thumbnail, e.g. "face.jpg" becomes "face_80x80.jpg"; only the
				// parts before and after the first dot are kept.
				if (imgPath.indexOf(".") >= 0) {
					String[] arrPath = imgPath.split("\\.");
					imgPath = arrPath[0] + "_80x80." + arrPath[1];
				}
			}

			final String path = "http://uploads.decoration.example/user/face/" + imgPath;

			final ViewHolderMsg msg = holderMsg;
			msg.ivUserIcon.setTag(path);// 行被复用后，晚到的头像不再设上
			// A non-null return is set at once; otherwise the default icon stays until the
			// callback delivers the image.
			Drawable drawable = mAsyncImageLoader.loadDrawable(path,
					ImageUtil.getSavePath(getActivity(), "userPic"), 0,
					new AsyncImageLoaderThumbnails.ImageCallback() {
						@Override
						public void imageLoaded(Object imageDrawable,
								String imageUrl, int position) {
							System.out.println("imageDrawable=" + imageDrawable);
							if (!path.equals(msg.ivUserIcon.getTag())) {
								return;
							}
							// A failed load falls back to the default avatar.
							if (imageDrawable != null) {
								msg.ivUserIcon
										.setImageDrawable((Drawable) imageDrawable);
							} else {
								msg.ivUserIcon
										.setImageResource(R.drawable.icon_touxiang);
							}
						}
					});
			if (drawable != null) {
				holderMsg.ivUserIcon.setImageDrawable(drawable);
			} else {
				holderMsg.ivUserIcon
						.setImageResource(R.drawable.icon_touxiang);
			}

			return convertView;
		}
	}

	/**
	 * Caches one row's child views so that recycled rows skip findViewById.
	 */
	class ViewHolderMsg {
		TextView tvUserName;
		TextView tvTitle;
		TextView tvPlanTime;// 计划时间
		TextView tvRealTime;// 实际时间
		TextView tvContent;// 延期原因
		CircleImageView ivUserIcon;
		LinearLayout linHead;
	}

}
