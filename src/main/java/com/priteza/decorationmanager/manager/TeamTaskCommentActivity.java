/*
 * Lets the user write a comment on one checkpoint log entry, post it to the server in the
 * background, and hand it back to the calling screen. The text box starts from a draft kept in the
 * shared myApplication.comment field. Tapping the blank backdrop saves the current text into that
 * field and closes. Sending clears the field before the request and writes the text back if the
 * send does not report success. On success the activity sets result code 500 with the comment, a
 * locally formatted time and the user's real name. On every outcome of a send the activity
 * finishes.
 */
package com.priteza.decorationmanager.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.face.FaceConversionUtil;
import com.priteza.util.DialogUtil;
import com.priteza.util.HttpPostRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 各检查点评论
 */
public class TeamTaskCommentActivity extends Activity
{
	/** 根布局 */
	private RelativeLayout relativeBlank;
	/** 输入框 */
	private EditText etComment;
	/** 提交评论按钮 */
	private Button btnSendComment;
	private String comment;
	private int logId;
	private int logUid;
	private int planId;
	private MyApplication myApplication;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_manager_teamtask_comment);
		myApplication = (MyApplication)getApplication();
		// Missing extras default to 0, and these ids are sent unchanged as log_id, plan_id and
		// loguid.
		logId = getIntent().getIntExtra("logId", 0);
		planId = getIntent().getIntExtra("planId", 0);
		logUid = getIntent().getIntExtra("logUid", 0);
		initView();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView()
	{
		etComment = (EditText)findViewById(R.id.etComment);
		btnSendComment = (Button)findViewById(R.id.btnSendComment);
		relativeBlank = (RelativeLayout)findViewById(R.id.relativeBlank);
		
		// The saved draft goes through the expression converter and is then read back from the
		// field, so the check below uses what the field now holds.
		SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(this, myApplication.comment);
		etComment.setText(spannableString);
		comment = etComment.getText().toString();

		// The send button gets its active background and a click listener only when there is text,
		// so with an empty draft it does nothing until the user types.
		if (comment != null  && !"".equals(comment))
		{
			btnSendComment.setBackgroundResource(R.drawable.btn_send_comment_0);
			btnSendComment.setOnClickListener(new MyOnClickListener());
		}
		
		etComment.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				String content = etComment.getText().toString();
				// Each non-empty edit installs a fresh listener on the button. Clearing the field
				// later leaves the old listener and background in place, so onClick repeats the
				// empty check itself.
				if (content != null  && !"".equals(content))
				{
					btnSendComment.setBackgroundResource(R.drawable.btn_send_comment_0);
					btnSendComment.setOnClickListener(new MyOnClickListener());
				}
			}
		});
		
		// The backdrop shares the listener class with the send button, and onClick tells them
		// apart by view id.
		relativeBlank.setOnClickListener(new MyOnClickListener());
	}
	
	/**
	 * 各种按钮的监听事件
	 */
	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.btnSendComment:
					comment = etComment.getText().toString();
					if (comment != null  && !"".equals(comment))
					{
						// The draft is cleared before the request, and onPostExecute restores it
						// if the send fails, so the text is not lost either way.
						myApplication.comment = "";
						new MyAsyncTask().execute("");
					}
					else
						Toast.makeText(TeamTaskCommentActivity.this, "请输入评论内容", Toast.LENGTH_LONG).show();
					break;
					
				case R.id.relativeBlank:
					 // Closing through the backdrop sets no result, so the caller gets the default
					 // result and only the draft keeps the text.
					 myApplication.comment = etComment.getText().toString();
					 finish();
					break;

				default:
					break;
			}
		}
	}
	
	/**
	 * 向服务器发送post请求
	 */
	private class MyAsyncTask extends AsyncTask<String, Integer, String>
	{	
		@Override
		protected String doInBackground(String... params)
		{
			String result;
			// Sending works on a copy of the shared base parameters, so the request keys added
			// below never end up in myApplication.map.
			Map<String, Object> map = new HashMap<String, Object>();
			map.putAll(myApplication.map);
			map.put("api_method", "comment");
			map.put("log_id", logId);
			map.put("plan_id", planId);
			map.put("loguid", logUid);
			map.put("uid", myApplication.userInfo.getUid());
			map.put("comment", comment);
			try
			{
				String resulttData = HttpPostRequest.sendHttpPost("https://api.decor.example/xcgg/foreman_api.php", map);
				JSONObject dataInfo = new JSONObject(resulttData);
				// errcode 0 gives the success text, and any other code shows the server's msg. A
				// missing key, bad JSON or network failure throws, which lands in the catch and
				// gives the network-error text.
				int errcode = dataInfo.getInt("errcode");
				if (errcode == 0)
					result = "评论成功!";
				else
				{
					result = dataInfo.getString("msg");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				result = "网络异常";
			}
			// The returned string is both the toast text and the status, because onPostExecute
			// decides success by comparing it with the success literal.
			return result;
		}
			
		@Override
		protected void onPostExecute(String result)
		{
			DialogUtil.cancelProgressDialog();
			
			Toast.makeText(TeamTaskCommentActivity.this, result, Toast.LENGTH_LONG).show();
			// 获得当前时间，并转成字符串
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
			// The time is formatted on the device, with the date, two spaces, then hours and
			// minutes in 24-hour form.
			String creatTime = simpleDateFormat.format(new Date());
			Intent intent =  new Intent();
			intent.putExtra("comment", comment);
			intent.putExtra("creatTime", creatTime);
			intent.putExtra("userName", myApplication.userInfo.getRealName());
			// This literal must match the one set in doInBackground. Any other text, including a
			// server msg, is treated as a failure and keeps the comment as a draft.
			if ("评论成功!".equals(result))
				setResult(500, intent);
			else
				myApplication.comment = comment;// 没有发出去，留作草稿
			TeamTaskCommentActivity.this.finish();
		}
			
		@Override
		protected void onPreExecute()
		{
			// The progress dialog opened here is closed at the start of onPostExecute.
			DialogUtil.showProgressDialog(TeamTaskCommentActivity.this, "正在发送评论，请稍等！！");
		}
			
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
}
