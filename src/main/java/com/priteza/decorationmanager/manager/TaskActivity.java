/*
 * Shows one project's progress: an animated arc counts up to the overall percentage passed in by
 * the caller, and a pull-to-refresh list shows each phase with its own percentage. onCreate reads
 * the project extras, builds the views and calls initData. initData posts the plan id plus the
 * shared request parameters from MyApplication on a worker thread. It parses the reply into two
 * parallel lists, groupList (phase name and percent) and groupMemberList (that phase's steps), and
 * then sends SUCCESS, FAIL or LOGON_FAILURE to mHandler, which updates the screen on the main
 * thread. Tapping a phase opens TaskDetailedActivity with that phase's steps, and the plan button
 * opens ShowPlanDetailActivity for the whole project.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.util.CircleProgress;
import com.priteza.util.HttpPostRequest;
import com.priteza.util.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 进度界面
 * 
 */
public class TaskActivity extends Activity
{
    /**
     * Message codes for mHandler; LOGON_FAILURE has the same value as the server errcode for an
     * expired login, so one constant is both matched in the reply and sent as the message code.
     */
    private final static int SUCCESS = 1;
    private final static int FAIL = 2;
    private final static int LOGON_FAILURE = 10002;
    // 视图
    private ImageView imgBack;
    private Button btnSubmit;
    private LinearLayout linShowPlan;
    private TextView tvTitle;
    private PullToRefreshListView taskList;
    private RelativeLayout relativeaContent;
    private TextView tvUpdated;
    /**
     * Filled on the worker thread in step with groupMemberList: entry i of each list describes the
     * same phase, and the item click relies on that.
     */
    private ArrayList<GrouInfo> groupList = new ArrayList<GrouInfo>();
    private ArrayList<ArrayList<ProjectDetailedInfo>> groupMemberList = new ArrayList<ArrayList<ProjectDetailedInfo>>();
    private MyAdapter adapter;
    private MyApplication myApplication;
    private CircleProgress arc;
    // 数据
    private int projectId = 0;
    /**
     * Overall percentage the arc animates up to; 0 when the extra is absent, which gives a single
     * update of 0.
     */
    private int progressCount = 0;
    private String projectDate;
    private String title = "";
    /**
     * Runs every load result on the main thread; SUCCESS and FAIL both end by hiding the refresh
     * header through changeHead(1).
     */
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case SUCCESS:
                    // Ends the pull-to-refresh state before the new rows are shown.
                    taskList.onRefreshComplete();
                    if(adapter == null)
                        adapter = new MyAdapter();
                    // The adapter holds its own clone, so it is emptied and then refilled from
                    // groupList on every successful load.
                    adapter.clearList();
                    adapter.setList(groupList);
                    taskList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    changeHead(1);
                    break;
                case FAIL:
                    Toast.makeText(TaskActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                    changeHead(1);
                    break;
                case LOGON_FAILURE:
                    // The login screen is opened and this activity finished, so Back does not
                    // return to a screen with an expired login.
                    Toast.makeText(TaskActivity.this, "登录失效，请重新登录", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(TaskActivity.this, LoginActivity.class));
                    TaskActivity.this.finish();
                    break;
            }
            return false;
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        myApplication = (MyApplication)getApplication();
        // The key "Ttitle" must match the caller exactly; the same key carries the phase name on
        // to TaskDetailedActivity.
        title = getIntent().getStringExtra("Ttitle");
        projectId = getIntent().getIntExtra("ProjectId", 0);
        progressCount = getIntent().getIntExtra("ProgressCount", 0);
        projectDate = getIntent().getStringExtra("ProjectDate");
        // Views must be bound before changeHead and initData run, since both touch
        // relativeaContent and, through the handler, taskList.
        initView();
        changeHead(0);
        initData();
    }
    
    private void initView()
    {
        // 获取控件
        imgBack = (ImageView)findViewById(R.id.imgBack);
        btnSubmit = (Button)findViewById(R.id.btnSbumit);
        linShowPlan = (LinearLayout)findViewById(R.id.btnShowPlan);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        taskList = (PullToRefreshListView)findViewById(R.id.taskList);
        relativeaContent = (RelativeLayout)findViewById(R.id.relativeaContent);
        tvUpdated = (TextView)findViewById(R.id.tvUpdated);
        arc = (CircleProgress)findViewById(R.id.arc);
        // 添加事件监听器
        imgBack.setOnClickListener(new MyOnClickListener());
        // 设置数据
        tvTitle.setText(title);
        // Lets focusable views inside the rows take focus.
        taskList.setItemsCanFocus(true);
        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // One is subtracted from the clicked position before indexing both lists, so a tap
                // at position 1 opens phase index 0.
                int index = position - 1;
                Intent intent = new Intent(TaskActivity.this, TaskDetailedActivity.class);
                GrouInfo groupInfo = groupList.get(index);
                ArrayList<ProjectDetailedInfo> detailedInfos = groupMemberList.get(index);
                // The phase's step list goes as a Serializable extra and is read back by
                // TaskDetailedActivity with getSerializableExtra under the same key.
                intent.putExtra("projectDetailedInfos", detailedInfos);
                intent.putExtra("Ttitle", groupInfo.groupName);
                startActivity(intent);
            }
        });
        linShowPlan.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(TaskActivity.this, ShowPlanDetailActivity.class);
                intent.putExtra("ProjectName", title);
                intent.putExtra("ProjectId", projectId);
                intent.putExtra("ProjectDate", projectDate);
                startActivity(intent);
            }
        });
        changeHead(0);
        initProgress();
    }
    
    private void initProgress()
    {
        arc.setType(0);
        new AsyncTask<Integer, Integer, Integer>()
        {
            
            @Override
            protected Integer doInBackground(Integer... params)
            {
                // The bound is inclusive, so progressCount 40 gives 41 updates, 0 through 40,
                // about 10 ms apart.
                for(int i = 0; i <= progressCount; i++)
                {
                    publishProgress(i);
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch(InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                return null;
            }
            
            protected void onProgressUpdate(Integer... values)
            {
                super.onProgressUpdate(values);
                // onProgressUpdate runs on the main thread, so the arc can be changed here but not
                // in doInBackground.
                arc.setmSubCurProgress(values[0]);
            }
            
        }.execute(0);
    }
    
    /**
     * Type 0 shows the refresh header when a load starts, and any other value hides it once a
     * result arrives; both stamp the current time in the SimpleDateFormat pattern.
     */
    private void changeHead(int type)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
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
    
    private void initData()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both lists are cleared together so their indexes stay aligned when they are
                // rebuilt.
                groupList.clear();
                groupMemberList.clear();
                Map<String, Object> map = new HashMap<String, Object>();
                // The request starts from a copy of the shared parameters in myApplication.map,
                // then adds the method name and plan id, so the puts leave the shared map
                // unchanged.
                map.putAll(myApplication.map);
                map.put("api_method", "get_plan_progress");
                map.put("plan_id", projectId);
                try
                {
                    String strResult = HttpPostRequest.sendHttpPost("https://api.decoration.example/xcgg/foreman_api.php", map);
                    JSONObject obj = new JSONObject(strResult);
                    // getInt throws if errcode is missing, which lands in the catch below.
                    int errcode = obj.getInt("errcode");
                    if(errcode == 0)
                    {
                        // 返回结果
                        String strData = obj.getString("result");
                        // 转成json数组
                        JSONArray arrayProject = new JSONArray(strData);
                        
                        for(int i = 0; i < arrayProject.length(); i++)
                        {
                            ArrayList<ProjectDetailedInfo> arrayList = new ArrayList<ProjectDetailedInfo>();
                            // 获取每个json对象
                            JSONObject objProject = arrayProject.getJSONObject(i);
                            Log.i("ImgActivity", objProject.toString());
                            GrouInfo grouInfo = new GrouInfo();
                            grouInfo.groupName = objProject.getString("phase_name");
                            // This percent is what the phase row shows, e.g. 60 becomes "60%".
                            grouInfo.progress = objProject.getInt("percent");
                            groupList.add(grouInfo);
                            String strProgress = objProject.getString("progress");
                            JSONArray arrayProgress = new JSONArray(strProgress);
                            for(int j = 0; j < arrayProgress.length(); j++)
                            {
                                JSONObject objProgress = arrayProgress.getJSONObject(j);
                                // 重新赋值
                                ProjectDetailedInfo info = new ProjectDetailedInfo();
                                info.setProgressName(objProgress.getString("progress_name"));
                                info.setProgress(objProgress.getInt("percent"));
                                arrayList.add(info);
                            }
                            // One list is added per phase, even an empty one, so index i still
                            // matches groupList.
                            groupMemberList.add(arrayList);
                        }
                        // SUCCESS is sent only after every phase has parsed; a bad item throws
                        // first and leads to FAIL instead.
                        mHandler.sendEmptyMessage(SUCCESS);
                    }
                    else if(errcode == LOGON_FAILURE)
                    {
                        // 登录失效，跳转登陆界面
                        mHandler.sendEmptyMessage(LOGON_FAILURE);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = FAIL;
                        // The server's msg field becomes the toast text; the handler casts it to
                        // String.
                        msg.obj = obj.get("msg");
                        mHandler.sendMessage(msg);
                    }
                }
                catch(Exception e)
                {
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
     * One phase row, filled from phase_name and percent.
     */
    class GrouInfo
    {
        /**
         * 阶段名称
         */
        String groupName;
        /**
         * 进度
         */
        int progress;
    }
    
    /**
     * Shows a private clone of the phase list, one row per phase.
     */
    private class MyAdapter extends BaseAdapter
    {
        private ArrayList<GrouInfo> groupList;
        private LayoutInflater inflater;
        
        public void setList(ArrayList<GrouInfo> groupList)
        {
            if(groupList != null)
            {
                // ArrayList.clone is shallow: it copies the list but not the GrouInfo objects, so
                // a later clear of the activity's groupList leaves the rows on screen intact. A
                // null argument keeps the current list.
                this.groupList = (ArrayList<GrouInfo>)groupList.clone();
                notifyDataSetChanged();
            }
        }
        
        public void clearList()
        {
            // Before the first setList the list is still null, so only the change notice goes out.
            if(groupList != null)
            {
                groupList.clear();
            }
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount()
        {
            return groupList == null ? 0 : groupList.size();
        }
        
        @Override
        public Object getItem(int position)
        {
            return groupList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row views are looked up once when a row is inflated, stored as its tag, and reused
            // when the list recycles that row.
            ViewHolderGroup holderGroup = null;
            inflater = LayoutInflater.from(TaskActivity.this);
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.manager_task_item, null);
                holderGroup = new ViewHolderGroup();
                holderGroup.tvGroupName = (TextView)convertView.findViewById(R.id.tvGroupName);
                holderGroup.tvProgress = (TextView)convertView.findViewById(R.id.tvProgress);
                convertView.setTag(holderGroup);
            }
            else
            {
                holderGroup = (ViewHolderGroup)convertView.getTag();
            }
            
            GrouInfo info = groupList.get(position);
            
            holderGroup.tvGroupName.setText(info.groupName);
            holderGroup.tvProgress.setText(info.progress + "%");
            return convertView;
        }
        
    }
    
    class ViewHolderGroup
    {
        public TextView tvGroupName;
        public TextView tvProgress;
    }
    
    /**
     * Only the back image is handled here, and it closes this screen; any other id is ignored.
     */
    private class MyOnClickListener implements View.OnClickListener
    {
        
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.imgBack:
                    TaskActivity.this.finish();
                    break;
            }
        }
        
    }
    
}
