/*
 * Builds a full-width popup of three status buttons whose clicks all go to the caller's listener,
 * with the button matching defaultStatus drawn highlighted. Values 2, 3 and 4 highlight
 * btnProgressing, btnProgressed and btnYQ respectively, and any other value highlights none. A
 * release above the pop_layout panel dismisses the popup, and each dismissal reaches the caller's
 * OnDismissListener.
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
import android.widget.PopupWindow;

/**
 * 自定义的状态选择PopupWindow，点击弹出框上方区域时关闭
 */
public class StatusMenuPopupWindow extends PopupWindow {
	    private View mMenuView;
	    private Button btnYQ;
	    private Button btnProgressing;
	    private Button btnProgressed;

	    /**
	     * The highlight is only initial styling; clicking another button does not move it here,
	     * since the caller's listener decides what happens next.
	     */
	    public StatusMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick, int defaultStatus, OnDismissListener onDismissListener) {
	        super();

	        mMenuView = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.status_menu, null);
	        btnYQ = (Button) mMenuView
					.findViewById(R.id.btnYQ);
	        btnProgressing = (Button) mMenuView
					.findViewById(R.id.btnProgressing);
	        btnProgressed = (Button) mMenuView
					.findViewById(R.id.btnProgressed);
	        //设置默认状态
	        if (defaultStatus == 2){
	        	// For example, defaultStatus 2 gives btnProgressing the highlight text colour and
	        	// the status_bg_1 background, while the other two buttons keep their layout
	        	// styling.
	        	btnProgressing.setTextColor(Color.parseColor("#ea5413"));
	        	btnProgressing.setBackgroundResource(R.drawable.status_bg_1);
	        }else if (defaultStatus == 3){
	        	btnProgressed.setTextColor(Color.parseColor("#ea5413"));
	        	btnProgressed.setBackgroundResource(R.drawable.status_bg_1);
	        }else if (defaultStatus == 4){
	        	btnYQ.setTextColor(Color.parseColor("#ea5413"));
	        	btnYQ.setBackgroundResource(R.drawable.status_bg_1);
	        }
	        
	        //设置按钮监听
	        btnYQ.setOnClickListener(itemsOnClick);
	        btnProgressing.setOnClickListener(itemsOnClick);
	        btnProgressed.setOnClickListener(itemsOnClick);
	        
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
	            	
	                // getTop is relative to pop_layout's parent and getY to mMenuView, so a
	                // release with y less than that top, meaning above the panel, dismisses the
	                // popup.
	                int height = mMenuView.findViewById(R.id.pop_layout).getTop();
	                int y=(int) event.getY();
	                if(event.getAction()==MotionEvent.ACTION_UP){
	                    if(y<height){
	                    	dismiss();
	                    }
	                }                 
	                // Returning true even for ACTION_DOWN is required, or the matching ACTION_UP
	                // would never reach this listener.
	                return true;
	            }
	        });
	    }

	}
