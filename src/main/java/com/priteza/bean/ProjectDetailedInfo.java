/*
 * Serializable holder for one progress item of a project: name, schedule, status, percentage,
 * delay reason, worker name, and the log written for it. ProjectId ties it to a ProjectInfo, and
 * the nested LogInfo carries that log's images and comments.
 */
package com.priteza.bean;

import java.io.Serializable;

/**
 * 项目进度项信息
 */
public class ProjectDetailedInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int Id;
	private int ProjectId;
	private String ProgressName;// 进度项名称
	private String TaskTime;
	/**
	 * Setter accepts any int; nothing here restricts it to the four codes in the note.
	 */
	private int Status;// 1未开始 2进行中 3已完成 4延期
	/**
	 * Plain int, while ProgressMenuPopupWindow offers choices as text like 30%, so a caller has to
	 * convert between the two forms.
	 */
	private int Progress;// 百分比
	private String Description;
	private String Title;
	private String DelayReason;// 延期原因
	private String CreateName;// 工人姓名
	private int LogUid;// 日志所属人id
	/**
	 * Whole days as an int; nothing here computes it from TaskTime.
	 */
	private int IntervalDay;// 天数
	/**
	 * Field has the same name as its type; inside this class a bare LogInfo in an expression
	 * refers to the field, while in a type position it still means the class.
	 */
	private LogInfo LogInfo;// 日志

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public int getProjectId() {
		return ProjectId;
	}

	public void setProjectId(int projectId) {
		ProjectId = projectId;
	}

	public String getProgressName() {
		return ProgressName;
	}

	public void setProgressName(String progressName) {
		ProgressName = progressName;
	}

	public String getTaskTime() {
		return TaskTime;
	}

	public void setTaskTime(String taskTime) {
		TaskTime = taskTime;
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

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getDelayReason() {
		return DelayReason;
	}

	public void setDelayReason(String delayReason) {
		DelayReason = delayReason;
	}

	public String getCreateName() {
		return CreateName;
	}

	public void setCreateName(String createName) {
		CreateName = createName;
	}

	public int getLogUid() {
		return LogUid;
	}

	public void setLogUid(int logUid) {
		LogUid = logUid;
	}

	public int getIntervalDay() {
		return IntervalDay;
	}

	public void setIntervalDay(int intervalDay) {
		IntervalDay = intervalDay;
	}

	public LogInfo getLogInfo() {
		return LogInfo;
	}

	public void setLogInfo(LogInfo logInfo) {
		LogInfo = logInfo;
	}
}
