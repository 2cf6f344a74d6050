/*
 * Checks how the foreman's screens behave when calls fail: after the server has ended the session,
 * for a project the server rejects, when the server is down during a refresh, when replies come
 * after the home is gone, and when a thumbnail arrives for a row already bound to another project.
 * Each test logs in first; a session is ended by posting logout with the app's own session id, so
 * the next call from any screen meets an ended session. settle waits a fixed time instead of a
 * condition, for checks that something does not happen.
 */
package com.priteza;

import static com.priteza.ManagerJobsTest.data;
import static com.priteza.ManagerJobsTest.listOf;
import static com.priteza.ManagerJobsTest.post;
import static com.priteza.ManagerJobsTest.rows;
import static com.priteza.ManagerJobsTest.session;
import static com.priteza.ManagerJobsTest.taskIntent;
import static com.priteza.ManagerTeamLogsTest.teamIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.priteza.bean.FileInfo;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.decorationmanager.manager.*;
import com.priteza.util.AsyncImageLoaderThumbnails;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the foreman's jobs rest on: an ended session leads to the login screen; a failed call shows its msg. */
public class ManagerRulesTest extends AppTestBase {
	private Intent home;

	@Before
	public void logIn() {
		home = login("foreman1", "123456");
	}

	@Test
	public void aSessionEndedOnTheServerTakesEachScreenToTheLogin() throws Exception {
		post("user_api", "api_method", "logout", "session_id", session());	// 会话在服务器上结束

		// 首页三个标签页各自的请求都回到登录界面
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		// Opening the third tab makes its fragment request data too, so all three tabs have made
		// calls.
		main.findViewById(R.id.btnYQ).performClick();
		List<String> opened = new ArrayList<String>();
		waitFor(() -> {
			// Each tab's failed call starts the login screen on its own, so intents are drained in
			// a loop until three have been seen.
			for (Intent next; (next = nextStarted()) != null;) {
				opened.add(next.getComponent().getClassName());
			}
			return opened.size() == 3;
		});
		assertEquals(List.of(LoginActivity.class.getName(), LoginActivity.class.getName(), LoginActivity.class.getName()), opened);
		assertEquals("登录失效，请重新登录", latestToast());

		Intent plan = new Intent(RuntimeEnvironment.getApplication(), ShowPlanDetailActivity.class).putExtra("ProjectName", "阳光花园3栋1单元502")
				.putExtra("ProjectId", 101).putExtra("ProjectDate", ManagerJobsTest.DATE101);
		// Each entry pairs an activity class with the intent to start it; every one must finish
		// itself, show the toast and open the login screen.
		Object[][] screens = { { TaskActivity.class, taskIntent() }, { ShowPlanDetailActivity.class, plan },
				{ TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101) },
				{ ManagerMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), ManagerMainActivity.class) } };
		for (Object[] screen : screens) {
			// Reset so the wait and the assertion see only this screen's toast.
			ShadowToast.reset();
			@SuppressWarnings("unchecked")
			Activity activity = start((Class<Activity>) screen[0], (Intent) screen[1]);
			waitFor(activity::isFinishing);
			assertEquals("登录失效，请重新登录", latestToast());
			assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		}

		// 看大图时点赞
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		FileInfo photo = new FileInfo();
		photo.setId(402);
		photo.setPath("plan_log/2026/s402_tiny.jpg");
		// An empty zan id stands for a photo this user has not liked yet.
		photo.setZanId("");
		files.add(photo);
		ViewPagerActivity viewer = start(ViewPagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class)
				.putExtra("imgCount", 1).putExtra("curIndex", 0).putExtra("fileinfos", files).putExtra("type", 1));
		// Liking calls the server, which now meets the ended session.
		viewer.findViewById(R.id.btnZan).performClick();
		waitFor(viewer::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void aFailedCallShowsTheServersMessage() throws Exception {
		// Project 999 does not exist on the server, so the call comes back failed with a message.
		Intent task = taskIntent().putExtra("ProjectId", 999);
		start(TaskActivity.class, task);
		waitFor(() -> latestToast() != null);
		assertEquals("项目不存在", latestToast());

		ShadowToast.reset();
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("无此项目", 999));
		waitFor(() -> latestToast() != null);
		assertEquals("项目不存在", latestToast());
		// The empty-state view is shown when the team screen gets nothing.
		assertEquals(View.VISIBLE, team.findViewById(R.id.relativeNothing).getVisibility());

		ShadowToast.reset();
		start(ShowPlanDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShowPlanDetailActivity.class)
				.putExtra("ProjectName", "无此项目").putExtra("ProjectId", 999).putExtra("ProjectDate", ManagerJobsTest.DATE101));
		waitFor(() -> latestToast() != null);
		assertEquals("项目不存在", latestToast());

		// 评论没有发出去：显示服务器的msg，不把评论带回日志列表
		post("user_api", "api_method", "logout", "session_id", session());
		ShadowToast.reset();
		TeamTaskCommentActivity comment = start(TeamTaskCommentActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				TeamTaskCommentActivity.class).putExtra("logId", 302).putExtra("planId", 101).putExtra("logUid", 3));
		((EditText) comment.findViewById(R.id.etComment)).setText("请按时完工");
		comment.findViewById(R.id.btnSendComment).performClick();
		waitFor(comment::isFinishing);
		assertEquals("登录失效", latestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(comment).getResultCode());
		assertNull(shadowOf(comment).getResultIntent());
		// 草稿留着：再打开评论框时还在
		TeamTaskCommentActivity again = start(TeamTaskCommentActivity.class, comment.getIntent());
		assertEquals("请按时完工", ((EditText) again.findViewById(R.id.etComment)).getText().toString());
	}

	/** The older home: a refresh that fails keeps the rows it shows, and a tap opens the row tapped. */
	@Test
	public void olderHomeRowsStayTappableAfterAFailedRefresh() throws Exception {
		ManagerMainActivity main = start(ManagerMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), ManagerMainActivity.class));
		ListView list = main.findViewById(R.id.taskList);
		waitFor(() -> rows(list).size() == 2);
		// The server is stopped while the list is pulled down, the wait lasts until the failure
		// toast, and the server is restarted afterwards.
		failWhileServerIsDown(() -> pullDown(list));
		// Row 1 must still be project 102 after the failed refresh.
		assertEquals(102, ManagerJobsTest.tap(list, 1).getIntExtra("ProjectId", 0));
	}

	/** The home's project and team tabs: a refresh that meets an ended session keeps the rows shown tappable. */
	@Test
	public void homeTabRowsStayTappableAfterARefreshMeetsAnEndedSession() throws Exception {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		ListView tasks = listOf(main, MyTaskFrament.class), team = listOf(main, MyTeamFrament.class);
		// Both tabs must have loaded before the session is ended.
		waitFor(() -> rows(tasks).size() == 2 && rows(team).size() == 2);
		post("user_api", "api_method", "logout", "session_id", session());
		for (ListView list : new ListView[] { tasks, team }) {
			pullDown(list);
			// Waiting for the login intent also takes it off the queue, so tap's nextStarted
			// returns the row's own intent.
			waitFor(() -> nextStarted() != null);	// 登录界面
			assertEquals(102, ManagerJobsTest.tap(list, 1).getIntExtra("ProjectId", 0));
		}
	}

	/** Replies that come after the home closed show nothing. */
	@Test
	public void repliesAfterTheHomeClosedAreLeft() throws Exception {
		post("user_api", "api_method", "logout", "session_id", session());
		// Built through the controller so the activity can be destroyed by hand.
		ActivityController<ManagerMainFramentActivity> main = Robolectric.buildActivity(ManagerMainFramentActivity.class, home).setup();
		main.get().findViewById(R.id.btnYQ).performClick();	// 延期申请页也开始取数据
		// The home is destroyed before the replies to its requests can come back.
		main.pause().stop().destroy();
		ShadowToast.reset();
		settle();
		// No toast may appear while the late replies arrive.
		assertNull(latestToast());
	}

	/** A row reused for another project keeps that project's picture when the first one's picture comes late. */
	@Test
	public void aLatePictureStaysOffARowReusedForAnotherProject() throws Exception {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		ListView tasks = listOf(main, MyTaskFrament.class), team = listOf(main, MyTeamFrament.class);
		waitFor(() -> rows(tasks).size() == 2 && rows(team).size() == 2);
		lateImageStaysOff(tasks, R.id.imgTassk);
		lateImageStaysOff(team, R.id.imgTeamProject);
	}

	private static void lateImageStaysOff(ListView list, int id) throws InterruptedException {
		ListAdapter adapter = data(list);
		new AsyncImageLoaderThumbnails(list.getContext());	// 另一界面开启时图片缓存清空
		// A new view for project 1 starts its image load, which settle lets finish and cache.
		View row = adapter.getView(1, null, list);
		settle();	// 第二个项目的图片已缓存
		adapter.getView(0, row, list);	// 第一个项目的图片还在路上
		// Binding the row to project 0 and straight back to project 1 leaves project 0's load
		// running; project 1's image comes from the cache at once.
		adapter.getView(1, row, list);
		Drawable second = ((ImageView) row.findViewById(id)).getDrawable();
		settle();
		// The same drawable must remain once project 0's late image has arrived.
		assertSame(second, ((ImageView) row.findViewById(id)).getDrawable());
	}

	/** Lets background replies come in for a second. */
	private static void settle() throws InterruptedException {
		// 40 rounds of 25 ms give background replies about a second, plus the time the idles take.
		for (int i = 0; i < 40; i++) {
			idle();
			Thread.sleep(25);
		}
	}
}
