/*
 * Serializable holder for one image file attached to a log, as listed in LogInfo's image list: id,
 * path, description, upload status and a like field.
 */
package com.priteza.bean;

import java.io.Serializable;

/**
 * 图片文件信息
 */
public class FileInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int Id;
	private String Path;
	private String Description;
	/**
	 * Setter takes any int; nothing here limits the value to the three codes in the note.
	 */
	private int Status;// 0上传中 1成功 2失败
	/**
	 * Kept as a String, so a caller reading a count must parse it itself.
	 */
	private String ZanId;// 赞标记或赞数

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getPath() {
		return Path;
	}

	public void setPath(String path) {
		Path = path;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getZanId() {
		return ZanId;
	}

	public void setZanId(String zanId) {
		ZanId = zanId;
	}
}
