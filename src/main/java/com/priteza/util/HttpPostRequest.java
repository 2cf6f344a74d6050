/*
 * Sends form-encoded UTF-8 POST requests with Apache HttpClient and returns either the response
 * body or a JSON-like error string in single quotes. errcode 101 means a connect timeout, 102 a
 * non-200 status or any other failure, and 104 an empty body (sendHttpPost only). Each call
 * creates its own client and shuts its connection manager down in finally, so nothing is reused
 * between calls. getErrorMessage supplies the full stack trace text placed in msg on failures.
 */
package com.priteza.util;

import android.util.Log;

import com.priteza.constant.MyApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 描述：HttpClient 进行POST请求.
 *
 */
public class HttpPostRequest {
	private static final String TAG = "HttpPostRequest";

	public static String sendHttpPost(String url, Map<String, Object> map) {
		HttpClient mHttpClient = new DefaultHttpClient();
		// Registers the client in the application-wide list before the request; this method never
		// removes it.
		MyApplication.application.arrayList.add(mHttpClient);
		String realData = "";
		String result = "";
		String errorMsg = "";
		HttpPost mPost = new HttpPost(url);// 请求路径
		// 把MAP对象中的值组装成NameValuePair对象
		List<BasicNameValuePair> listParam = new ArrayList<BasicNameValuePair>();// 参数对象
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			try {
				// A null map value throws on toString, and that key is printed and left out
				// instead of failing the request.
				BasicNameValuePair nvp = new BasicNameValuePair(key, map.get(key)
						.toString());
				listParam.add(nvp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Timeouts here are 30 s, against 6 s in postHttp.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(listParam, HTTP.UTF_8);
			mPost.setEntity(formEntity);
			// (1) 设置读取超时
			mHttpClient.getParams().setIntParameter("http.socket.timeout", 30000);
			// (2) 设置连接超时
			mHttpClient.getParams().setIntParameter("http.connection.timeout", 30000);
			// (3) 建立连接 执行请求
			HttpResponse httpResponse = mHttpClient.execute(mPost);
			// 连接请求返回的状态码
			int status = httpResponse.getStatusLine().getStatusCode();
			Log.e(TAG, "status=" + status);
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				realData = EntityUtils.toString(entity);
				result = realData;
				Log.e(TAG, "连接成功返回 result=" + result);
				// Strips a leading byte order mark from the body.
				if (result != null && result.startsWith("\uFEFF")) {
					result = result.substring(1);
				}
				// An empty body, or one holding only the byte order mark, yields errcode 104 with
				// the raw body as msg.
				if (result == null || "".equals(result)) {
					errorMsg = "{'errcode':104,'msg':'" + realData + "','result':true}";//连接成功，数据获取为空
					return errorMsg;
				}
			} else {
				// realData is still empty at this point, so msg is blank for a non-200 status.
				errorMsg = "{'errcode':102,'msg':'" + realData + "','result':true}";//连接服务器进行网络请求异常一
				return errorMsg;
			}

		} catch (ConnectTimeoutException e) {
			// 请求错误：建立网络连接失败，网络超时
			e.printStackTrace();
			Log.e(TAG, "result=" + e.getMessage());
			errorMsg = "{'errcode':101,'msg':'" + getErrorMessage(e)
					+ "','result':true}";
			return errorMsg;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "result=" + e.getMessage());
			errorMsg = "{'errcode':102,'msg':'" + getErrorMessage(e)
					+ "','result':true}";//连接服务器进行网络请求异常一
			return errorMsg;
		} finally {
			// Runs on every path, including the early returns, so the connection is released.
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 * 基于HttpClient post方式的请求(通用方法)
	 *
	 * @param url
	 *            :请求路径
	 * @param nameValuePairs
	 *            :请求参数
	 * @return String : 返回请求结果
	 */
	public static String postHttp(String url, List<BasicNameValuePair> nameValuePairs) {
		// 定义访问服务器返回的消息
		String result = "";
		String errorMsg = "";
		// 定义客户端
		DefaultHttpClient mHttpClient = new DefaultHttpClient();
		// 定义请求
		HttpPost httpRequest = new HttpPost(url);
		try {
			// A null list sends the POST with no body.
			if (null != nameValuePairs) {
				// 添加请求参数
				httpRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						HTTP.UTF_8));
			}
			// 发送请求 返回HttpResponse 对象
			// (1) 设置读取超时
			mHttpClient.getParams().setIntParameter("http.socket.timeout", 6000);
			// (2) 设置连接超时
			mHttpClient.getParams().setIntParameter("http.connection.timeout", 6000);
			// (3) 建立连接 执行请求
			HttpResponse httpResponse = mHttpClient.execute(httpRequest);

			// 判断状态码是否是200
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 如果状态码为200,就是正常返回
				// 取出相应字符串
				result = EntityUtils.toString(httpResponse.getEntity());
			} else {
				// 服务器返回数据异常
				errorMsg = "{'errcode':102,'msg':'" + result + "','result':true}";
				// result is still empty here, so msg is blank for a non-200 status.
				return errorMsg;
			}
		} catch (ConnectTimeoutException e) {
			// 请求错误：建立网络连接失败，网络超时
			e.printStackTrace();
			Log.e(TAG, "result=" + e.getMessage());
			errorMsg = "{'errcode':101,'msg':'" + getErrorMessage(e)
					+ "','result':true}";
			return errorMsg;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "result=" + e.getMessage());
			errorMsg = "{'errcode':102,'msg':'" + getErrorMessage(e)
					+ "','result':true}";
			return errorMsg;
		} finally {
			mHttpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	/**
	 *
	 * 描述：将异常信息转换为String返回给客户端。
	 *
	 * @param ex
	 * @return
	 */
	private static String getErrorMessage(Throwable ex) {
		// Returns the complete printed stack trace, not just the message, and closes the writer
		// afterwards.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		try {
			ex.printStackTrace(pw);
			return sw.toString();
		} finally {
			pw.close();
		}
	}

}
