/*
 * Application subclass that publishes itself through a static field and holds state shared across
 * screens: session parameters, the login user, open activities, messages with their unread count,
 * and text for error codes 101 to 104. onCreate also installs the crash handler.
 */
package com.priteza.constant;

import android.app.Activity;
import android.app.Application;

import com.priteza.bean.MessageInfo;
import com.priteza.bean.UserInfo;
import com.priteza.crash.CrashExceptionHandler;

import org.apache.http.client.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局对象：登录信息、公共请求参数、打开的界面和消息缓存
 */
public class MyApplication extends Application {
	/**
	 * Assigned in onCreate, so it stays null until the Application object has been created.
	 */
	public static MyApplication application;
	// 请求过的HttpClient
	public List<HttpClient> arrayList = new ArrayList<HttpClient>();
	// 公共请求参数：sign、session_id、version
	public Map<String, Object> map = new HashMap<String, Object>();
	// 打开的界面，退出登录时全部关闭
	public List<Activity> mList = new ArrayList<Activity>();
	// 登录用户
	public UserInfo userInfo = new UserInfo();
	// 日志评论消息
	public ArrayList<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
	// 未读消息数
	public int msgCount;
	// 未发送的评论草稿
	public String comment = "";
	// 错误码说明
	public Map<Integer, String> errMsg = new HashMap<Integer, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		// LoginActivity and ChangePwdActivity show this text instead of the server's msg whenever
		// the returned errcode is one of these keys.
		errMsg.put(101, "网络超时");
		errMsg.put(102, "网络异常");
		errMsg.put(103, "数据异常");
		errMsg.put(104, "服务器无数据返回");
		// Given both the application context and this object, after the error map is filled.
		CrashExceptionHandler.getInstance().init(getApplicationContext(), this);
	}
}
