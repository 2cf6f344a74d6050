/*
 * Dialog with one prompt line and confirm and cancel labels. onCreate inflates the layout, fills
 * the three texts and routes clicks on the confirm and cancel areas to the listener set through
 * setClicklistener. Unlike CustomDialog it has no title and always shows the cancel area.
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
 * 自定义提示框：一句提示，确定和取消两个按钮
 */
public class CustomPromptDialog extends Dialog {

	private Context context;
	private String msg;
	private String confirm;
	private String cancel;
	private ClickListenerInterface clickListenerInterface;

	public interface ClickListenerInterface {
		public void doConfirm();

		public void doCancel();
	}

	public CustomPromptDialog(Context context, String msg, String confirm, String cancel) {
		// Same stock Holo light dialog theme as CustomDialog.
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		this.context = context;
		this.msg = msg;
		this.confirm = confirm;
		this.cancel = cancel;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.custom_prompt_dialog_activity, null);
		setContentView(view);

		TextView tvTip = (TextView) view.findViewById(R.id.tvTip);
		TextView tvConfirm = (TextView) view.findViewById(R.id.tvConfirm);
		TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
		RelativeLayout relativeConfirm = (RelativeLayout) view.findViewById(R.id.relativeConfirm);
		RelativeLayout relativeCancel = (RelativeLayout) view.findViewById(R.id.relativeCancel);

		tvTip.setText(msg);
		tvConfirm.setText(confirm);
		tvCancel.setText(cancel);

		relativeConfirm.setOnClickListener(new ClickListener());
		relativeCancel.setOnClickListener(new ClickListener());
	}

	/**
	 * Must be set before the dialog can be clicked; ClickListener calls it without a null check.
	 */
	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Neither branch dismisses the dialog; the listener decides whether to close it.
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
