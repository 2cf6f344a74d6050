/*
 * Serializable holder for one message shown to the user, such as a log comment or a delay request.
 * MyApplication keeps these in messageInfos; LoginActivity rebuilds them from saved JSON and
 * MyPushReceiver updates them when a push arrives.
 */
package com.priteza.bean;

import java.io.Serializable;

/**
 * 消息信息（日志评论、延期申请）
 */
public class MessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * LoginActivity and MyPushReceiver both fill this from the JSON key logid and MyPushReceiver
	 * matches incoming pushes against it.
	 */
	private int MsgId;// 日志id
	private String Title;
	private String Content;
	private String PlanTime;// 计划时间
	private String RealTime;// 延期时间
	/**
	 * LoginActivity counts every non-zero status as unread and MyPushReceiver sets 1 on a new
	 * comment; for example statuses 0, 1 and 2 count as two unread.
	 */
	private int Status;
	private String UserName;
	private String UserPic;// 头像
	private int Confirm;

	public int getMsgId() {
		return MsgId;
	}

	public void setMsgId(int msgId) {
		MsgId = msgId;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getPlanTime() {
		return PlanTime;
	}

	public void setPlanTime(String planTime) {
		PlanTime = planTime;
	}

	public String getRealTime() {
		return RealTime;
	}

	public void setRealTime(String realTime) {
		RealTime = realTime;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getUserPic() {
		return UserPic;
	}

	public void setUserPic(String userPic) {
		UserPic = userPic;
	}

	public int getConfirm() {
		return Confirm;
	}

	public void setConfirm(int confirm) {
		Confirm = confirm;
	}
}
