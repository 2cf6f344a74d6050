/*
 * Serializable holder for one work log under a plan: ids, status, progress, text and time, plus
 * the image files and comments attached to it. FileInfo and Comment are both Serializable, and the
 * list fields are declared as ArrayList, a Serializable class, so a whole LogInfo with its lists
 * can be serialized. ProjectDetailedInfo nests one of these.
 */
package com.priteza.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 日志信息
 */
public class LogInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int LogId;
	private int PlanId;
	private int Status;
	private int Progress;
	private String Content;
	private String LogTime;
	/**
	 * Getter returns the stored list itself, so a caller's changes are seen by every holder; the
	 * field stays null until a setter is called.
	 */
	private ArrayList<FileInfo> ImgFileList;// 日志图片
	private ArrayList<Comment> Comments;// 评论

	public int getLogId() {
		return LogId;
	}

	public void setLogId(int logId) {
		LogId = logId;
	}

	public int getPlanId() {
		return PlanId;
	}

	public void setPlanId(int planId) {
		PlanId = planId;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public int getProgress() {
		return Progress;
	}

	public void setProgress(int progress) {
		Progress = progress;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getLogTime() {
		return LogTime;
	}

	public void setLogTime(String logTime) {
		LogTime = logTime;
	}

	public ArrayList<FileInfo> getImgFileList() {
		return ImgFileList;
	}

	public void setImgFileList(ArrayList<FileInfo> imgFileList) {
		ImgFileList = imgFileList;
	}

	public ArrayList<Comment> getComments() {
		return Comments;
	}

	public void setComments(ArrayList<Comment> comments) {
		Comments = comments;
	}
}
