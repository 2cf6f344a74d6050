/*
 * Builds a full-width popup that asks whether to save a draft. The caller's listener handles the
 * save and don't-save buttons, while the close button or a release above the panel just dismisses
 * it, and each dismissal reaches the caller's OnDismissListener.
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
 * 自定义的PopupWindow，询问是否保存草稿，点击弹出框上方区域时关闭
 */
public class SaveDraftPopupWindow extends PopupWindow {

	private View viewGroup;
	
	
	private Button btnSave;
	private Button btnUnSave;
	private Button btnClose;

	public SaveDraftPopupWindow(Activity context, View.OnClickListener itemsOnClick,
			OnDismissListener onDismissListener) {
		super();

		viewGroup = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.popup_save_log_draft, null);
		btnSave = (Button) viewGroup.findViewById(R.id.btnPopup_save);
		btnUnSave = (Button) viewGroup.findViewById(R.id.btnPopup_unsave);
		btnClose = (Button) viewGroup.findViewById(R.id.btnPopup_Close);
		
		btnSave.setOnClickListener(itemsOnClick);
		btnUnSave.setOnClickListener(itemsOnClick);
		// Close is not passed to the caller's listener, so all it does is dismiss.
		btnClose.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		setContentView(viewGroup);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation);
		setOnDismissListener(onDismissListener);

		viewGroup.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// getTop is measured within the inner layout's parent, while getY is relative to
				// the root view, so a release above that top counts as outside the panel.
				int height = viewGroup.findViewById(R.id.popupLayout_saveLogDraft)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Consuming every event, ACTION_DOWN included, keeps the later ACTION_UP coming to
				// this listener.
				return true;
			}
		});

	}

}
