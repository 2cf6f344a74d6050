/*
 * Dialog that shows a title, a message and confirm and cancel labels taken from its constructor,
 * hiding the cancel area when type is 1. The layout is built in onCreate, and clicks on either
 * area are forwarded to the listener set through setClicklistener. Neither click dismisses the
 * dialog here; the listener decides whether to close it.
 */
package com.priteza.decorationmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 自定义对话框：标题、内容，确定和取消按钮；type为1时（强制升级）没有取消按钮
 */
public class CustomDialog extends Dialog {

	private Context context;
	private String title;
	private String msg;
	private String confirm;
	private String cancel;
	private int type;
	private ClickListenerInterface clickListenerInterface;

	public interface ClickListenerInterface {
		public void doConfirm();

		public void doCancel();
	}

	public CustomDialog(Context context, String title, String msg, String confirm, String cancel, int type) {
		// Stock Holo light dialog theme with no action bar and a minimum width.
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		this.context = context;
		this.title = title;
		this.msg = msg;
		this.confirm = confirm;
		this.cancel = cancel;
		this.type = type;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	/**
	 * The constructor values are read only here and there are no setters, so the texts cannot
	 * change after creation.
	 */
	private void init() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.custom_dialog_activity, null);
		setContentView(view);

		TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);
		TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
		RelativeLayout relativeConfirm = (RelativeLayout) view.findViewById(R.id.relativeConfirm);
		RelativeLayout relativeCancel = (RelativeLayout) view.findViewById(R.id.relativeCancel);

		tvTitle.setText(title);
		tvContent.setText(msg);
		tvConfirm.setText(confirm);
		tvCancel.setText(cancel);
		// 强制升级，不能取消
		if (type == 1) {
			// With the area GONE it cannot be clicked, so doCancel is never called for type 1.
			relativeCancel.setVisibility(View.GONE);
		}

		relativeConfirm.setOnClickListener(new ClickListener());
		relativeCancel.setOnClickListener(new ClickListener());
	}

	/**
	 * Must be set before the user can click, since ClickListener calls the interface without a
	 * null check.
	 */
	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Dispatch uses the id of the clicked RelativeLayout, not of the TextViews inside it.
			switch (v.getId()) {
			case R.id.relativeConfirm:
				clickListenerInterface.doConfirm();
				break;
			case R.id.relativeCancel:
				clickListenerInterface.doCancel();
				break;
			default:
				break;
			}
		}
	}

}
