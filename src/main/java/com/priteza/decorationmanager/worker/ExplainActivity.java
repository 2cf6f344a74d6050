/*
 * Fetches the description of one plan progress item from the worker API and shows it as HTML in a
 * WebView. The request runs on a plain thread. Its outcome reaches the UI thread through mHandler
 * as SUCCESS with the detail HTML, FAIL with a message, or LOGON_FAILURE with no payload. onCreate
 * reads the title and id, shows the loading header through changeHead(0), then starts the request.
 * SUCCESS and FAIL both hide that header, while LOGON_FAILURE opens the login screen and finishes.
 * Once the HTML has loaded, MyWebViewClient injects a script that routes clicks on every img
 * element through the "imagelistner" bridge to ShowPicActivity.
 */
package com.priteza.decorationmanager.worker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ShowPicActivity;
import com.priteza.util.HttpPostRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExplainActivity extends Activity
{
	private static final int SUCCESS = 1;
	private static final int FAIL = 2;
	private static final int LOGON_FAILURE = 10002; // 登陆失效
	private static final String TAG = "ExplainActivity";
	private MyApplication myApplication;
	private RelativeLayout relativeaContent;
	private ImageView imgBack;
	private TextView tvTitle;
	private TextView tvUpdated;
	private String name;
	private int id;
	private WebView webView;
	/**
	 * The handler is created as a field of the activity, so the worker thread's messages are
	 * handled on the main thread, where touching views is allowed.
	 */
	private Handler mHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			// 登录失效的消息不带 obj
			String result = msg.obj != null ? msg.obj.toString() : null;
			switch (msg.what)
			{
				// 获取网络数据成功
				case SUCCESS:
					// SUCCESS loads the HTML first, then hides the loading header.
					showContent(result);
					changeHead(1);
					break;
				case FAIL:
					// FAIL also hides the loading header, so the spinner never stays up after an
					// error.
					changeHead(1);
					Toast.makeText(ExplainActivity.this, result, Toast.LENGTH_LONG).show();
					break;
				// 登录失效
				case LOGON_FAILURE:
					Toast.makeText(ExplainActivity.this, "登录失效，请重新登录", Toast.LENGTH_LONG).show();
					Intent intent = new Intent(ExplainActivity.this, LoginActivity.class);
					ExplainActivity.this.startActivity(intent);
					finish();
					break;
			}
			return false;
		}
	});
	
	/**
	 * initView must run before changeHead, because changeHead writes to views that initView looks
	 * up.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_worker_explain);
		myApplication = (MyApplication)getApplication();
		name = getIntent().getStringExtra("Name");
		// The "PlanId" extra is sent to the server as progress_id, and it defaults to 0 when
		// absent.
		id = getIntent().getIntExtra("PlanId", 0);
		
		initView();
		changeHead(0);
		initData();
	}

	private void initView()
	{
		imgBack = (ImageView)findViewById(R.id.imgBack);
		imgBack.setOnClickListener(new MyOnClickListener());
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(name);
		webView = (WebView)findViewById(R.id.webView);
		// JavaScript is enabled before any content loads, so the click script injected after the
		// page finishes can run.
		webView.getSettings().setJavaScriptEnabled(true);
		relativeaContent = (RelativeLayout)findViewById(R.id.relativeaContent);
		tvUpdated = (TextView)findViewById(R.id.tvUpdated);
	}
	
	/**
	 * 改变头布局
	 */
	private void changeHead(int i)
	{
		// 获得当前时间，并转成字符串
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String creatTime = simpleDateFormat.format(new Date());
		// An argument of 0 shows the loading header, and any other value hides it. Both branches
		// stamp the current time as the last-updated text.
		if (i == 0)
		{
			relativeaContent.setVisibility(View.VISIBLE);
			tvUpdated.setText("最近更新:" + creatTime);
		}
		else
		{
			relativeaContent.setVisibility(View.GONE);
			tvUpdated.setText("最近更新:" + creatTime);
		}
	}
	
	/**
	 * 请求数据
	 */
	private void initData()
	{
		/**
		 * 开子线程，向服务器端请求数据
		 */
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The thread copies the shared base parameters so the request keys are not added
				// to myApplication.map.
				Map<String, Object> map = new HashMap<String, Object>();
				map.putAll(myApplication.map);
				map.put("api_method", "plan_progress_desc");
				map.put("progress_id", id);
				try
				{
					String resulttData = HttpPostRequest.sendHttpPost("https://api.decor.example/xcgg/worker_api.php", map);
					JSONObject dataInfo = new JSONObject(resulttData);
					// A reply without errcode is reported as a data error through FAIL instead of
					// throwing.
					if (!dataInfo.has("errcode"))
					{
						Message msg = new Message();
						msg.what = FAIL;
						msg.obj = "数据异常";
						mHandler.sendMessage(msg);
						return;
					}
					int errcode = dataInfo.getInt("errcode");
					if (errcode == 0)
					{
						// The result field holds JSON text, so it is parsed a second time, and its
						// detail field is the HTML shown on SUCCESS.
						JSONObject objResult = new JSONObject(dataInfo.getString("result"));
						String result = objResult.getString("detail");
						Message msg = new Message();
						msg.what = SUCCESS;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
					else if (errcode == LOGON_FAILURE)
						mHandler.sendEmptyMessage(LOGON_FAILURE);
					else
					{
						// For other error codes, the server's own msg text is shown to the user.
						String msg = dataInfo.getString("msg");		
						Message msgs = new Message();
						msgs.what = FAIL;
						msgs.obj = msg;
						mHandler.sendMessage(msgs);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception, whether from the network or JSON parsing, becomes a FAIL with
					// the network-error text.
					Message msg = new Message();
					msg.what = FAIL;
					msg.obj = "网络异常";
					mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	@SuppressLint("JavascriptInterface")
	private void showContent(String content)
	{
		Log.e(TAG,"content="+content);
		// Passing a null base URL loads the HTML as inline data rather than fetching a page.
		webView.loadDataWithBaseURL(null,content, "text/html", "UTF-8", null);
		// The bridge name must match window.imagelistner in the script that addImageClickListner
		// injects.
		webView.addJavascriptInterface(new JavascriptInterface(), "imagelistner");
		webView.setWebViewClient(new MyWebViewClient());
	}
	
	/**
	 * 添加webView图片点击事件
	 */
	private void addImageClickListner()
	{
		// The script walks every img element and sets its onclick to pass that image's src to
		// openImage.
		webView.loadUrl("javascript:(function(){"
                + "var objs = document.getElementsByTagName(\"img\"); "
                + "for(var i=0;i<objs.length;i++) " + " {    objs[i].onclick=function() "
                + "     {  "
                + "         window.imagelistner.openImage(this.src);  " 
                + "     }  } " + "})()");
	}
	
	public	class JavascriptInterface
	{ 
		@android.webkit.JavascriptInterface // 本类与注解同名，用全名
		public void openImage(String img)
		{
			System.out.println(img);
			// Bridge methods are called from the WebView's script bridge, not from a click
			// listener. This one only starts ShowPicActivity with the clicked image URL under
			// "imgUrl".
			Intent intent = new Intent(ExplainActivity.this, ShowPicActivity.class);
	        intent.putExtra("imgUrl", img);
	       	ExplainActivity.this.startActivity(intent);
	        System.out.println(img);
		}
	}
	
	/**
	 * 各种按钮监听事件
	 */
	private class MyOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.imgBack:
					finish();
					break;
	
				default:
					break;
			}
		}
	}
	
	/**
	 * 网页加载监听，页面加载完成后注入图片点击脚本
	 */
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Deferring to the default keeps the WebView's standard handling of links.
			return super.shouldOverrideUrlLoading(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// html加载完成之后，添加监听图片的点击js函数
            addImageClickListner();  
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl)
		{
			super.onReceivedError(view,errorCode, description, failingUrl);
		}
	}
}
