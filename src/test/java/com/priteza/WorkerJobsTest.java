package com.priteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;
import com.priteza.decorationmanager.ShowPicActivity;
import com.priteza.decorationmanager.worker.ExplainActivity;
import com.priteza.decorationmanager.worker.MessageDetailedActivity;
import com.priteza.decorationmanager.worker.MyMessageFrament;
import com.priteza.decorationmanager.worker.MyTaskFrament;
import com.priteza.decorationmanager.worker.TaskDetailedActivity;
import com.priteza.decorationmanager.worker.WorkerMainActivity;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;
import com.priteza.util.ImageUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * worker1 logs in through the login screen and reads the seeded state (this class changes nothing on the server;
 * starting a task and the paging of the comments are in WorkerStartTaskTest and WorkerMessagesTest).
 */
public class WorkerJobsTest extends AppTestBase {
	static final String PLAN1 = "阳光花园3栋1单元502";
	static final String PLAN2 = "翠湖小区8栋1203";

	@Test
	public void homeHasTwoTabsAndTheUnreadBadge() {
		// an unread message of log 301 kept at worker1's (uid 2) last logout
		keepUnreadAtLogout(301);
		WorkerMainFramentActivity home = home();
		View badge = home.findViewById(R.id.relativeMsgCount);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", text(home, R.id.tvMsgCount));

		ViewPager pager = (ViewPager) home.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(fragment(home, MyTaskFrament.class));
		assertNotNull(fragment(home, MyMessageFrament.class));

		home.findViewById(R.id.btnMessgae).performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(0, MyApplication.application.msgCount);

		home.findViewById(R.id.btnTask).performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());

		home.findViewById(R.id.imgSetting).performClick();
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void myProjectsShowTheirTaskCountsAndOpenTheirTasks() {
		WorkerMainFramentActivity home = home();
		ListView list = list(fragment(home, MyTaskFrament.class));
		List<String> rows = waitRows(list, 2);
		// worker1's items: plan 101 201 done, 203 delayed, 204 not started; plan 102 206 in progress
		assertEquals(PLAN1 + " 任务数: 3 进行中: 0 已完成: 1", rows.get(0));
		assertEquals(PLAN2 + " 任务数: 1 进行中: 1 已完成: 0", rows.get(1));
		// the project's picture comes from the uploads host
		File picture = new File(ImageUtil.getSavePath(home, "workTask"), "p1.jpg");
		waitFor(() -> picture.length() > 0);

		Intent sent = tapRow(list, 0);
		assertEquals(TaskDetailedActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(101, sent.getIntExtra("ProjectId", 0));
		assertEquals(PLAN1, sent.getStringExtra("Name"));
		assertEquals(102, shadowOf(home).getNextStartedActivityForResult().requestCode & 0xffff);
	}

	@Test
	public void commentsOnMyLogsShowWhoWroteWhat() {
		WorkerMainFramentActivity home = home();
		home.findViewById(R.id.btnMessgae).performClick();
		ListView list = list(fragment(home, MyMessageFrament.class));
		List<String> rows = waitRows(list, 1);
		assertEquals(Arrays.asList("张工长评论了你的日志 做得不错，注意成品保护"), rows);
		// the foreman's avatar (an absolute URL from the server)
		File avatar = new File(ImageUtil.getSavePath(home, "userImg"), "f1_80x80.png");
		waitFor(() -> avatar.length() > 0);

		Intent sent = tapRow(list, 0);
		assertEquals(MessageDetailedActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(301, sent.getIntExtra("logId", 0));
	}

	@Test
	public void aProjectsTasksAreGroupedByPhase() {
		TaskDetailedActivity detail = openProject(0);
		assertEquals(PLAN1, text(detail, R.id.tvTitle));
		ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.taskDetailedListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals("水电阶段", joined(adapter.getGroupView(0, true, null, list)));
		assertEquals("泥工阶段", joined(adapter.getGroupView(1, false, null, list)));
		assertTrue(list.isGroupExpanded(0));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(2, adapter.getChildrenCount(1));

		// buttons by status: done -> instructions again; delayed -> write a log + instructions; not started -> start + instructions
		View done = child(detail, 0, 0), delayed = child(detail, 1, 0), idle = child(detail, 1, 1);
		assertEquals("水路改造 2026.03.02-03.06 已完成 施工说明", joined(done));
		assertEquals(View.VISIBLE, done.findViewById(R.id.btnExplained).getVisibility());
		assertEquals("卫生间防水 2026.03.11-03.13 延期 写日志 施工说明", joined(delayed));
		assertEquals(View.VISIBLE, delayed.findViewById(R.id.btnCreateTask).getVisibility());
		assertEquals("墙面贴砖 2026.03.14-03.19 未开始 开工 施工说明", joined(idle));
		assertEquals(View.VISIBLE, idle.findViewById(R.id.btnStart).getVisibility());
	}

	@Test
	public void instructionsShowTheirHtmlAndItsPictureOpensFullScreen() throws Exception {
		TaskDetailedActivity detail = openProject(0);
		child(detail, 1, 1).findViewById(R.id.btnExplain).performClick();
		Intent sent = nextStarted();
		assertEquals("墙面贴砖", sent.getStringExtra("Name"));
		assertEquals(204, sent.getIntExtra("PlanId", 0));

		ExplainActivity explain = start(ExplainActivity.class, sent);
		assertEquals("墙面贴砖", text(explain, R.id.tvTitle));
		ShadowWebView web = shadowOf((WebView) explain.findViewById(R.id.webView));
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null);
		String html = web.getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("先排砖再铺贴，留缝2毫米。"));
		// the page loads: the app injects its click script, which calls the "imagelistner" bridge with the img's src
		web.getWebViewClient().onPageFinished((WebView) explain.findViewById(R.id.webView), null);
		assertTrue(web.getLastLoadedUrl().contains("window.imagelistner.openImage(this.src)"));
		Matcher src = Pattern.compile("<img src=\"([^\"]+)\"").matcher(html);
		assertTrue(src.find());
		Object bridge = web.getJavascriptInterface("imagelistner");
		// API 17 and later let a page call only the methods that carry @JavascriptInterface
		assertTrue(bridge.getClass().getMethod("openImage", String.class).isAnnotationPresent(android.webkit.JavascriptInterface.class));
		bridge.getClass().getMethod("openImage", String.class).invoke(bridge, src.group(1));

		Intent pic = nextStarted();
		assertEquals(ShowPicActivity.class.getName(), pic.getComponent().getClassName());
		assertEquals("http://uploads.decoration.example/plan/desc204.jpg", pic.getStringExtra("imgUrl"));
		ShowPicActivity show = start(ShowPicActivity.class, pic);
		ImageView image = (ImageView) show.findViewById(R.id.imgTaskPic);
		waitFor(() -> image.getDrawable() != null);
	}

	@Test
	public void theOlderHomeListsProjectsAndComments() {
		login("worker1", "123456");
		Context app = RuntimeEnvironment.getApplication();
		WorkerMainActivity main = start(WorkerMainActivity.class, new Intent(app, WorkerMainActivity.class));
		ListView list = (ListView) main.findViewById(R.id.taskList);
		List<String> rows = waitRows(list, 2);
		assertEquals(PLAN1 + " 任务数:3  进行中:0  已完成:1", rows.get(0));
		Intent sent = tapRow(list, 1);
		assertEquals(TaskDetailedActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(102, sent.getIntExtra("ProjectId", 0));
		assertEquals(PLAN2, sent.getStringExtra("Name"));

		main.findViewById(R.id.btnMessgae).performClick();
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("做得不错"));
		// title split at "(": the task, then the address in full-width brackets
		assertEquals("水路改造 （" + PLAN1 + "） 做得不错，注意成品保护 2026-03-06 18:05", rows(list).get(0));
		// the tap opens that comment's log
		sent = tapRow(list, 0);
		assertEquals(301, sent.getIntExtra("logId", 0));
		MessageDetailedActivity detail = start(MessageDetailedActivity.class, sent);
		waitFor(() -> screenText(detail).contains("水路改造完成，已打压测试"));
	}

	@Test
	public void aRowTappedWhileItsListReloadsOpens() {
		WorkerMainFramentActivity home = home();
		tapWhileReloading(list(fragment(home, MyTaskFrament.class)));
		tapWhileReloading(list(fragment(home, MyMessageFrament.class)));
		WorkerMainActivity older = start(WorkerMainActivity.class, new Intent(home, WorkerMainActivity.class));
		ListView list = (ListView) older.findViewById(R.id.taskList);
		tapWhileReloading(list);
		older.findViewById(R.id.btnMessgae).performClick();
		waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("做得不错"));
		tapWhileReloading(list);
	}

	/** A pull-up reloads the list (all projects, or page one of the comments) while the user goes on tapping its first row. */
	private static void tapWhileReloading(ListView list) {
		int count = waitRows(list, 1).size();
		pullUp(list);
		assertTrue(texts(list).contains("正在加载..."));
		for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end;) {
			assertNotNull(tapRow(list, 0));
		}
		waitFor(() -> texts(list).contains("上拉加载更多"));
		assertEquals(count, rows(list).size());
	}

	// ---------- shared helpers (WorkerStartTaskTest and WorkerMessagesTest use them too) ----------

	/** Logs worker1 in through the login screen and starts the home it opens. */
	static WorkerMainFramentActivity home() {
		Intent intent = login("worker1", "123456");
		assertEquals(WorkerMainFramentActivity.class.getName(), intent.getComponent().getClassName());
		return start(WorkerMainFramentActivity.class, intent);
	}

	/** From the home's project list, taps a row and starts the task screen with the Intent it sent. */
	static TaskDetailedActivity openProject(int row) {
		ListView list = list(fragment(home(), MyTaskFrament.class));
		waitRows(list, row + 1);
		TaskDetailedActivity detail = start(TaskDetailedActivity.class, tapRow(list, row));
		ExpandableListView tasks = (ExpandableListView) detail.findViewById(R.id.taskDetailedListView);
		waitFor(() -> tasks.getExpandableListAdapter() != null && tasks.getExpandableListAdapter().getGroupCount() > 0);
		return detail;
	}

	/** The unread flags that SettingActivity keeps at log-out ("orangeMessage", msgData_<uid>), for worker1. */
	static void keepUnreadAtLogout(int logId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("orangeMessage", 0).edit()
				.putString("msgData_2", "[{\"logid\":" + logId + ",\"status\":1,\"content\":\"\",\"userName\":\"张工长\"}]").commit();
	}

	static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		return null;
	}

	static ListView list(Fragment fragment) {
		return (ListView) fragment.getView().findViewById(R.id.taskList);
	}

	/** The texts of each row of a list with header rows, one string a row. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			out.add(joined(adapter.getView(i, null, list)));
		}
		return out;
	}

	static List<String> waitRows(ListView list, int count) {
		waitFor(() -> rows(list).size() >= count);
		return rows(list);
	}

	/** Taps a data row (the list has one header row) and returns the Intent the screen started. */
	static Intent tapRow(ListView list, int row) {
		int position = row + list.getHeaderViewsCount();
		list.performItemClick(null, position, position);
		return nextStarted();
	}

	static View child(TaskDetailedActivity detail, int group, int child) {
		ExpandableListView list = (ExpandableListView) detail.findViewById(R.id.taskDetailedListView);
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	static String joined(View view) {
		return String.join(" ", texts(view)).replace('\u00a0', ' ');
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A plain form POST to the stand-in server's api file ("worker", "foreman", "user"); the JSON answer. */
	static JSONObject post(String api, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(URLEncoder.encode(keyValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.decoration.example/xcgg/" + api + "_api.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** A session of the given user, made through the server's login method. */
	static String session(String userName) throws Exception {
		return post("user", "api_method", "login", "user_name", userName, "password", "123456", "sign", "s", "version", "1")
				.getJSONObject("result").getString("session_id");
	}
}
