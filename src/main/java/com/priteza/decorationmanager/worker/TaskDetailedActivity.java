/*
 * Loads a plan's tasks from the worker API on a background thread and shows them in an expandable
 * list grouped by phase name. The worker threads never touch views; they post results to mHandler,
 * which updates the list on the UI thread. groupList and groupMemberList are parallel lists: index
 * i of one holds a phase name and index i of the other holds that phase's tasks. The adapter reads
 * both directly. Starting a task stores the clicked group in groupId before the request, and the
 * success message uses it to find the task. Edits from TaskAddActivity come back through
 * onActivityResult, and leaving the screen returns counts of in-progress and finished tasks to the
 * caller.
 */
package com.priteza.decorationmanager.worker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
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
import com.priteza.util.DialogUtil;
import com.priteza.util.HttpPostRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 施工计划列表
 */
public class TaskDetailedActivity extends Activity {
	/**
	 * Message codes for mHandler. LOGON_FAILURE is also the errcode value the server returns for
	 * an expired token, so the same constant is compared with errcode and then reused as the
	 * message code.
	 */
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int START_SUCCESS = 3;
	private static final int START_FAIL = 4;
	private static final int LOGON_FAILURE = 10002;
	private MyApplication myApplication;
	private int projectId;
	private String name;
	private ExpandableListView taskDetailedListView;
	private MyExpandableListAdapter adapter;
	private ImageView imgBack;
	private TextView tvTitle;
	private RelativeLayout relativeaContent;
	private TextView tvUpdated;
	/**
	 * Distinct phase names in order of first appearance; groupMemberList holds one task list per
	 * name at the same index, and every adapter method assumes both lists have the same length.
	 */
	private ArrayList<String> groupList = new ArrayList<String>();
	private ArrayList<ArrayList<ProjectDetailedInfo>> groupMemberList = new ArrayList<ArrayList<ProjectDetailedInfo>>();
	private LayoutInflater inflater = null;
	/**
	 * Written by the start button's confirm handler before startProject runs, and read later by
	 * the START_SUCCESS branch to know which group to search.
	 */
	private int groupId;// 开工的分组

	/**
	 * The Handler is created while the activity is built on the main thread, so every branch below
	 * runs on the UI thread and may touch views and the shared lists.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SUCCESS:
					// The adapter is created on the first result, whether the load succeeded or
					// failed, so the list is always attached once loading ends.
					if (adapter == null) {
						adapter = new MyExpandableListAdapter();
						taskDetailedListView.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					int groupCount = adapter.getGroupCount();
					// Only the first phase is expanded, and only when the result had at least one
					// phase.
					if (groupCount > 0) {
						taskDetailedListView.expandGroup(0);
					}
					// Hides the loading header that onCreate showed and refreshes the update time.
					changeHead(1);
					break;
				case FAIL:
					if (adapter == null) {
						adapter = new MyExpandableListAdapter();
						taskDetailedListView.setAdapter(adapter);
					}
					adapter.notifyDataSetChanged();
					Toast.makeText(TaskDetailedActivity.this, msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
					changeHead(1);
					break;
				case START_SUCCESS:
					DialogUtil.cancelProgressDialog();
					// 状态 1 2 3 4 未开始、进行中、已完成、延期
					for (int i = 0; i < groupMemberList.get(groupId)
							.size(); i++) {
						ProjectDetailedInfo detailedInfo = groupMemberList
								.get(groupId).get(i);//当前项
						if (detailedInfo.getId() == msg.arg1){
							//修改状态
							detailedInfo.setStatus(2);
							groupMemberList.get(groupId).remove(i);
							groupMemberList.get(groupId).add(detailedInfo);
						}
					}
					adapter.notifyDataSetChanged();
					break;
				case START_FAIL:
					DialogUtil.cancelProgressDialog();
					Toast.makeText(TaskDetailedActivity.this, msg.obj.toString(), Toast.LENGTH_LONG)
							.show();
					break;
				// An expired token sends the user to the login screen and closes this one.
				case LOGON_FAILURE:
					Toast.makeText(TaskDetailedActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_LONG).show();
					startActivity(new Intent(TaskDetailedActivity.this,
							LoginActivity.class));
					finish();
					break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_task_detailed);
		myApplication = (MyApplication) TaskDetailedActivity.this.getApplication();
		inflater = LayoutInflater.from(this);

		// Defaults to 0 when the extra is missing; initData sends this value as plan_id.
		projectId = TaskDetailedActivity.this.getIntent().getIntExtra("ProjectId", 0);
		name = TaskDetailedActivity.this.getIntent().getStringExtra("Name");
		initView();
		// Shows the loading header before the request starts; the handler hides it again with
		// changeHead(1).
		changeHead(0);
		initData();

	}

	private void initView() {
		taskDetailedListView = (ExpandableListView) findViewById(R.id.taskDetailedListView);
		imgBack = (ImageView) findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new MyOnClickListener());
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(name);

		taskDetailedListView.setCacheColorHint(0);
		// 设置Group 前面的图标去掉，这样就Group中有多个item的时候可以对Group展开和折叠
		taskDetailedListView.setGroupIndicator(null);
		relativeaContent = (RelativeLayout) findViewById(R.id.relativeaContent);
		tvUpdated = (TextView) findViewById(R.id.tvUpdated);
	}

	/**
	 * Type 0 shows the relativeaContent header and any other value hides it; both paths stamp the
	 * current time in the same format.
	 */
	private void changeHead(int type) {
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
	 * 加载数据
	 */
	private void initData() {
		// Cleared on the UI thread before the worker starts, so a reload does not append to the
		// previous data.
		groupList.clear();
		groupMemberList.clear();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Copies the application's common request parameters into a new map, so adding
				// api_method and plan_id leaves the shared map unchanged.
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "get_task_by_id");
				map.put("plan_id", projectId);
				try {
					String resultObj = HttpPostRequest.sendHttpPost("https://api.sample-app.example/xcgg/worker_api.php", map);
					JSONObject dataInfo = new JSONObject(resultObj);
					if (dataInfo.has("errcode")) {
						int errcode = dataInfo.getInt("errcode");
						if (errcode == 0) {// 获取data成功
							String result = dataInfo.getString("result");
							// result is a string; without a "{" it holds no task objects, and
							// SUCCESS is still sent so the list shows empty.
							int braceIndex = result.indexOf("{");
							if (braceIndex >= 0) {// 含有{...}则有数据
								JSONArray jsonArray = new JSONArray(result);
								// First pass collects each distinct phase name once, keeping the
								// order in which phases first appear.
								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject jsonObject = jsonArray
											.getJSONObject(i);
									String phaseName = jsonObject
											.getString("phase_name");

									if (!groupList.contains(phaseName)) {
										groupList.add(phaseName);
									}
								}

								Log.i("ShowPlanDetailActivity",
										jsonArray.toString());
								// 遍历分组
								if (groupList != null && groupList.size() > 0) {
									// Second pass scans the whole array once per phase. For
									// example, rows with phases [P1,P2,P1] give groupList [P1,P2]
									// and groupMemberList [[row0,row2],[row1]].
									for (int i = 0; i < groupList.size(); i++) {
										ArrayList<ProjectDetailedInfo> arrayList = new ArrayList<ProjectDetailedInfo>();

										for (int j = 0; j < jsonArray.length(); j++) {
											JSONObject jsonObject = jsonArray
													.getJSONObject(j);
											String phaseName = jsonObject
													.getString("phase_name");
											if (phaseName.equals(groupList
													.get(i))) {
												ProjectDetailedInfo info = new ProjectDetailedInfo();
												info.setId(jsonObject.getInt("progress_id"));
												info.setProgressName(jsonObject.getString("progress_name"));
												info.setTaskTime(jsonObject.getString("task_time"));
												// Status follows the 1 to 4 scheme used in the
												// handler and getChildView; percent is stored as the
												// task's progress.
												info.setStatus(jsonObject.getInt("status"));
												info.setProgress(jsonObject.getInt("percent"));
												arrayList.add(info);
											}
										}
										groupMemberList.add(arrayList);

									}
								}
								mHandler.sendEmptyMessage(SUCCESS);

							} else {
								mHandler.sendEmptyMessage(SUCCESS);
							}
						} else if (errcode == LOGON_FAILURE) {// token失效
							mHandler.sendEmptyMessage(LOGON_FAILURE);
						} else {
							Message msg = new Message();
							msg.what = FAIL;
							msg.obj = dataInfo.getString("msg");
							mHandler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		}).start();

	}

	/**
	 * 开工
	 */
	private void startProject(final int id) {
		// The progress dialog is dismissed by the START_SUCCESS and START_FAIL branches of
		// mHandler.
		DialogUtil.showProgressDialog(TaskDetailedActivity.this, "正在开启中！！");
		new Thread(new Runnable() {

			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "start_plan_progress");
				map.put("progress_id", id);
				try {
					String resultObj = HttpPostRequest.sendHttpPost("https://api.sample-app.example/xcgg/worker_api.php", map);
					JSONObject dataInfo = new JSONObject(resultObj);
					// getInt throws if errcode is missing, which sends control to the catch block
					// and a START_FAIL message.
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {// 已启动，在主线程修改列表
						// obtainMessage puts the task id in arg1 so the handler can find the task
						// in groupMemberList.get(groupId).
						mHandler.sendMessage(mHandler.obtainMessage(START_SUCCESS, id, 0));
					} else if (errcode == LOGON_FAILURE) {
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					} else {
						Message msg = new Message();
						msg.what = START_FAIL;
						msg.obj = dataInfo.getString("msg");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = START_FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	// 再次更新界面
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result with data and result code 99 updates a row; requestCode is not checked.
		if (data != null) {
			if (resultCode == 99) {
				int currGroupPosition = data.getIntExtra("GroupPosition", 0);
				int currChildPosition = data.getIntExtra("ChildPosition", 0);
				int status = data.getIntExtra("Status", 0);
				String strProgress = data.getStringExtra("Progress");
				// The positions are the ones captured when the Create Task button was bound. The
				// row is replaced by a new object that keeps id, name and time and takes the
				// returned status and progress; Progress must be a decimal integer string or
				// parseInt throws.
				ProjectDetailedInfo detailedInfo = groupMemberList.get(currGroupPosition)
						.get(currChildPosition);
				ProjectDetailedInfo info = new ProjectDetailedInfo();
				info.setId(detailedInfo.getId());
				info.setProgressName(detailedInfo.getProgressName());
				info.setTaskTime(detailedInfo.getTaskTime());
				info.setStatus(status);
				info.setProgress(Integer.parseInt(strProgress));
				ArrayList<ProjectDetailedInfo> detailedInfos = groupMemberList.get(currGroupPosition);
				// Removing and then inserting at the same index keeps the row's place in its
				// group.
				detailedInfos.remove(currChildPosition);
				detailedInfos.add(currChildPosition, info);
				if (adapter == null) {
					adapter = new MyExpandableListAdapter();
					taskDetailedListView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
			}
		}

	}

	class MyExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupMemberList.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are just positions, which is why hasStableIds returns false.
			return childPosition;
		}

		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(TaskDetailedActivity.this);
			ViewHolderMember holder;
			if (convertView == null) {
				holder = new ViewHolderMember();
				convertView = inflater.inflate(R.layout.worker_task_detailed_item, null);
				holder.tvTaskTitle = (TextView) convertView.findViewById(R.id.tvTaskTitle);
				holder.tvtStatus = (TextView) convertView.findViewById(R.id.tvtStatus);
				holder.tvDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);
				holder.btnStart = (Button) convertView.findViewById(R.id.btnStart);
				holder.btnCreateTask = (Button) convertView.findViewById(R.id.btnCreateTask);
				holder.btnExplain = (Button) convertView.findViewById(R.id.btnExplain);
				holder.btnExplained = (Button) convertView.findViewById(R.id.btnExplained);
				holder.linDivider = (LinearLayout) convertView.findViewById(R.id.workChildDivider);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolderMember) convertView.getTag();
			}
			// The divider is hidden under the last child only when the group has two or more
			// tasks. With size 3 it is hidden at child 2; with size 1 it stays visible at child 0.
			if ((childPosition == groupMemberList.get(groupPosition).size() - 1)
					&& groupMemberList.get(groupPosition).size() != 1) {
				holder.linDivider.setVisibility(View.GONE);
			} else {
				holder.linDivider.setVisibility(View.VISIBLE);
			}
			// The final locals are captured by the click listeners below. Listeners are set again
			// on every bind, so a recycled view always acts on the task it currently shows.
			final ProjectDetailedInfo detailedInfo = groupMemberList.get(groupPosition).get(childPosition);//当前项
			final int curId = detailedInfo.getId();//项编号
			final int curGroupPosition = groupPosition;//当前组编号
            final int statue = detailedInfo.getStatus();//状态
			final int progress = detailedInfo.getProgress();//进度
			holder.tvTaskTitle.setText(detailedInfo.getProgressName());

			holder.tvDateTime.setText(detailedInfo.getTaskTime());

			// 状态任务状态 1 2 3 4 未开始、进行中、已完成、延期
			String strStatus = "";
			// Status picks the label and the visible buttons. Any other value leaves the label
			// empty and keeps button visibility from the view's previous use.
			switch (detailedInfo.getStatus()) {
				case 1:// 未开始
					strStatus = "<font color=#666666>未开始</font>";
					holder.btnStart.setVisibility(View.VISIBLE);
					holder.btnCreateTask.setVisibility(View.GONE);
					holder.btnExplain.setVisibility(View.VISIBLE);
					holder.btnExplained.setVisibility(View.GONE);
					break;
				case 2:// 进行中
					strStatus = "<font color=#009a44>进行中...</font>";
					holder.btnStart.setVisibility(View.GONE);
					holder.btnCreateTask.setVisibility(View.VISIBLE);
					holder.btnExplain.setVisibility(View.VISIBLE);
					holder.btnExplained.setVisibility(View.GONE);
					break;
				case 3:// 完成的
					strStatus = "<font color=#009a44>已完成</font>";
					holder.btnStart.setVisibility(View.GONE);
					holder.btnCreateTask.setVisibility(View.GONE);
					holder.btnExplain.setVisibility(View.GONE);
					holder.btnExplained.setVisibility(View.VISIBLE);
					break;
				case 4:// 延期
					strStatus = "<font color=#e40000>延期</font>";
					holder.btnStart.setVisibility(View.GONE);
					holder.btnCreateTask.setVisibility(View.VISIBLE);
					holder.btnExplain.setVisibility(View.VISIBLE);
					holder.btnExplained.setVisibility(View.GONE);
					break;
			}
			// Html.fromHtml turns the font tag into colored text.
			holder.tvtStatus.setText(Html.fromHtml(strStatus));
			// 创建任务
			final int currGroupPosition = groupPosition;
			final int currChildPosition = childPosition;
			final String name = detailedInfo.getProgressName();
			holder.btnCreateTask.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskDetailedActivity.this, TaskAddActivity.class);
					// PlanId carries the task's progress id, while ProjectId carries the plan id.
					intent.putExtra("PlanId", curId);//进度ID 任务ID progress_id 类似于id
					intent.putExtra("ProjectId", projectId);//计划ID 项目ID Id
					intent.putExtra("Progress", progress);
					intent.putExtra("Status", statue);
					intent.putExtra("GroupPosition", currGroupPosition);
					intent.putExtra("ChildPosition", currChildPosition);
					// Request code 99; the edited status and progress come back through
					// onActivityResult.
					TaskDetailedActivity.this.startActivityForResult(intent, 99);
				}
			});
			// 开工
			holder.btnStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(TaskDetailedActivity.this);
					builder.setTitle("提示");
					builder.setMessage("确定要开工吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// groupId must be set before startProject, because the START_SUCCESS
							// branch searches only this group for the id.
							groupId = curGroupPosition;//记录点击的分组，开工成功后在该组中更新状态
							startProject(curId);
						}
					});
					// Cancel does nothing beyond the dialog closing itself.
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				}
			});

			// 施工说明
			holder.btnExplain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(TaskDetailedActivity.this, ExplainActivity.class);
					intent.putExtra("Name", name);
					intent.putExtra("PlanId", curId);
					startActivity(intent);
				}
			});

			// 重新说明
			holder.btnExplained.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(TaskDetailedActivity.this, ExplainActivity.class);
					intent.putExtra("Name", name);
					intent.putExtra("PlanId", curId);
					startActivity(intent);
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return groupMemberList.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupList.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			inflater = LayoutInflater.from(TaskDetailedActivity.this);
			ViewHolderGroup holder;
			if (convertView == null) {
				holder = new ViewHolderGroup();
				convertView = inflater.inflate(R.layout.worker_task_group_detailed_item, null);
				holder.tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
				holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderGroup) convertView.getTag();
			}
			holder.tvGroupName.setText(groupList.get(groupPosition));
			if (isExpanded) {// 展开时箭头朝上，折叠时朝下
				holder.arrow.setImageResource(R.drawable.group_arrow_up);
			} else {
				holder.arrow.setImageResource(R.drawable.group_arrow_down);
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, and positions change when a started task moves to the end of its
			// group.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows cannot be selected; all actions go through the row's buttons.
			return false;
		}

	}

	class ViewHolderGroup {
		TextView tvGroupName;// 组名
		ImageView arrow;// 标示
	}

	class ViewHolderMember {
		TextView tvTaskTitle;// 任务标题
		TextView tvtStatus;// 任务状态
		TextView tvDateTime;// 任务日期时间
		Button btnStart;// 开工 未开始状态
		Button btnCreateTask;// 创建任务 进行中，延期
		Button btnExplain;// 施工说明：未开始、进行中、延期
		Button btnExplained;// 重新说明：已完成
		LinearLayout linDivider;
	}

	@Override
	public void onBackPressed() {
		// The back key goes through the same click handler, so the caller always receives the task
		// counts.
		imgBack.performClick();// 返回键同样带回任务数
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgBack:
					Intent intent = new Intent();
					intent.putExtra("ProjectId", projectId);
					// Counts tasks across all groups. Status 2 counts as in progress and 3 as
					// finished; statuses 1 and 4 count as neither. For example, statuses
					// [1,2,3,3,4] give taskingCount 1 and taskedCount 2.
					int taskedCount = 0;
					int taskingCount = 0;
					for (int i = 0; i < groupList.size(); i++) {
						for (int j = 0; j < groupMemberList.get(i).size(); j++) {
							ProjectDetailedInfo detailedInfo = groupMemberList.get(i).get(j);
							if (detailedInfo.getStatus() == 2)
								taskingCount++;
							else if (detailedInfo.getStatus() == 3)
								taskedCount++;
						}
					}
					intent.putExtra("TaskedCount", taskedCount);
					intent.putExtra("TaskingCount", taskingCount);
					// Result code 102 carries ProjectId and both counts back to the activity that
					// opened this screen.
					setResult(102, intent);
					finish();
					break;
			}
		}
	}
}
