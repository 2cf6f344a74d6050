/*
 * Screen for changing the login password. The click listener checks the three fields and stores
 * old and new password in fields; changePwd then posts them with the shared session parameters on
 * a background thread. The result returns to the UI thread through mHandler as SUCCESS, FAIL or
 * LOGON_FAILURE: success writes the new password into the shared user info and closes the screen,
 * an expired session opens the login screen.
 */
package com.priteza.decorationmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.constant.MyApplication;
import com.priteza.util.DialogUtil;
import com.priteza.util.HttpPostRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * com.priteza.decorationmanager.ChangePwdActivity
 * 
 * @description : 修改登录密码
 */
public class ChangePwdActivity extends Activity {
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	/**
	 * Same number as the server's errcode for an expired session, so it serves both as the reply
	 * code and as the handler message id; it must stay different from SUCCESS and FAIL.
	 */
	private static final int LOGON_FAILURE = 10002;
	private MyApplication myApplication;
	private ImageView imgBack;
	private TextView tvTitle;
	private EditText etOldPassword;
	private EditText etPassword;
	private EditText etConfirmPassword;
	private Button btnChangePwd;
	private String oldPassword;
	private String password;

	/**
	 * Built during construction on the main thread, so it uses the main looper and Toasts and
	 * finish here run on the UI thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Dismissed first for every message, whatever its what value.
			DialogUtil.cancelProgressDialog();
			switch (msg.what) {
			case SUCCESS:
				/** 退出登录时保存的是新密码 */
				myApplication.userInfo.setPassword(password);
				Toast.makeText(ChangePwdActivity.this, "修改密码成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			case FAIL:
				// The FAIL senders below always put a String in obj.
				Toast.makeText(ChangePwdActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			case LOGON_FAILURE:
				Toast.makeText(ChangePwdActivity.this, "登录失效，请重新登录",
						Toast.LENGTH_LONG).show();
				startActivity(new Intent(ChangePwdActivity.this,
						LoginActivity.class));
				// Finishing after starting login takes this screen off the back stack.
				finish();
				break;
			}
			// Returning false means Handler also calls its own handleMessage, which does nothing
			// on a plain Handler.
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		myApplication = (MyApplication) getApplication();
		myApplication.mList.add(this);

		imgBack = (ImageView) findViewById(R.id.imgBack);
		// One listener class serves both views and dispatches on view id.
		imgBack.setOnClickListener(new MyOnClickListener());
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("修改密码");
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
		btnChangePwd = (Button) findViewById(R.id.btnChangePwd);
		btnChangePwd.setOnClickListener(new MyOnClickListener());
	}

	/** 提交修改密码 */
	private void changePwd() {
		DialogUtil.showProgressDialog(ChangePwdActivity.this, "正在提交，请稍等！！");
		new Thread(new Runnable() {

			@Override
			public void run() {
				// A fresh map filled from the shared parameters, so the keys added for this call
				// never reach myApplication.map.
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "change_pwd");
				map.put("old_password", oldPassword);
				map.put("password", password);
				String url = "https://api.mp.sample.example/xcgg/user_api.php";
				try {
					// Any failure in the request or in JSON parsing, including a missing errcode,
					// lands in the catch and reports a generic network error.
					String obj = HttpPostRequest.sendHttpPost(url, map);
					JSONObject dataInfo = new JSONObject(obj);
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0) {
						mHandler.sendEmptyMessage(SUCCESS);
					} else if (errcode == LOGON_FAILURE) {// token失效
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					} else {
						// Example: errcode 101 shows the mapped timeout text; errcode 5 shows the
						// server's msg field, and a reply without msg throws into the catch below.
						Message msg = new Message();
						msg.what = FAIL;
						// 网络错误（101-104）显示错误码说明，不显示异常堆栈
						msg.obj = myApplication.errMsg.containsKey(errcode) ? myApplication.errMsg.get(errcode) : dataInfo.getString("msg");
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.what = FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}

	private class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imgBack:
				finish();
				break;
			case R.id.btnChangePwd:
				// Captured here on the UI thread before changePwd starts the thread that reads
				// them.
				oldPassword = etOldPassword.getText().toString();
				password = etPassword.getText().toString();
				String confirmPassword = etConfirmPassword.getText().toString();
				// Checks run in order and stop at the first failure; only the exact empty string
				// counts as empty, so a value of spaces passes.
				if ("".equals(oldPassword)) {
					Toast.makeText(ChangePwdActivity.this, "请输入原密码", Toast.LENGTH_LONG).show();
				} else if ("".equals(password)) {
					Toast.makeText(ChangePwdActivity.this, "请输入新密码", Toast.LENGTH_LONG).show();
				} else if ("".equals(confirmPassword)) {
					Toast.makeText(ChangePwdActivity.this, "请再次输入新密码", Toast.LENGTH_LONG).show();
				} else if (!password.equals(confirmPassword)) {
					Toast.makeText(ChangePwdActivity.this, "两次输入的新密码不一致", Toast.LENGTH_LONG).show();
				} else {
					changePwd();
				}
				break;
			default:
				break;
			}
		}
	}
}
