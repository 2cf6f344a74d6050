/*
 * Bottom popup offering ten progress choices, 10% to 100%, as buttons added to a grid. The button
 * whose text equals currentProgress is highlighted, and every click goes to the caller's listener,
 * which receives the Button and can read its label. Like the picture menu it fills the width,
 * takes focus and closes on a release above the menu area.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.PopupWindow;

/**
 * 自定义的进度选择PopupWindow：10%到100%，点击弹出框上方区域时关闭
 */
public class ProgressMenuPopupWindow extends PopupWindow {

	private View mMenuView;
	private GridLayout gridProgress;

	public ProgressMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick,
			String currentProgress, OnDismissListener onDismissListener) {
		super();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.progress_menu, null);
		gridProgress = (GridLayout) mMenuView.findViewById(R.id.gridProgress);
		//每个进度一个按钮，点击时读取按钮文字
		for (int i = 1; i <= 10; i++) {
			// Inflated with the grid as parent but not attached, so the item gets layout params
			// suited to GridLayout and addView below attaches it.
			Button btnProgress = (Button) inflater.inflate(
					R.layout.progress_menu_item, gridProgress, false);
			btnProgress.setText(i * 10 + "%");
			//设置当前进度
			if (btnProgress.getText().toString().equals(currentProgress)) {
				btnProgress.setTextColor(Color.parseColor("#ea5413"));
				btnProgress.setBackgroundResource(R.drawable.status_bg_1);
			}
			btnProgress.setOnClickListener(itemsOnClick);
			gridProgress.addView(btnProgress);
		}

		//设置弹出窗体的View
		this.setContentView(mMenuView);
		//设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		//设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		//设置弹出窗体可获得焦点
		this.setFocusable(true);
		//设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		//监听关闭事件
		setOnDismissListener(onDismissListener);
		//mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				// Same rule as the picture menu: a release with y above this top edge closes the
				// popup, e.g. top 500 and y 200.
				int height = mMenuView.findViewById(R.id.popProgresslayout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
	}

}
