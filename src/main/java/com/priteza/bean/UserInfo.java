/*
 * Holds the logged-in user: id, real name, type, image, login name and password. LoginActivity
 * fills it from the login reply and MyApplication keeps one shared instance.
 */
package com.priteza.bean;

/**
 * 登录用户信息
 */
public class UserInfo {
	private int Uid;
	private String RealName;
	/**
	 * LoginActivity opens the manager home only for c; any other value, including null, opens the
	 * worker home.
	 */
	private String UserType;// w:工人 c:工长
	private String UserImg;
	private String UserName;
	/**
	 * Holds the password as typed at login, and ChangePwdActivity replaces it after a successful
	 * change.
	 */
	private String Password;

	public int getUid() {
		return Uid;
	}

	public void setUid(int uid) {
		Uid = uid;
	}

	public String getRealName() {
		return RealName;
	}

	public void setRealName(String realName) {
		RealName = realName;
	}

	public String getUserType() {
		return UserType;
	}

	public void setUserType(String userType) {
		UserType = userType;
	}

	public String getUserImg() {
		return UserImg;
	}

	public void setUserImg(String userImg) {
		UserImg = userImg;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		Password = password;
	}
}
