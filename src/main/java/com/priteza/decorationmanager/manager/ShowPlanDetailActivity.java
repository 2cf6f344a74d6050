/*
 * Shows a project's construction plan: the start and end dates come from the launching Intent, and
 * the phases with their tasks come from a server request. onCreate parses the date range into
 * calStart and calEnd, binds and fills the header views, and then starts getData on a single
 * background thread. getData fills two parallel lists, one for phases and one for each phase's
 * tasks. It then posts a result code to mHandler, which attaches or refreshes PlanListAdapter on
 * the UI thread, shows a toast, or sends the user to login. The adapter renders phases as groups
 * and tasks as children, both read from those shared lists.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.util.HttpPostRequest;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目组长查看计划以及完工进度
 * 
 */

public class ShowPlanDetailActivity extends Activity {
	private final static String TAG = "ShowPlanDetailActivity";

	private ImageView btnBack;
	private TextView tvTitle;
	private TextView tvUpdated, tvProjetName, tvPlanStartYM, tvPlanStartDay,
			tvTotalTime, tvPlanEndYM, tvPlanEndDay;
	private ExpandableListView planListView;
	private RelativeLayout relativeaContent;

	/**
	 * Parallel lists: entry i of progressInfos holds the tasks of phase groupInfos.get(i), so
	 * getChildrenCount and getChild rely on both lists having the same length and order.
	 */
	private ArrayList<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
	private ArrayList<ArrayList<ProjectDetailedInfo>> progressInfos = new ArrayList<ArrayList<ProjectDetailedInfo>>();
	/**
	 * Filled by getCalendarDate and read by initView, so onCreate must parse the date before
	 * binding the header.
	 */
	private GregorianCalendar calStart = new GregorianCalendar();
	private GregorianCalendar calEnd = new GregorianCalendar();
	private String date;
	private String projectName;
	private int projectId;
	private PlanListAdapter adapter;
	private MyApplication myApplication;
	/**
	 * A single worker thread, so repeated getData calls run one after another and never fill the
	 * lists at the same time.
	 */
	private ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * Total project days from the response field "proj", shown in tvTotalTime once SUCCESS is
	 * handled.
	 */
	private int projectDayCount;

	private final static int SUCCESS = 1;
	private final static int FAIL = 2;
	/**
	 * Compared with the server's errcode and also reused as the Handler message code for that
	 * case.
	 */
	private final static int LOGON_FAILURE = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_plan);
		projectName = this.getIntent().getStringExtra("ProjectName");
		// Defaults to 0 when the Intent has no "ProjectId"; the value is later sent as "plan_id".
		projectId = this.getIntent().getIntExtra("ProjectId", 0);
		date = this.getIntent().getStringExtra("ProjectDate");
		Log.i(TAG,projectId + "");
		myApplication = (MyApplication) getApplication();
		// Views must be found before initView uses them, and the calendars must be filled before
		// initView reads their year, month and day.
		getCalendarDate(date);
		findViewById();
		initView();
		changeHead(0);
		getData();
	}

	private void findViewById() {
		btnBack = (ImageView) findViewById(R.id.imgBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		relativeaContent = (RelativeLayout) findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);
		tvProjetName = (TextView) findViewById(R.id.tvProjectName);
		tvPlanStartYM = (TextView) findViewById(R.id.tvPlanStartYorM);
		tvPlanStartDay = (TextView) findViewById(R.id.tvPlanStartDay);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvPlanEndYM = (TextView) findViewById(R.id.tvPlanEndYorM);
		tvPlanEndDay = (TextView) findViewById(R.id.tvPlanEndDay);
		planListView = (ExpandableListView) findViewById(R.id.LVProjectPlan);
	}

	private void initView() {
		tvTitle.setText("施工计划");
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
		tvProjetName.setText(projectName);
		tvPlanStartYM.setText(calStart.get(Calendar.YEAR) + "年"
				+ (calStart.get(Calendar.MONTH) + 1) + "月");
		tvPlanStartDay.setText(calStart.get(Calendar.DAY_OF_MONTH) + "");
		tvPlanEndYM.setText(calEnd.get(Calendar.YEAR) + "年"
				+ (calEnd.get(Calendar.MONTH) + 1) + "月");
		tvPlanEndDay.setText(calEnd.get(Calendar.DAY_OF_MONTH) + "");
		changeHead(0);

	}

	/**
	 * 得到项目开始日期和结束日期
	 * 
	 * @param date
	 */
	private void getCalendarDate(String date) {
		// Expects "yyyy.MM.dd-MM.dd", for example "2016.11.20-01.15": time[0] is "2016.11.20" and
		// time[1] is "01.15". startYear is "2016", startMoth is "11" and endMoth is "01".
		String[] time = date.split("-");
		Log.i(TAG, time[0] + "到" + time[1]);
		String startYear = time[0].substring(0, 4);
		String endMoth = time[1].substring(0, 2);
		String startMoth = time[0].substring(5, 7);
		Log.i(TAG, "起始年份：" + startYear + "结束月份：" + endMoth + "起始月份："
				+ startMoth);
		int intStartM = 0, intEndM = 0;
		if (endMoth.substring(0) == "0") {
			intEndM = Integer.parseInt(endMoth.substring(1));
		} else {
			if (startMoth.substring(0) == "0") {
				intStartM = Integer.parseInt(startMoth.substring(1));
			} else {
				intStartM = Integer.parseInt(startMoth);
				intEndM = Integer.parseInt(endMoth);
			}
		}

		// 结束月份小于起始月份时，结束日期在下一年
		String end = "";
		// With the example, 1 - 11 < 0, so end becomes "2017.01.15". For "2016.03.01-05.30" it
		// becomes "2016.05.30".
		if (intEndM - intStartM < 0) {
			end = (Integer.parseInt(startYear) + 1) + "." + time[1];
		} else {
			end = startYear + "." + time[1];
		}

		Log.i(TAG, "+结束日期：" + end);
		// Both strings now carry a full year, so a single pattern parses start and end into the
		// calendars.
		DateFormat format = new SimpleDateFormat("yyyy.MM.dd");
		Date startDate = null;
		Date endDate = null;
		try {
			startDate = format.parse(time[0]);
			endDate = format.parse(end);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		calStart.setTime(startDate);
		calEnd.setTime(endDate);
	}

	/**
	 * 进度的时间处理
	 * 
	 * @param time
	 */
	private String changeTimeStr(String time) {

		// Same month-rollover logic as getCalendarDate, but for task times like
		// "2016-12-28~01-05", split on "~". That example yields an end of "2017-01-05".
		String[] strs = time.split("~");
		Log.i(TAG, strs[0] + "到" + strs[1]);
		String startYear = strs[0].substring(0, 4);
		String endMoth = strs[1].substring(0, 2);
		String startMoth = strs[0].substring(5, 7);
		Log.i(TAG, "进度起始年份：" + startYear + "结束月份：" + endMoth + "起始月份："
				+ startMoth);
		int intStartM = 0, intEndM = 0;
		if (endMoth.substring(0) == "0") {
			intEndM = Integer.parseInt(endMoth.substring(1));
		} else {
			if (startMoth.substring(0) == "0") {
				intStartM = Integer.parseInt(startMoth.substring(1));
			} else {
				intStartM = Integer.parseInt(startMoth);
				intEndM = Integer.parseInt(endMoth);
			}
		}
		String end = "";
		if (intEndM - intStartM < 0) {
			end = (Integer.parseInt(startYear) + 1) + "-" + strs[1];
		} else {
			end = startYear + "-" + strs[1];
		}

		Log.i(TAG, "进度结束日期：" + end);
		// Returns HTML with grey labels; getChildView passes it to Html.fromHtml so the font tags
		// and the non-breaking space render.
		return "<font color=#666666>开始时间：</font>" + strs[0]
				+ "&nbsp;<font color=#666666>完成时间：</font>" + end;
	}

	private void getData() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Emptied first so that a reload does not append to the previous result.
				groupInfos.clear();
				progressInfos.clear();
				Map<String, Object> map = new HashMap<String, Object>();
				// Copies the shared request parameters held by MyApplication, then adds this
				// call's method name and plan id.
				map.putAll(myApplication.map);
				map.put("api_method", "plan_progress_info");
				map.put("plan_id", projectId);
				try {
					String resultObj = HttpPostRequest
							.sendHttpPost("https://api.app.example/xcgg/foreman_api.php", map);
					JSONObject result = new JSONObject(resultObj);
					// A reply without errcode is reported as a data error and leaves the lists
					// empty.
					if (!result.has("errcode")) {
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
					} else {
						int errcode = result.getInt("errcode");
						if (errcode == 0) {
							// "result" is read as a string and parsed again as an object holding
							// "proj" and the "progress" phase array.
							String strDate = result.getString("result");
							JSONObject obj = new JSONObject(strDate);
							projectDayCount = obj.getInt("proj");
							Log.i(TAG, "工程总工期" + projectDayCount);
							JSONArray arrayData = new JSONArray(obj
									.getString("progress"));
							int i = 0;
							for (; i < arrayData.length(); i++) {
								JSONObject objPhase = arrayData
										.getJSONObject(i);
								GroupInfo groupInfo = new GroupInfo();
								groupInfo.groupName = objPhase
										.getString("phase_name");
								groupInfo.percent = objPhase.getInt("percent");
								Log.i(TAG, "阶段名：" + groupInfo.groupName
										+ ";阶段进度：" + groupInfo.percent);
								groupInfos.add(groupInfo);
							}
							// Second pass over the same arrayData, which keeps progressInfos
							// index-aligned with groupInfos: each phase's nested "progress" array
							// becomes one list of ProjectDetailedInfo.
							if (groupInfos != null && groupInfos.size() > 0) {
								for (i = 0; i < groupInfos.size(); i++) {
									ArrayList<ProjectDetailedInfo> arrayList = new ArrayList<ProjectDetailedInfo>();
									JSONObject phaseObj = arrayData
											.getJSONObject(i);
									JSONArray prossArray = phaseObj
											.getJSONArray("progress");
									Log.i(TAG, prossArray.toString());
									for (int j = 0; j < prossArray.length(); j++) {
										JSONObject objPross = prossArray
												.getJSONObject(j);
										ProjectDetailedInfo info = new ProjectDetailedInfo();
										info.setProgressName(objPross
												.getString("progress_name"));
										info.setTaskTime(objPross
												.getString("time"));
										info.setIntervalDay(objPross
												.getInt("days"));
										info.setProgress(objPross
												.getInt("percent"));
										arrayList.add(info);
									}
									progressInfos.add(arrayList);

								}
							}
							mHandler.sendEmptyMessage(SUCCESS);
						} else if (errcode == LOGON_FAILURE) {
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						} else {
							Message msg = new Message();
							msg.what = FAIL;
							msg.obj = result.getString("msg");
							mHandler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// 数据不全时不留下没有进度列表的阶段
					groupInfos.clear();
					progressInfos.clear();
					// Any JSON error, including a missing field, lands here, so the handler shows
					// an empty list with a toast.
					Message msg = new Message();
					msg.what = FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		};
		pool.execute(runnable);
	}

	@Override
	protected void onDestroy() {
		// Stops the executor from taking new work; a request already running still finishes and
		// posts to mHandler.
		pool.shutdown();
		super.onDestroy();
	}

	/**
	 * 设置最近更新
	 * 
	 */
	private void changeHead(int type) {
		// Both branches stamp the current time; type 0 shows relativeaContent, and any other value
		// hides it once loading has ended.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		if (type == 0) {
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + date);
		} else {
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + date);
		}
	}

	/**
	 * Created with the activity, so it runs messages on that thread and the worker never touches
	 * views directly.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				if (adapter == null) {
					adapter = new PlanListAdapter();
					planListView.setAdapter(adapter);
				}
				// The adapter is created lazily on the first result of either kind, then refreshed
				// to show the newly filled lists.
				adapter.notifyDataSetChanged();
				int groupCount = adapter.getGroupCount();
				if (groupCount > 0) {
					// Only the first phase opens automatically, and only when at least one phase
					// arrived.
					planListView.expandGroup(0);
				}
				tvTotalTime.setText(projectDayCount+"天");
				changeHead(1);
				break;
			case FAIL:
				if (adapter == null) {
					adapter = new PlanListAdapter();
					planListView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				Toast.makeText(ShowPlanDetailActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
				changeHead(1);
				break;
			case LOGON_FAILURE:
				Toast.makeText(ShowPlanDetailActivity.this, "登录失效，请重新登录",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(ShowPlanDetailActivity.this,
						LoginActivity.class));
				finish();
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well after this
			// callback.
			return false;
		}
	});

	/**
	 * ExpandableListView 的父Item
	 * 
	 * 
	 */
	class GroupInfo {
		// 阶段名
		String groupName;
		// 阶段进度
		int percent;
	}

	private class PlanListAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			// Reads the shared list directly, so counts follow whatever the worker thread last
			// filled.
			return groupInfos.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupInfos.get(groupPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {

			// Ids are plain positions, consistent with hasStableIds returning false.
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		private class GroupViewHolder {
			// 父item的阶段名
			TextView tvGroupName;
			// 父item的箭头
			ImageView arrow;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holderGroup;
			// Recycled rows reuse the holder stored in the view's tag, so each layout is inflated
			// only once per row view.
			if (convertView == null) {
				convertView = LayoutInflater.from(ShowPlanDetailActivity.this)
						.inflate(R.layout.manager_plan_detail_group_item, null);
				holderGroup = new GroupViewHolder();
				holderGroup.tvGroupName = (TextView) convertView
						.findViewById(R.id.tvName_group_item);
				holderGroup.arrow = (ImageView) convertView
						.findViewById(R.id.groupArrow_item);
				convertView.setTag(holderGroup);
			} else {
				holderGroup = (GroupViewHolder) convertView.getTag();
			}
			holderGroup.tvGroupName
					.setText(groupInfos.get(groupPosition).groupName);
			// The arrow image follows the expanded state the list passes in on every bind.
			if (isExpanded) {
				holderGroup.arrow.setImageResource(R.drawable.group_arrow_up);
			} else {
				holderGroup.arrow.setImageResource(R.drawable.group_arrow_down);
			}
			return convertView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Indexes both lists the same way; this relies on progressInfos being aligned with
			// groupInfos.
			return progressInfos.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		private class ChildViewHolder {
			// 进度开始时间到结束时间
			private TextView progressDate;
			// 进度名称
			private TextView progressName;
			// 进度总天数
			private TextView totalDay;
			// 分割线
			private LinearLayout linDivider;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return progressInfos.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ShowPlanDetailActivity.this)
						.inflate(R.layout.manager_plan_detail_child_item, null);
				holder = new ChildViewHolder();
				holder.progressDate = (TextView) convertView
						.findViewById(R.id.childItem_Date);
				holder.progressName = (TextView) convertView
						.findViewById(R.id.childItem_prossName);
				holder.totalDay = (TextView) convertView
						.findViewById(R.id.childItem_prossDay);
				holder.linDivider = (LinearLayout) convertView
						.findViewById(R.id.dowm_childDivider);
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder) convertView.getTag();
			}
			ProjectDetailedInfo info = progressInfos.get(groupPosition).get(
					childPosition);
			// Each bind reformats the task's time string through changeTimeStr before showing it.
			String strTime = changeTimeStr(info.getTaskTime());// 输出Html对象
			holder.progressDate.setText(Html.fromHtml(strTime));
			holder.progressName.setText(info.getProgressName());
			holder.totalDay.setText((info.getIntervalDay()) + "天");
			// The divider is hidden under the last task of a phase; it is set both ways because
			// the row views are recycled.
			if (childPosition == progressInfos.get(groupPosition).size() - 1) {
				holder.linDivider.setVisibility(View.GONE);
			} else {
				holder.linDivider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Task rows are display-only and do not respond to selection.
			return false;
		}

	}
}
