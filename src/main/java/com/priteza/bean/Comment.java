/*
 * Serializable holder for one comment on a log: the log id it belongs to, the commenting user's id
 * and name, the text, and the creation time. LogInfo keeps a list of these.
 */
package com.priteza.bean;

import java.io.Serializable;

/**
 * 日志评论
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;
	private int LogId;
	private String UserName;
	private String Comment;
	/**
	 * Creation time is kept as whatever string the caller supplies; nothing here parses or checks
	 * its format.
	 */
	private String CreatTime;
	private int UserId;

	public int getLogId() {
		return LogId;
	}

	public void setLogId(int logId) {
		LogId = logId;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public String getCreatTime() {
		return CreatTime;
	}

	public void setCreatTime(String creatTime) {
		CreatTime = creatTime;
	}

	public int getUserId() {
		return UserId;
	}

	public void setUserId(int userId) {
		UserId = userId;
	}
}
