/*
 * Holds what is known about a newer app version: version string, description text and the apk
 * download address. All three are plain strings with no parsing or comparison here.
 */
package com.priteza.bean;

/**
 * 新版本信息
 */
public class UpdataInfo {
	private String Version;
	private String Description;
	private String Url;// apk下载地址

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}
}
