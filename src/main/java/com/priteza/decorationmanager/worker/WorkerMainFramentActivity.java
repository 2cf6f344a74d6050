package com.priteza.decorationmanager.worker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;

public class WorkerMainFramentActivity extends FragmentActivity {
	private Button btnTask;
	private Button btnMessgae;
	private ViewPager viewPager;
	private Button[] buttons;
	
	private ImageView imgSetting;
	
	private int[] selectList = new int[]{0,1};
	private int selectID=0;
	
	private RelativeLayout relativeMsgCount;
	private TextView tvMsgCount;
	
	private MyApplication myApplication;
	private MyMessageCountReceiver receiver;
	
	private FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		
		@Override
		public int getCount() {
			return selectList.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
			case 0:
				fragment = new MyTaskFrament();
				break;
			case 1:
				fragment = new MyMessageFrament();
				break;
			default:
				break;
			}
			return fragment;
		}
	};

	private ViewPager.SimpleOnPageChangeListener changeListener = new ViewPager.SimpleOnPageChangeListener(){
		@Override
		public void onPageSelected(int position) {
			setSelectedTitle(position);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_main_frament);
		
		myApplication = (MyApplication) getApplication();
		myApplication.mList.add(this);
		
		 receiver= new MyMessageCountReceiver();
		 IntentFilter filter = new IntentFilter();  
	     filter.addAction("com.priteza.messagecountreceiver"); 
	     registerReceiver(receiver, filter); 
	     
		initView();
		receiver.onReceive(this, null);// 显示登录时的未读消息数
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void initView() {
		btnTask = (Button) findViewById(R.id.btnTask);
		btnMessgae = (Button) findViewById(R.id.btnMessgae);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		btnTask.setOnClickListener(new MyOnClickListener());
		btnMessgae.setOnClickListener(new MyOnClickListener());
		
		buttons = new Button[]{btnTask,btnMessgae};
		
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(changeListener);
		
		relativeMsgCount = (RelativeLayout) findViewById(R.id.relativeMsgCount);
		tvMsgCount = (TextView) findViewById(R.id.tvMsgCount);
		
		
		imgSetting = (ImageView) findViewById(R.id.imgSetting);
		imgSetting.setOnClickListener(new MyOnClickListener());
	}
	
	private void setSelectedTitle(int position){
		for (int i = 0;i< selectList.length;i++){
			if (selectList[i] == 0){
				selectList[i] = 1;
				buttons[i].setBackgroundColor(Color.parseColor("#00000000"));
				buttons[i].setTextColor(Color.parseColor("#666666"));
			}
		}
			
		selectList[position] = 0;
		buttons[position].setBackgroundResource(R.drawable.check_btn);
		buttons[position].setTextColor(Color.parseColor("#ffffff"));
		
		selectID = position;
	}
	
	/**
	 * 消息数目广播接收器
	 * 
	 */
	class MyMessageCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (myApplication.msgCount != 0) {
				relativeMsgCount.setVisibility(View.VISIBLE);
				tvMsgCount.setText(myApplication.msgCount + "");
			} else {
				relativeMsgCount.setVisibility(View.GONE);
			}
		}
	}
	
private class MyOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgSetting:
				Intent intent = new Intent(WorkerMainFramentActivity.this, SettingActivity.class);
				startActivity(intent);
				break;
			case R.id.btnTask:
				if (selectID!= 0){
					setSelectedTitle(0);
					viewPager.setCurrentItem(0);
				}
				break;
			case R.id.btnMessgae:
				if (selectID!= 1){
					setSelectedTitle(1);
					viewPager.setCurrentItem(1);
					
					myApplication.msgCount = 0;
					relativeMsgCount.setVisibility(View.GONE);
					tvMsgCount.setText("");
				}
				break;
			default:
				break;
			}
		}
	}
}
