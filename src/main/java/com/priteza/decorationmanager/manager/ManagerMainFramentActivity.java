/*
 * Hosts three fragment pages in a ViewPager under three tab buttons, plus a settings image that
 * opens SettingActivity. A swipe reaches setSelectedTitle through the page-change listener, and a
 * button click reaches it directly before moving the pager, so the highlighted button and selectID
 * follow the current page either way. selectList, buttons and the adapter positions share the same
 * index order, 0 to 2. On creation the activity adds itself to the application's mList.
 */
package com.priteza.decorationmanager.manager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;

public class ManagerMainFramentActivity extends FragmentActivity {

	private ImageView imgSetting;
	private Button btnProgress, btnGroup, btnYQ;
	private ViewPager viewPager;

	/**
	 * Its length, 3, also sets the adapter's page count, so adding a tab needs an entry here, a
	 * button in buttons and a case in getItem.
	 */
	private int[] selectList = { 0, 1, 1 };// 0:选中 1：未选中
	private Button[] buttons;
	/**
	 * Mirrors the current page so that a click on the tab already shown does nothing.
	 */
	private int selectID = 0;

	private MyApplication myApplication;

	/**
	 * Builds a new fragment for each position: 0 tasks, 1 team, 2 messages; a position outside 0
	 * to 2 would yield null, but getCount keeps it in range.
	 */
	private FragmentPagerAdapter adapter = new FragmentPagerAdapter(
			getSupportFragmentManager()) {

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
				fragment = new MyTeamFrament();
				break;
			case 2:
				fragment = new MyMessageFrament();
				break;

			}
			return fragment;
		}
	};

	/**
	 * A swipe changes the page without any click, so the highlight is updated here.
	 */
	private ViewPager.SimpleOnPageChangeListener changeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			setSelectedTitle(position);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manager_main_frament);

		myApplication = (MyApplication) getApplication();
		myApplication.mList.add(this);

		initView();

	}

	// ①找到控件
	private void initView() {

		btnProgress = (Button) findViewById(R.id.btnProgress);
		btnGroup = (Button) findViewById(R.id.btnGroup);
		btnYQ = (Button) findViewById(R.id.btnYQ);

		btnProgress.setOnClickListener(new MyOnClickListener());
		btnGroup.setOnClickListener(new MyOnClickListener());
		btnYQ.setOnClickListener(new MyOnClickListener());

		imgSetting = (ImageView) findViewById(R.id.imgSetting);
		imgSetting.setOnClickListener(new MyOnClickListener());

		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// The order must match the adapter positions, because setSelectedTitle indexes this array
		// with a page number.
		buttons = new Button[] { btnProgress, btnGroup, btnYQ };

		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(changeListener);

	}

	// 给选中按钮设置样式
	private void setSelectedTitle(int position) {

		// Only the entry marked 0 is reset to a fully transparent background and grey text; then
		// the new position is highlighted, e.g. moving from 0 to 2 turns {0,1,1} into {1,1,0}.
		for (int i = 0; i < selectList.length; i++) {
			if (selectList[i] == 0) {
				selectList[i] = 1;
				buttons[i]
						.setBackgroundColor(Color.parseColor("#00000000"));
				buttons[i].setTextColor(Color.parseColor("#666666"));
			}
		}
		selectList[position] = 0;
		buttons[position].setBackgroundResource(R.drawable.check_btn);
		buttons[position].setTextColor(Color.parseColor("#ffffff"));
		selectID = position;

	}

	private class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.imgSetting:
				Intent intent = new Intent(ManagerMainFramentActivity.this,
						SettingActivity.class);
				startActivity(intent);
				break;

			case R.id.btnProgress: // 选择我的任务
				// setCurrentItem also fires onPageSelected, which repeats setSelectedTitle with
				// the same position and leaves the same state.
				if (selectID != 0) {
					setSelectedTitle(0);
					viewPager.setCurrentItem(0);
				}
				break;
			case R.id.btnGroup:
				if (selectID != 1) {
					setSelectedTitle(1);
					viewPager.setCurrentItem(1);
				}
				break;
			case R.id.btnYQ:
				if (selectID != 2) {
					setSelectedTitle(2);
					viewPager.setCurrentItem(2);
				}
				break;
			default:
				break;
			}
		}

	}

}
