/*
 * Bottom popup with two choice buttons whose clicks go to the caller's listener, plus a cancel
 * button that closes it. It fills the parent's width, wraps its height, takes focus, and a touch
 * released above the menu area also closes it; the caller's dismiss listener runs for every close.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

/**
 * 自定义的选择图片PopupWindow：相册、拍照，点击弹出框上方区域时关闭
 */
public class PicMenuPopupWindow extends PopupWindow {

	private View mMenuView;
	private Button btnPhoto;		// 相册
	private Button btnPictures;		// 拍照
	private Button btnCancle;

	public PicMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick,
			OnDismissListener onDismissListener) {
		super();

		mMenuView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.pic_menu, null);
		btnPhoto = (Button) mMenuView.findViewById(R.id.btnPhoto);
		btnPictures = (Button) mMenuView.findViewById(R.id.btnPictures);
		btnCancle = (Button) mMenuView.findViewById(R.id.btnCancle);

		//设置按钮监听
		btnPhoto.setOnClickListener(itemsOnClick);
		btnPictures.setOnClickListener(itemsOnClick);
		//取消按钮关闭弹出框
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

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

				// Top edge of the menu area in mMenuView's coordinates, the same ones getY uses.
				// Example: with top 600, a release at y 300 closes the popup and one at 700 does
				// not.
				int height = mMenuView.findViewById(R.id.relativePicMenu).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returns true for every event, so each touch on the popup view is consumed here.
				return true;
			}
		});
	}

}
