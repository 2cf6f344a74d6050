/*
 * Pairs a folder name with its pictures; unlike most beans here it is not Serializable, and the
 * setter stores the given list itself rather than a copy.
 */
package com.priteza.bean;

import java.util.List;

/**
 * 本地相册（按图片所在文件夹分组）
 */
public class ImgGroupInfo {
	private String GroupName;// 文件夹名称
	private List<ImageInfo> ImgInfos;// 组内图片

	public String getGroupName() {
		return GroupName;
	}

	public void setGroupName(String groupName) {
		GroupName = groupName;
	}

	public List<ImageInfo> getImgInfos() {
		return ImgInfos;
	}

	public void setImgInfos(List<ImageInfo> imgInfos) {
		ImgInfos = imgInfos;
	}
}
