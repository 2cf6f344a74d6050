/*
 * Summary of one project for list display: id, name, picture, overall progress, duration and task
 * counts by state. It does not implement Serializable, so it cannot be passed as a Serializable
 * extra the way the progress item bean can.
 */
package com.priteza.bean;

/**
 * 项目信息
 */
public class ProjectInfo {
	private int ProjectId;// 项目id
	private String Name;// 项目名称(地址)
	private String ImgUrl;// 项目图片
	private int ProgressCount;// 总进度百分比
	private String TaskTime;// 工期
	/**
	 * Stored on its own; nothing checks it against the three state counts, and delayed items have
	 * no counter here, so for example 10 tasks with 3, 4 and 2 is accepted as given.
	 */
	private int TaskCount;// 任务总数
	private int UnTaskCount;// 未开始任务数
	private int TaskingCount;// 进行中任务数
	private int TaskedCount;// 已完成任务数

	public int getProjectId() {
		return ProjectId;
	}

	public void setProjectId(int projectId) {
		ProjectId = projectId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public void setImgUrl(String imgUrl) {
		ImgUrl = imgUrl;
	}

	public int getProgressCount() {
		return ProgressCount;
	}

	public void setProgressCount(int progressCount) {
		ProgressCount = progressCount;
	}

	public String getTaskTime() {
		return TaskTime;
	}

	public void setTaskTime(String taskTime) {
		TaskTime = taskTime;
	}

	public int getTaskCount() {
		return TaskCount;
	}

	public void setTaskCount(int taskCount) {
		TaskCount = taskCount;
	}

	public int getUnTaskCount() {
		return UnTaskCount;
	}

	public void setUnTaskCount(int unTaskCount) {
		UnTaskCount = unTaskCount;
	}

	public int getTaskingCount() {
		return TaskingCount;
	}

	public void setTaskingCount(int taskingCount) {
		TaskingCount = taskingCount;
	}

	public int getTaskedCount() {
		return TaskedCount;
	}

	public void setTaskedCount(int taskedCount) {
		TaskedCount = taskedCount;
	}
}
