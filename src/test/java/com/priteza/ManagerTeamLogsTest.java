/*
 * Drives the foreman's team-log screen in Robolectric against the test server, which the tests
 * also call directly through post() to add logs and comments and to read back likes. Every test
 * starts logged in as foreman1, opens TeamTaskActivity through teamIntent, waits for the list to
 * fill, then taps cards. The screens that a card starts are launched by hand, and their results
 * are fed back with receiveResult, as a device would do. Restarting the server returns it to its
 * seed data, and the failed-page test depends on that.
 */
package com.priteza;

import static com.priteza.ManagerJobsTest.data;
import static com.priteza.ManagerJobsTest.post;
import static com.priteza.ManagerJobsTest.row;
import static com.priteza.ManagerJobsTest.rows;
import static com.priteza.ManagerJobsTest.session;
import static com.priteza.ManagerJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.bean.FileInfo;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.decorationmanager.manager.TeamTaskActivity;
import com.priteza.decorationmanager.manager.TeamTaskCommentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The team's daily logs, a comment on one, and liking its photos. */
@Config(qualifiers = "w360dp-h3000dp")	// 一屏放下全部日志，便于按位置找到日志卡片
public class ManagerTeamLogsTest extends AppTestBase {

	/**
	 * Runs before every test, so the screen lists the logs of the foreman's team.
	 */
	@Before
	public void logIn() {
		login("foreman1", "123456");
	}

	@Test
	public void teamLogsArePagedShowPhotosAndMoreCommentsOnTap() throws Exception {
		// 工人在项目102写了10篇新日志：共11篇，两页
		String worker = post("user_api", "api_method", "login", "user_name", "worker1", "password", "123456")
				.getJSONObject("result").getString("session_id");
		// percent runs from 35 to 80 in steps of 5, so the newest log (i = 10) shows 80%, which
		// the first row's check expects.
		for (int i = 1; i <= 10; i++) {
			post("worker_api", "api_method", "add_daily_log", "session_id", worker, "progress_id", "206", "plan_id", "102",
					"content", "柜体第" + i + "天", "status", "2", "percent", String.valueOf(30 + 5 * i), "reason", "", "imgs", "", "describe", "");
		}
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("翠湖小区8栋1203", 102));
		ListView list = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(list).size() == 10);
		// Newest first: the tenth log heads the list, with its day number rendered in full-width
		// digits.
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("李师傅 | 柜体制作 | 柜体第１０天 | 状态： | 进行中 |   进度： | 80%"));
		pullUp(list);	// 上拉加载下一页
		waitFor(() -> rows(list).size() == 11);
		// The eleventh row is the older seed log, reached only after the second page arrives.
		assertTrue(rows(list).get(10).startsWith("李师傅 | 柜体制作 | 柜体板材已进场，开始裁板"));
		// 复用有照片的卡片（第11篇）显示没有照片的日志，不留旧照片
		GridView reused = data(list).getView(0, data(list).getView(10, null, list), list).findViewById(R.id.gridImg);
		assertTrue(reused.getAdapter() == null || reused.getAdapter().getCount() == 0);

		// 日志301：两张照片；再加3条评论，共4条，先显示3条
		for (String c : new String[] { "二", "三", "四" }) {
			// Each call adds one comment from the foreman to log 301 of plan 101. Together with
			// the seeded comment that makes four.
			post("foreman_api", "api_method", "comment", "session_id", session(), "log_id", "301", "plan_id", "101", "loguid", "2",
					"uid", "1", "comment", c);
		}
		team = start(TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101));
		ListView logs = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(logs).size() == 3);
		// Row 2 is the oldest of the three logs on plan 101.
		View card = row(logs, 2);
		assertEquals("水路改造完成，已打压测试", ((TextView) card.findViewById(R.id.tvContent)).getText().toString());
		GridView photos = card.findViewById(R.id.gridImg);
		assertEquals(2, photos.getAdapter().getCount());
		// Images load asynchronously. Waiting until the second cell holds a BitmapDrawable shows
		// that the photo was decoded, not only that the grid was laid out.
		waitFor(() -> photos.getChildCount() == 2
				&& ((ImageView) photos.getChildAt(1).findViewById(R.id.imgTask)).getDrawable() instanceof BitmapDrawable);
		ListView comments = card.findViewById(R.id.listComment);
		// The card shows the first three comments in the order they were written.
		assertEquals(List.of("做得不错，注意成品保护", "二", "三"), commentTexts(comments));
		TextView more = card.findViewById(R.id.tvCommMore);
		assertEquals("还有1条评论，点击加载更多", more.getText().toString());
		// Tapping the more row expands the list to all four and changes the label. Tapping it
		// again folds the list back to three, so it toggles rather than loading another page.
		card.findViewById(R.id.relativeMore).performClick();
		idle();
		assertEquals(List.of("做得不错，注意成品保护", "二", "三", "四"), commentTexts(comments));
		assertEquals("点击隐藏评论", more.getText().toString());
		card.findViewById(R.id.relativeMore).performClick();
		idle();
		assertEquals(3, comments.getAdapter().getCount());
	}

	@Test
	public void aCommentWithAnEmoticonShowsUnderTheLogAndIsKept() {
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101));
		ListView logs = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(logs).size() == 3);
		View card = row(logs, 0);	// 日志303，李师傅，还没有评论
		// With no comments, the list is hidden rather than shown empty.
		assertEquals(View.GONE, card.findViewById(R.id.listComment).getVisibility());
		card.findViewById(R.id.btnComment).performClick();
		// The comment screen is started for a result with request code 500. The log id and its
		// author's id travel as int extras.
		IntentForResult open = shadowOf(team).getNextStartedActivityForResult();
		assertEquals(500, open.requestCode);
		assertEquals(303, open.intent.getIntExtra("logId", 0));
		assertEquals(2, open.intent.getIntExtra("logUid", 0));

		// The recorded intent is used to start the comment screen here, since Robolectric does not
		// launch started activities by itself.
		TeamTaskCommentActivity comment = start(TeamTaskCommentActivity.class, open.intent);
		((EditText) comment.findViewById(R.id.etComment)).setText("布线整齐[微笑]");
		comment.findViewById(R.id.btnSendComment).performClick();
		waitFor(comment::isFinishing);
		assertEquals("评论成功!", latestToast());
		// Hands the comment screen's result code and intent back to the team screen, completing
		// the round trip.
		shadowOf(team).receiveResult(open.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		idle();
		// 第一条评论：评论框和评论列表随即显示
		ListView comments = row(logs, 0).findViewById(R.id.listComment);
		assertEquals(View.VISIBLE, comments.getVisibility());
		assertEquals(View.VISIBLE, row(logs, 0).findViewById(R.id.relativeContent).getVisibility());
		assertEquals(List.of("布线整齐[微笑]"), commentTexts(comments));
		// 评论记入日志的数据：卡片重新绑定后仍在
		assertEquals(List.of("布线整齐[微笑]"), commentTexts(data(logs).getView(0, null, logs).findViewById(R.id.listComment)));
		View mine = comments.getAdapter().getView(0, null, comments);
		assertEquals("张工长", ((TextView) mine.findViewById(R.id.tvUserName)).getText().toString());
		// One ImageSpan in the text means the bracketed emoticon was drawn as a picture.
		Spanned shown = (Spanned) ((TextView) mine.findViewById(R.id.tvComment)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);	// 表情显示为图片

		// 服务器保存了评论：重新打开仍在
		TeamTaskActivity again = start(TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101));
		ListView stored = again.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(stored).size() == 3);
		assertEquals(List.of("布线整齐[微笑]"), commentTexts(row(stored, 0).findViewById(R.id.listComment)));
	}

	@Test
	public void photosFullScreenAreLikedAndUnliked() throws Exception {
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101));
		ListView logs = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(logs).size() == 3);
		GridView photos = row(logs, 2).findViewById(R.id.gridImg);	// 日志301：照片401（已赞）、402
		waitFor(() -> photos.getChildCount() == 2);
		// Tapping the second photo opens the viewer for a result. The card passes type 1, which is
		// checked as it stands.
		photos.getChildAt(1).findViewById(R.id.imgTask).performClick();
		IntentForResult open = shadowOf(team).getNextStartedActivityForResult();
		assertEquals(1, open.intent.getIntExtra("type", 0));

		// The viewer gets a parceled copy, so the photo list in the extras is really serialized,
		// as it would be between screens on a device.
		ViewPagerActivity viewer = start(ViewPagerActivity.class, parceled(open.intent));
		// The viewer opens at the tapped photo: position 2 of 2, with that photo's description.
		assertEquals("2/2", text(viewer, R.id.tvTitle));
		assertEquals("管路走向", text(viewer, R.id.tvDescription));
		ViewGroup pager = viewer.findViewById(R.id.mViewPager);
		waitFor(() -> pager.getChildCount() == 2 && pager.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& pager.getChildAt(1).findViewById(R.id.progressBar).getVisibility() == View.GONE);	// 原图已载入
		TextView zan = viewer.findViewById(R.id.btnZan);
		assertEquals("赞", zan.getText().toString());
		// Each tap sends a like or an unlike. zanOf polls the server until the state flips, and
		// settle then gives the app time to handle the reply and relabel the button.
		zan.performClick();
		waitFor(() -> !zanOf(402).isEmpty());
		settle();
		assertEquals("取消", zan.getText().toString());
		zan.performClick();
		waitFor(() -> zanOf(402).isEmpty());
		settle();
		assertEquals("赞", zan.getText().toString());
		// The third tap leaves the photo liked, so the returned list should carry a like id.
		zan.performClick();
		waitFor(() -> !zanOf(402).isEmpty());
		settle();

		// 点图片关闭，带回赞的状态
		pager.getChildAt(1).findViewById(R.id.imgTaskPic).performClick();
		assertTrue(viewer.isFinishing());
		assertEquals(491, shadowOf(viewer).getResultCode());
		@SuppressWarnings("unchecked")
		ArrayList<FileInfo> back = (ArrayList<FileInfo>) shadowOf(viewer).getResultIntent().getSerializableExtra("fileinfos");
		assertEquals("1", back.get(1).getZanId());
		assertEquals(2, back.size());
		// The result is parceled too, then delivered to the team screen, which must copy the like
		// into the grid's item.
		shadowOf(team).receiveResult(open.intent, 491, parceled(shadowOf(viewer).getResultIntent()));
		idle();
		assertEquals("1", ((FileInfo) photos.getAdapter().getItem(1)).getZanId());
	}

	@Test
	public void aFailedRefreshKeepsTheLogsShown() throws Exception {
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("阳光花园3栋1单元502", 101));
		ListView logs = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(logs).size() == 3);
		// The pull-down refresh runs while the server cannot be reached. The three logs must stay
		// on screen, and the empty-state view must stay hidden.
		failWhileServerIsDown(() -> pullDown(logs));
		assertEquals(3, rows(logs).size());
		assertEquals(View.GONE, team.findViewById(R.id.relativeNothing).getVisibility());
	}

	@Test
	public void aFailedNextPageIsAskedAgainNotSkipped() throws Exception {
		// 20 new logs plus the seed log make 21: pages of 10, 10 and 1.
		addLogs(20);	// 三页
		TeamTaskActivity team = start(TeamTaskActivity.class, teamIntent("翠湖小区8栋1203", 102));
		ListView list = team.findViewById(R.id.teamTaskList);
		waitFor(() -> rows(list).size() == 10);
		// The second page fails here. After the server is back with the same 21 logs, the next
		// pull-up must ask for page 2 again.
		failWhileServerIsDown(() -> pullUp(list));
		login("foreman1", "123456");	// 重启的服务器回到初始数据
		addLogs(20);
		pullUp(list);
		// Waiting for any growth and then checking for exactly 20 rows tells a repeated page 2
		// from a skipped one, which would give 11.
		waitFor(() -> rows(list).size() > 10);
		assertEquals(20, rows(list).size());	// 第二页
		stopServer();	// 其他测试从初始数据开始
		startServer();
	}

	/** worker1 writes n logs on plan 102. */
	static void addLogs(int n) throws Exception {
		// Logs in as the worker through the server API. All logs go to progress 206 at 50% with no
		// images, so they differ only in their day text.
		String worker = post("user_api", "api_method", "login", "user_name", "worker1", "password", "123456")
				.getJSONObject("result").getString("session_id");
		for (int i = 1; i <= n; i++) {
			post("worker_api", "api_method", "add_daily_log", "session_id", worker, "progress_id", "206", "plan_id", "102",
					"content", "第" + i + "天", "status", "2", "percent", "50", "reason", "", "imgs", "", "describe", "");
		}
	}

	static Intent teamIntent(String title, int plan) {
		// Builds the intent the team screen reads: the title under "Ttitle" and the plan id as an
		// int under "ProjectId".
		return new Intent(RuntimeEnvironment.getApplication(), TeamTaskActivity.class).putExtra("Ttitle", title).putExtra("ProjectId", plan);
	}

	/** The Intent as the other screen gets it on a device: its extras copied through a Parcel. */
	static Intent parceled(Intent intent) {
		// Writes the whole intent, rewinds to position 0 and reads it back. Without the rewind,
		// the read would start at the end of the written data.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		// Returns the parcel to its pool once the copy exists.
		parcel.recycle();
		return copy;
	}

	/**
	 * Builds each row with no convertView and reads its comment text. The result reflects the
	 * adapter's data whichever rows are on screen.
	 */
	static List<String> commentTexts(ListView comments) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < comments.getAdapter().getCount(); i++) {
			View v = comments.getAdapter().getView(i, null, comments);
			out.add(((TextView) v.findViewById(R.id.tvComment)).getText().toString());
		}
		return out;
	}

	/** The foreman's like on a photo of plan 101, as the server holds it ("" when none). */
	static String zanOf(int fileId) {
		try {
			// Reads only the first page of up to 10 logs of plan 101 and scans every photo of each
			// one. A photo on a later page would not be found.
			JSONArray data = post("foreman_api", "api_method", "get_team_info", "session_id", session(), "plan_id", "101",
					"pageIndex", "1", "pageSzie", "10").getJSONObject("result").getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONArray files = data.getJSONObject(i).getJSONArray("file");
				for (int j = 0; j < files.length(); j++) {
					JSONObject f = files.getJSONObject(j);
					if (f.getInt("file_id") == fileId) {
						return f.getString("zan_id");
					}
				}
			}
		} catch (Exception e) {
			// Any network or JSON failure is rethrown unchecked, so this method can be called
			// inside a condition lambda.
			throw new RuntimeException(e);
		}
		// Reached only when no photo on that page has the id.
		throw new AssertionError("no photo " + fileId);
	}

	/** Lets the app's thread read the reply that the server has already acted on. */
	static void settle() {
		// A fixed 300 ms pause of wall-clock time. The condition ignores the app's state and only
		// checks the clock.
		long end = System.currentTimeMillis() + 300;
		waitFor(() -> System.currentTimeMillis() > end);
	}
}
