/*
 * Lists the steps of one phase under the phase name passed in the "Ttitle" extra, each step with a
 * coloured progress bar and percentage. The steps come from the caller as a serialized ArrayList
 * under "projectDetailedInfos", not from the network. onCreate builds the views, shows the refresh
 * header and calls initData, whose worker thread copies the extra into detailedInfos and sends
 * SUCCESS to mHandler. The handler, running on the main thread, gives the adapter its own clone of
 * detailedInfos, attaches it to the list and hides the header.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.util.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TaskDetailedActivity extends Activity
{
    /**
     * Same message codes as TaskActivity; LOGON_FAILURE matches the server's expired-login
     * errcode.
     */
    private final static int SUCCESS = 1;
    private final static int FAIL = 2;
    private final static int LOGON_FAILURE = 10002;
    
    private ImageView imgBack;
    private PullToRefreshListView taskDetailedListView;
    private TextView tvTitle;
    private TextView tvUpdated;
    private RelativeLayout relativeaContent;
    /**
     * Filled only by initData; the adapter does not read it directly but works on a clone of it.
     */
    private ArrayList<ProjectDetailedInfo> detailedInfos = new ArrayList<ProjectDetailedInfo>();
    private MyApplication myApplication;
    private String title = "";
    private MyAdapter adapter;
    
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case SUCCESS:
                    // The first success creates the adapter and attaches it to the list.
                    if(adapter == null)
                    {
                        adapter = new MyAdapter();
                        taskDetailedListView.setAdapter(adapter);
                    }
                    // The adapter's old clone is emptied, then replaced with a fresh clone of
                    // detailedInfos.
                    adapter.clearList();
                    adapter.setList(detailedInfos);
                    taskDetailedListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Hides the refresh header that onCreate showed and stamps the update time.
                    changeHead(1);
                    break;
                case FAIL:
                    Toast.makeText(TaskDetailedActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
                    changeHead(1);
                    break;
                case LOGON_FAILURE:
                    // The login screen is opened and this activity finished, so Back does not
                    // return here.
                    Toast.makeText(TaskDetailedActivity.this, "登录失效，请重新登录", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(TaskDetailedActivity.this, LoginActivity.class));
                    TaskDetailedActivity.this.finish();
                    break;
            }
            return false;
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager_task_detailed);
        myApplication = (MyApplication)getApplication();
        title = getIntent().getStringExtra("Ttitle");
        initView();
        // The header stays visible until the handler's changeHead(1).
        changeHead(0);
        initData();
    }
    
    private void initView()
    {
        imgBack = (ImageView)findViewById(R.id.imgBack);
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        taskDetailedListView = (PullToRefreshListView)findViewById(R.id.taskDetailedListView);
        relativeaContent = (RelativeLayout)findViewById(R.id.relativeaContent);
        tvUpdated = (TextView)findViewById(R.id.tvUpdated);
        imgBack.setOnClickListener(new MyOnClickListener());
        tvTitle.setText(title);
        // A cache colour hint of 0, which is transparent, stops the list from drawing an opaque
        // background while it scrolls.
        taskDetailedListView.setCacheColorHint(0);
    }
    
    /**
     * Type 0 shows the refresh header and any other value hides it; both stamp the current time.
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
                // Cleared first so that a repeated load does not append the steps twice.
                detailedInfos.clear();
                ArrayList<ProjectDetailedInfo> projectDetailedInfos = new ArrayList<ProjectDetailedInfo>();
                // The cast relies on the caller putting an ArrayList of ProjectDetailedInfo under
                // this key, as TaskActivity does.
                projectDetailedInfos = (ArrayList<ProjectDetailedInfo>)getIntent().getSerializableExtra("projectDetailedInfos");
                detailedInfos.addAll(projectDetailedInfos);
                // Sent only after the copy is complete, so the handler sees the whole list.
                mHandler.sendEmptyMessage(SUCCESS);
            }
        }).start();
    }
    
    /**
     * Shows one row per step from its own clone of the step list.
     */
    private class MyAdapter extends BaseAdapter
    {
        private ArrayList<ProjectDetailedInfo> detailedInfos;
        private LayoutInflater inflater;
        
        public void setList(ArrayList<ProjectDetailedInfo> detailedInfos)
        {
            if(detailedInfos != null)
            {
                // The clone is shallow: the list is copied but its ProjectDetailedInfo objects are
                // shared. A null argument keeps the current list.
                this.detailedInfos = (ArrayList<ProjectDetailedInfo>)detailedInfos.clone();
                notifyDataSetChanged();
            }
        }
        
        public void clearList()
        {
            // Before the first setList the list is null, so only the change notice goes out.
            if(detailedInfos != null)
            {
                detailedInfos.clear();
            }
            notifyDataSetChanged();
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
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Row views are found once per inflated row, kept as its tag, and reused when the row
            // is recycled.
            ViewHolderMember holderMember = null;
            inflater = LayoutInflater.from(TaskDetailedActivity.this);
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.manager_task_detailed_item, null);
                holderMember = new ViewHolderMember();
                holderMember.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                // Each row holds two bars, green for a finished step and orange otherwise; the
                // branches below leave exactly one of them visible.
                holderMember.progressBarTaskGreen = (ProgressBar)convertView.findViewById(R.id.progressBarTaskGreens);
                holderMember.progressBarTaskOrange = (ProgressBar)convertView.findViewById(R.id.progressBarTaskOranges);
                holderMember.tvProgressValue = (TextView)convertView.findViewById(R.id.tvProgressValue);
                convertView.setTag(holderMember);
            }
            else
            {
                holderMember = (ViewHolderMember)convertView.getTag();
            }
            ProjectDetailedInfo info = detailedInfos.get(position);
            holderMember.tvTitle.setText(info.getProgressName());
            String strProgressValue = "";
            // For example, 75 gives orange text "75%" and an orange bar at 75 with the green bar
            // hidden, while 100 gives the green versions. Both visibilities are set every time
            // because a recycled row may still show the other bar.
            if(info.getProgress() != 100)
            {
                strProgressValue = "<font color=#ea5413>" + info.getProgress() + "%</font>";
                holderMember.progressBarTaskOrange.setProgress(info.getProgress());
                holderMember.progressBarTaskOrange.setVisibility(View.VISIBLE);
                holderMember.progressBarTaskGreen.setVisibility(View.GONE);
            }
            else if(info.getProgress() == 100)
            {
                strProgressValue = "<font color=#009a44>" + info.getProgress() + "%</font>";
                holderMember.progressBarTaskGreen.setProgress(info.getProgress());
                holderMember.progressBarTaskGreen.setVisibility(View.VISIBLE);
                holderMember.progressBarTaskOrange.setVisibility(View.GONE);
            }
            // Html.fromHtml turns the font tag into coloured text for the percentage.
            holderMember.tvProgressValue.setText(Html.fromHtml(strProgressValue));
            return convertView;
        }
    }
    
    class ViewHolderMember
    {
        public TextView tvTitle;
        public TextView tvProgressValue;
        public ProgressBar progressBarTaskGreen;
        public ProgressBar progressBarTaskOrange;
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
                    TaskDetailedActivity.this.finish();
                    break;
            }
        }
        
    }
    
}
