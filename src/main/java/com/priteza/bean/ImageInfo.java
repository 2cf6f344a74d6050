/*
 * Serializable holder for one picture found on the device: its media id, file path, modification
 * time and whether the user has selected it. ImgGroupInfo groups these by folder.
 */
package com.priteza.bean;

import java.io.Serializable;

/**
 * 手机本地图片
 */
public class ImageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String Id;// MediaStore _ID
	private String FilePath;
	private long Time;// 修改时间(秒)
	/**
	 * Selection is mutable state on the bean itself, so a change is seen in every list holding the
	 * same instance.
	 */
	private boolean Select;// 是否选中

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getFilePath() {
		return FilePath;
	}

	public void setFilePath(String filePath) {
		FilePath = filePath;
	}

	public long getTime() {
		return Time;
	}

	public void setTime(long time) {
		Time = time;
	}

	public boolean isSelect() {
		return Select;
	}

	public void setSelect(boolean select) {
		Select = select;
	}
}
