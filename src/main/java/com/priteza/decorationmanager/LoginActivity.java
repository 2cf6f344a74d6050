/*
 * Login screen. The fields are prefilled from preferences and the button starts MyAsyncTask, whose
 * background step posts the credentials with sign and version and, on errcode 0, replaces the
 * shared session parameters and fills the shared user info. The task returns null for success and
 * error text otherwise. onPostExecute then shows the error, or reloads the saved messages for the
 * user, sets the push alias to the user id and opens the manager or worker home by user type.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.priteza.bean.MessageInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.manager.ManagerMainFramentActivity;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;
import com.priteza.util.DialogUtil;
import com.priteza.util.HttpPostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * com.priteza.decorationmanager.LoginActivity
 * 
 * @description : 登录页面：工长进入项目管理首页，工人进入任务首页
 */
public class LoginActivity extends Activity {
	private MyApplication myApplication;
	private EditText etUserName;
	private EditText etPassword;
	private Button btnLogin;
	/** 退出登录时保存的用户名和密码 */
	private SharedPreferences preferences;
	private String userName;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		myApplication = (MyApplication) getApplication();
		// This screen only reads these preferences, using the userName and password keys to
		// prefill the fields.
		preferences = getSharedPreferences("orangeSetting", MODE_PRIVATE);

		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		etUserName.setText(preferences.getString("userName", ""));
		etPassword.setText(preferences.getString("password", ""));
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is not, so leading or trailing spaces
				// count as part of it.
				userName = etUserName.getText().toString().trim();
				password = etPassword.getText().toString();
				if ("".equals(userName) || "".equals(password)) {
					Toast.makeText(LoginActivity.this, "请输入用户名和密码", Toast.LENGTH_LONG).show();
				} else {
					// doInBackground ignores its argument and reads the userName and password
					// fields instead.
					new MyAsyncTask().execute("");
				}
			}
		});
	}

	/** 本机版本名 */
	private String getVersionName() {
		try {
			// Sent with each request as version; an empty string is sent if the package lookup
			// fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 读取上次退出时保存的本地消息，未读的计入消息数 */
	private void loadMessage(int uid) {
		// Cleared first so a previous user's messages never remain, and msgCount is reset to
		// match.
		myApplication.messageInfos.clear();
		myApplication.msgCount = 0;
		// Stored per user, e.g. msgData_42 for uid 42; a missing entry defaults to an empty array
		// and gives zero messages.
		String data = getSharedPreferences("orangeMessage", MODE_PRIVATE).getString("msgData_" + uid, "[]");
		// A parse error stops the loop but keeps the entries already added, so the count covers
		// only those.
		try {
			JSONArray arr = new JSONArray(data);
			for (int i = 0; i < arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				MessageInfo info = new MessageInfo();
				// logid and status are required because getInt throws, while content and userName
				// fall back to empty strings through optString.
				info.setMsgId(obj.getInt("logid"));
				info.setStatus(obj.getInt("status"));
				info.setContent(obj.optString("content"));
				info.setUserName(obj.optString("userName"));
				myApplication.messageInfos.add(info);
				// Example: saved statuses 0, 1 and 2 give msgCount 2.
				if (info.getStatus() != 0) {
					myApplication.msgCount++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录提交数据的异步线程，返回 null 表示登录成功
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Built from scratch rather than from myApplication.map, since no session exists
			// before login.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("api_method", "login");
			map.put("user_name", userName);
			map.put("password", password);
			map.put("sign", getString(R.string.sign));
			map.put("version", getVersionName());
			try {
				String obj = HttpPostRequest.sendHttpPost("https://api.mp.sample.example/xcgg/user_api.php", map);
				JSONObject dataInfo = new JSONObject(obj);
				int errcode = dataInfo.getInt("errcode");
				if (errcode != 0) {
					// 网络错误（101-104）显示错误码说明，不显示异常堆栈
					return myApplication.errMsg.containsKey(errcode) ? myApplication.errMsg.get(errcode) : dataInfo.getString("msg");
				}
				JSONObject user = dataInfo.getJSONObject("result");
				// Cleared before refilling, so only sign, session_id and version from this login
				// remain for later requests such as ChangePwdActivity's.
				myApplication.map.clear();
				myApplication.map.put("sign", map.get("sign"));
				myApplication.map.put("session_id", user.getString("session_id"));
				myApplication.map.put("version", map.get("version"));
				// The session map is already replaced at this point, so if a user key below is
				// missing the task returns the network error text with the new session parameters
				// in place.
				myApplication.userInfo.setUid(user.getInt("uid"));
				myApplication.userInfo.setRealName(user.getString("real_name"));
				myApplication.userInfo.setUserType(user.getString("user_type"));
				myApplication.userInfo.setUserImg(user.getString("user_img"));
				myApplication.userInfo.setUserName(user.getString("user_name"));
				// Stores the password as typed, not a value from the reply.
				myApplication.userInfo.setPassword(password);
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return "网络异常";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread and dismisses the dialog from onPreExecute for both outcomes.
			DialogUtil.cancelProgressDialog();
			if (result != null) {
				Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
				return;
			}
			int uid = myApplication.userInfo.getUid();
			// Runs before startActivity, so messageInfos and msgCount are already set when the
			// next screen is created.
			loadMessage(uid);
			/** 极光推送以用户id为别名 */
			JPushInterface.setAlias(LoginActivity.this, uid + "", null);
			Intent intent;
			// Only c selects the manager home; any other type, including null, selects the worker
			// home.
			if ("c".equals(myApplication.userInfo.getUserType())) {
				intent = new Intent(LoginActivity.this, ManagerMainFramentActivity.class);
			} else {
				intent = new Intent(LoginActivity.this, WorkerMainFramentActivity.class);
			}
			startActivity(intent);
			LoginActivity.this.finish();
		}

		@Override
		protected void onPreExecute() {
			DialogUtil.showProgressDialog(LoginActivity.this, "正在登录，请稍等！！");
		}
	}
}
