/*
 * Broadcast receiver that handles only custom push messages. It parses the JSON payload, takes the
 * entry in the shared message list with the same log id or inserts a new one at the front, marks
 * it unread and raises the unread count, then sends two app broadcasts to refresh the list and the
 * badge. A payload that fails to parse changes nothing and sends no broadcast.
 */
package com.priteza.decorationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priteza.bean.MessageInfo;
import com.priteza.constant.MyApplication;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送自定义消息接收器：日志收到新评论时标记该日志的消息为未读，未读消息数加一，并刷新消息列表和小红点
 */
public class MyPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		try {
			// 消息内容：{logid, content, userName}
			JSONObject obj = new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			int logId = obj.getInt("logid");
			MessageInfo info = null;
			// The loop does not stop at a match, so with duplicate ids the last matching entry is
			// updated.
			for (MessageInfo msg : myApplication.messageInfos) {
				if (msg.getMsgId() == logId) {
					info = msg;
				}
			}
			if (info == null) {
				info = new MessageInfo();
				info.setMsgId(logId);
				myApplication.messageInfos.add(0, info);
			}
			info.setContent(obj.optString("content"));
			info.setUserName(obj.optString("userName"));
			info.setStatus(1);
			// Counted on every push even if the entry was already unread, so two pushes for one
			// log give msgCount 2 with a single entry.
			myApplication.msgCount++;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// 发送广播刷新列表和小红点
		Intent i = new Intent();
		i.setAction("com.priteza.mymessagelistreceiver");
		context.sendBroadcast(i);
		i.setAction("com.priteza.messagecountreceiver");
		context.sendBroadcast(i);
	}
}
