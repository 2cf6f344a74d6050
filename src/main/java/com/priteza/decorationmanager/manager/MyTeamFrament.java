/*
 * Shows the current user's team projects as a paged, pull-to-refresh list, each row with a title
 * and a thumbnail. Requests run on a single background executor and report back as Handler
 * messages; the main-thread callback merges each page into teamProjectList and rebinds the
 * adapter. Pulling down resets pageIndex to 1, pulling up advances it, and a failed load rolls it
 * back. pageIndex, total and teamProjectList are read and written by both the background task and
 * the Handler.
 */
package com.priteza.decorationmanager.manager;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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

public class MyTeamFrament extends Fragment{

    private RelativeLayout relativeNothing;
    private ImageView imgNothing;
    private RelativeLayout relativeaContent;
    private TextView tvUpdated;
    private PullToRefreshListView_Both taskList;
    private MyTeamTaskAdapter teamTaskAdapter;
    /**
     * Master list of every page loaded so far; the adapter only ever holds a clone of it.
     */
    private ArrayList<ProjectInfo> teamProjectList = new ArrayList<ProjectInfo>();
    private MyApplication myApplication;
    /**
     * One worker thread, so queued requests run one at a time in the order they were submitted.
     */
    private ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * One-based page number for the next request; a message's arg1 carries the page it was fetched
     * for.
     */
    private int pageIndex = 1;
    private int pageSize = 10;
    /**
     * Set from the server's reply and used to work out the last page; it stays 0 until the first
     * successful non-empty result.
     */
    private int total = 0; //总个数
    public AsyncImageLoaderThumbnails mAsyncImageLoader; //图片异步加载方法
    private static final int TEAMTASK_SUCCESS = 5;
    private static final int TEAMTASK_FAIL = 6; //加载失败
    /**
     * Matches the server's errcode for an expired login, so the same number serves as both errcode
     * and message code.
     */
    private static final int LOGON_FAILURE = 10002; //登录失效
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_frament_worker,container,false);
        myApplication = (MyApplication) getActivity().getApplication();
        mAsyncImageLoader = new AsyncImageLoaderThumbnails(getActivity()); //初始化图片异步加载方法
        
        relativeNothing = (RelativeLayout) v.findViewById(R.id.relativeNothing);
        imgNothing = (ImageView) v.findViewById(R.id.imgNothing);
        relativeaContent = (RelativeLayout) v.findViewById(R.id.relativeaContent);
        tvUpdated = (TextView) v.findViewById(R.id.tvUpdated);
        taskList = (PullToRefreshListView_Both) v.findViewById(R.id.taskList);
        
        taskList.setOnRefreshListener(new HeadListViewRefresh(), new FootListViewRefresh());
        taskList.setItemsCanFocus(true);
        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent intent = new Intent(getActivity(), TeamTaskActivity.class);
                // Click positions are one ahead of list indices, so position 1 opens the first
                // project.
                ProjectInfo projectInfo = teamProjectList.get(position - 1);
                intent.putExtra("Ttitle", projectInfo.getName());
                intent.putExtra("ProjectId", projectInfo.getProjectId());
                startActivity(intent);
            }
        });
        // Shows the content header and stamps the current time before any data arrives.
        changeHead(0);
        //先判断有没得到数据
        if(teamProjectList!=null && teamProjectList.size()>0)
        {
            getNativeData();
        }else{
            getData();
        }
        return v;
    }
    
    /**
     * 改变布局
     */
    private void changeHead(int type)
    {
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
    
    
    private void getData(){
        Runnable run = new Runnable() {

            @Override
            public void run() {
                ArrayList<ProjectInfo> list = new ArrayList<ProjectInfo>(); //本页数据，交给主线程加入列表
                // Skips the request when a later page is asked for and every item is already
                // loaded. With total 23 and pageSize 10, the list holds 23 after page 3, so a
                // further pull-up just posts an empty success. That message has no obj, which only
                // ends the refresh.
                if (pageIndex != 1 && total != 0 && total <= teamProjectList.size()) {
                    mHandler.sendEmptyMessage(TEAMTASK_SUCCESS);
                }
                else
                {
                    Map<String,Object> map = new HashMap<String,Object>();
                    // Entries from the application's map are copied into a fresh map, so the
                    // per-request keys below never touch the shared one.
                    map.putAll(myApplication.map);
                    map.put("api_method", "get_proj_team");
                    map.put("pageIndex", pageIndex);
                    map.put("pageSize", pageSize);
                    try {
                        String  ResultObj = HttpPostRequest.sendHttpPost("https://api.decoration.example/xcgg/foreman_api.php",map);
                        JSONObject objData = new JSONObject(ResultObj);
                        // If errcode is missing, checkData posts a failure, and the return below
                        // keeps a second message from being sent.
                        checkData(objData,TEAMTASK_FAIL);
                        if (!objData.has("errcode")) {
                            return;
                        }
                        int errcode = objData.getInt("errcode");
                        if (errcode == 0) {
                            String result = objData.getString("result");
                            if (result.indexOf("{") < 0) {
                                // A result with no object counts as an empty page. It is still
                                // sent with its page number, so an empty page 1 clears the list.
                                mHandler.obtainMessage(TEAMTASK_SUCCESS, pageIndex, 0, list).sendToTarget();
                            } else {
                                JSONObject obj = new JSONObject(result);
                                // Saved for FootListViewRefresh, which uses it to work out how
                                // many pages exist.
                                total = obj.getInt("total");
                                String strData = obj.getString("data");
                                if (strData.indexOf("{") < 0) {
                                    mHandler.obtainMessage(TEAMTASK_SUCCESS, pageIndex, 0, list).sendToTarget(); //加载成功 为空
                                } else {
                                    JSONArray arrayData = new JSONArray(strData);
                                    for (int i = 0; i < arrayData.length(); i++) {
                                        JSONObject object = arrayData.getJSONObject(i);
                                        ProjectInfo info = new ProjectInfo();
                                        info.setProjectId(object.getInt("plan_id")); // 项目id
                                        info.setName(object.getString("address")); // 标题
                                        info.setImgUrl(object.getString("image")); // 图片连接
                                        list.add(info);
                                    }
                                    mHandler.obtainMessage(TEAMTASK_SUCCESS, pageIndex, 0, list).sendToTarget();
                                }
                            }
                        }else if(errcode == LOGON_FAILURE){ //登录失效
                            mHandler.sendEmptyMessage(LOGON_FAILURE);
                        }else{
                            // Any other errcode becomes a failure whose text is the server's msg
                            // field.
                            Message msg = new Message();
                            msg.what = TEAMTASK_FAIL;
                            msg.obj =objData.get("msg");
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Message msg = new Message();
                        msg.what = TEAMTASK_FAIL;
                        msg.obj ="网络异常";
                        mHandler.sendMessage(msg);
                    }
                }
            }

        };
        pool.execute(run);
    }
    
    /**
     * Re-renders from the existing list: the success message carries no obj, so the handler
     * rebinds without merging.
     */
    private void getNativeData(){
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                mHandler.sendEmptyMessage(TEAMTASK_SUCCESS);
            }
        });
        t.start();
    }
    
    //网络返回后检测数据是否错误
    private void checkData(JSONObject result,int what)
    {
        if(!result.has("errcode"))
        {
            Message msg = new Message();
            msg.what = what;
            msg.obj ="数据异常";
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Built when the fragment is constructed, so messages run on that thread's looper, where the
     * views are touched.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            // Once the fragment is detached there is no activity for toasts or intents, so the
            // message is dropped.
            if (getActivity() == null) {
                return false;
            }
            switch (msg.what) {
            case TEAMTASK_SUCCESS:
                taskList.onRefreshComplete();
                // A null obj comes from the skip path or from getNativeData and leaves the list as
                // it is. Only page 1 replaces the list; later pages are appended.
                if (msg.obj != null) { //本次加载的一页，第1页先清空列表
                    if (msg.arg1 == 1) {
                        teamProjectList.clear();
                    }
                    teamProjectList.addAll((ArrayList<ProjectInfo>) msg.obj);
                }
                if(teamTaskAdapter == null){
                    teamTaskAdapter = new MyTeamTaskAdapter();
                }
                // The adapter is cleared, refilled with a fresh clone of the master list and set
                // on the list view again on every message.
                teamTaskAdapter.clearList();
                teamTaskAdapter.setList(teamProjectList);
                taskList.setAdapter(teamTaskAdapter);
                teamTaskAdapter.notifyDataSetChanged();
                // The empty-state image is shown only when nothing at all has been loaded.
                if(teamProjectList != null && teamProjectList.size()!= 0){
                    relativeNothing.setVisibility(View.GONE);
                }else{
                    relativeNothing.setVisibility(View.VISIBLE);
                    imgNothing.setImageResource(R.drawable.icon_task_nothing);
                }
                // Hides the content header and updates the timestamp once loading has finished.
                changeHead(1);
                break;
            case TEAMTASK_FAIL:
                taskList.onRefreshComplete();
                // Undoes the increment made by the pull-up, so the next pull-up asks for the same
                // page again. Page 1 is never decremented.
                if (pageIndex > 1) { //加载更多失败，下次上拉仍取这一页
                    pageIndex--;
                }
                if(teamTaskAdapter == null){
                    teamTaskAdapter = new MyTeamTaskAdapter();
                }
                teamTaskAdapter.clearList();
                teamTaskAdapter.setList(teamProjectList);
                taskList.setAdapter(teamTaskAdapter);
                teamTaskAdapter.notifyDataSetChanged();
                if(teamProjectList != null && teamProjectList.size()!= 0){
                    relativeNothing.setVisibility(View.GONE);
                }else{
                    relativeNothing.setVisibility(View.VISIBLE);
                    imgNothing.setImageResource(R.drawable.icon_task_nothing);
                }
                changeHead(1);
                // msg.obj here is either the server's msg text or a fixed local string.
                Toast.makeText(getActivity(), (String)msg.obj, Toast.LENGTH_LONG).show();
                break;
            case LOGON_FAILURE: //登录失效
                Toast.makeText(getActivity(), "登录失效，请重新登录", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getActivity(),LoginActivity.class));
                break;
            }
             return false;
        }
    });
    
    
    /**
     * 上拉加载
     */
    class FootListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {

        /**
         * 上拉加载下一页
         */
        @Override
        public void onRefresh() {
            // num is the page count, total divided by pageSize and rounded up: 23 gives 3 and 20
            // gives 2. pageIndex only moves forward while below num. With total still 0 it stays
            // put and the same page is fetched again.
            int num = 0;
            if (total != 0) {
                if (total % pageSize == 0) {
                    num = total / pageSize;
                } else {
                    num = total / pageSize + 1;
                }
                if (pageIndex < num) {
                    pageIndex++;
                }
            }

            Log.e("total", total + "");
            Log.e("pageIndex", pageIndex + "");
            getData();
        }
    }

    /**
     * 下拉刷新
     */
    class HeadListViewRefresh implements PullToRefreshListView_Both.OnRefreshListener {

        /**
         * 下拉刷新
         */
        @Override
        public void onRefresh() {
            // A pull-down always reloads from the first page, and the handler then replaces the
            // whole list.
            pageIndex = 1;
            getData();
        }
    }
    
    
    /**
     * Renders rows from its own copy of the projects, so later changes to the fragment's list show
     * only after setList.
     */
    private class MyTeamTaskAdapter extends BaseAdapter{

        private LayoutInflater inflater;
        
        private ArrayList<ProjectInfo> teamProjectList;
        @SuppressWarnings("unchecked")
        public void setList(ArrayList<ProjectInfo> teamProjectList) {
            if (teamProjectList != null) {
                this.teamProjectList = (ArrayList<ProjectInfo>) teamProjectList
                        .clone();
                notifyDataSetChanged();
            }
        }
        
        /**
         * Empties only the adapter's private copy; before the first setList there is nothing to
         * clear.
         */
        public void clearList() {
            if (teamProjectList != null) {
                teamProjectList.clear();
            }
            notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            return teamProjectList == null ? 0 : teamProjectList.size();
        }

        @Override
        public Object getItem(int position) {
            // Indexes the private copy directly, so it needs a position below getCount.
            return teamProjectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so views are looked up only when a
            // row is first inflated.
            inflater = LayoutInflater.from(getActivity());
             final ViewHolderTeamTask task;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.manager_main_teamtask_item, null);
                task = new ViewHolderTeamTask();
                task.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);

                task.imgTeamProject = (RoundImageView) convertView.findViewById(R.id.imgTeamProject);
                task.linearHead = (LinearLayout) convertView.findViewById(R.id.linearHeadTeam_manager);
                convertView.setTag(task);
            } else {
                task = (ViewHolderTeamTask) convertView.getTag();
            }
            ProjectInfo info = teamProjectList.get(position);
            task.tvTitle.setText(info.getName());
            // The header section is visible only on the first row, so it appears once at the top
            // of the list.
            if(position == 0)
            {
                task.linearHead.setVisibility(View.VISIBLE);
            }else{
                task.linearHead.setVisibility(View.GONE);
            }
            final String path = "http://uploads.decoration.example/" + info.getImgUrl();
            // The callback below checks this tag, so a row reused for another project ignores an
            // image that arrives late.
            task.imgTeamProject.setTag(path); //行被复用后，晚到的图片不再设上

            // A drawable returned right away is shown at once. Otherwise the default icon stays
            // until the callback supplies the image, or the default again if it is null.
            Drawable drawable = mAsyncImageLoader.loadDrawable(path,ImageUtil.getSavePath(getActivity(), "teamTask"), position, new AsyncImageLoaderThumbnails.ImageCallback() {
                @Override
                public void imageLoaded(Object imageDrawable, String imageUrl,
                        int position) {
                    System.out.println("imageDrawable="+imageDrawable);
                    if (!path.equals(task.imgTeamProject.getTag())) {
                        return;
                    }
                    if (imageDrawable != null) {
                        task.imgTeamProject.setImageDrawable((Drawable) imageDrawable);
                    }else
                    {
                        task.imgTeamProject.setImageResource(R.drawable.default_icon);
                    }
                }
            });
            
            if (drawable == null) {
                task.imgTeamProject.setImageResource(R.drawable.default_icon);
            }else
            {
                task.imgTeamProject.setImageDrawable(drawable);
            }
            return convertView;
        }
        
    }
    
    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    class ViewHolderTeamTask{
        LinearLayout linearHead;
        TextView tvTitle;
        RoundImageView imgTeamProject;
    }

}
