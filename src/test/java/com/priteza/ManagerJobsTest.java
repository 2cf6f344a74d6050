/*
 * Logs in as the foreman before each test and goes through the foreman's screens, comparing what
 * they show with values worked out from the server's seed data. Each screen is started directly
 * from the intent the previous screen asked for, since Robolectric records started activities
 * instead of launching them. The static helpers at the end read list rows through their adapters,
 * tap rows and post to the server, and other test classes reuse them; row, rows and tap skip
 * header views, so their indexes refer to data rows.
 */
package com.priteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;
import com.priteza.decorationmanager.manager.*;
import com.priteza.util.CircleProgress;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The foreman's screens, from the login screen on, showing what the stand-in server computed. */
public class ManagerJobsTest extends AppTestBase {
	/**
	 * Project 101's title and date range, used here and in ManagerRulesTest.
	 */
	static final String P101 = "阳光花园3栋1单元502", DATE101 = "2026.03.02-03.19";

	private Intent home;

	@Before
	public void logIn() {
		// Each test starts the home activity from the intent that this login returns.
		home = login("foreman1", "123456");
	}

	@Test
	public void homeHasThreeTabsAndTheGearOpensSettings() {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		ViewPager pager = main.findViewById(R.id.viewPager);
		// The pager must hold three pages.
		assertEquals(3, pager.getAdapter().getCount());
		Button group = main.findViewById(R.id.btnGroup), yq = main.findViewById(R.id.btnYQ);
		group.performClick();
		// Idling lets the click handler and the page change run before the checks.
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.WHITE, group.getCurrentTextColor());
		yq.performClick();
		idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Color.WHITE, yq.getCurrentTextColor());
		// Selecting the third tab must turn the previously selected button back to #666666.
		assertEquals(Color.parseColor("#666666"), group.getCurrentTextColor());
		pager.setCurrentItem(0);	// 滑回第一页
		idle();
		// The page was changed through the pager, not a button, and the first button must still
		// become white.
		assertEquals(Color.WHITE, ((Button) main.findViewById(R.id.btnProgress)).getCurrentTextColor());
		main.findViewById(R.id.imgSetting).performClick();
		// The gear opens settings without an idle, so the intent is recorded as soon as the click
		// returns.
		assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void projectListShowsEachProjectsPercentAndOpensItsPhases() {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		ListView list = listOf(main, MyTaskFrament.class);
		// The fragment loads its data in the background, so the test waits for both rows to
		// arrive.
		waitFor(() -> rows(list).size() == 2);
		// 101：(100+60+40+0)/4=50；102：(100+30+0)/3 向上取整=44
		assertEquals(List.of(P101 + " | " + DATE101 + " | 50%", "翠湖小区8栋1203 | 2026.04.01-04.17 | 44%"), rows(list));
		// row prefers the laid-out child, so the bar's visibility and progress are the ones
		// actually bound on screen.
		View row = row(list, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.progressBarTaskOrange).getVisibility());
		assertEquals(50, ((ProgressBar) row.findViewById(R.id.progressBarTaskOrange)).getProgress());
		// The thumbnail counts as loaded once the image view holds a BitmapDrawable.
		waitFor(() -> ((ImageView) row(list, 0).findViewById(R.id.imgTassk)).getDrawable() instanceof BitmapDrawable);

		Intent task = tap(list, 0);
		assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(P101, task.getStringExtra("Ttitle"));
		assertEquals(101, task.getIntExtra("ProjectId", 0));
		// The tap passes on the same 50 shown in the row, which the next screen uses for its ring.
		assertEquals(50, task.getIntExtra("ProgressCount", 0));
		assertEquals(DATE101, task.getStringExtra("ProjectDate"));
	}

	@Test
	public void teamProjectsOpenTheirTeamLogs() {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		main.findViewById(R.id.btnGroup).performClick();
		idle();
		// The team fragment's view has to exist before listOf can find its list, hence the click
		// and idle first.
		ListView list = listOf(main, MyTeamFrament.class);
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of(P101, "翠湖小区8栋1203"), rows(list));
		waitFor(() -> ((ImageView) row(list, 1).findViewById(R.id.imgTeamProject)).getDrawable() instanceof BitmapDrawable);

		Intent team = tap(list, 1);
		assertEquals(TeamTaskActivity.class.getName(), team.getComponent().getClassName());
		assertEquals("翠湖小区8栋1203", team.getStringExtra("Ttitle"));
		assertEquals(102, team.getIntExtra("ProjectId", 0));
	}

	@Test
	public void delayRequestsShowTheWorkerTheReasonAndHisAvatar() {
		ManagerMainFramentActivity main = start(ManagerMainFramentActivity.class, home);
		main.findViewById(R.id.btnYQ).performClick();
		idle();
		ListView list = listOf(main, MyMessageFrament.class);
		waitFor(() -> rows(list).size() == 1);
		// 种子日志303：卫生间防水延期
		assertEquals(List.of("李师傅 | 卫生间防水(" + P101 + ") | 计划时间： | 2026.03.11-03.13 | 实际时间： | 2026-03-13 16:00 | 延期原因 ：防水涂料未到货，延期两天"),
				rows(list));
		// 头像取自 user/face/f2_80x80.png
		waitFor(() -> ((ImageView) row(list, 0).findViewById(R.id.ivUserIcon)).getDrawable() instanceof BitmapDrawable);
		// The avatar is also written to disk, under the userPic directory that
		// ImageUtil.getSavePath gives.
		assertTrue(new java.io.File(com.priteza.util.ImageUtil.getSavePath(main, "userPic"), "f2_80x80.png").exists());
	}

	@Test
	public void phasesShowTheirPercentAndTheRingTheTotal() throws Exception {
		// taskIntent supplies the same extras that a tap on project 101 sends.
		TaskActivity task = start(TaskActivity.class, taskIntent());
		ListView list = task.findViewById(R.id.taskList);
		waitFor(() -> rows(list).size() == 2);
		assertEquals(P101, ((TextView) task.findViewById(R.id.tvTitle)).getText().toString());
		// 水电：(100+60)/2；泥工：(40+0)/2
		assertEquals(List.of("水电阶段 | 80%", "泥工阶段 | 20%"), rows(list));
		CircleProgress ring = task.findViewById(R.id.arc);
		// The ring offers no getter, so its private field is read by reflection and polled, since
		// it may not hold 50, the ProgressCount extra, at once.
		java.lang.reflect.Field progress = CircleProgress.class.getDeclaredField("mSubCurProgress");
		progress.setAccessible(true);
		waitFor(() -> {
			try {
				return progress.getInt(ring) == 50;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		});

		Intent items = tap(list, 1);
		assertEquals(TaskDetailedActivity.class.getName(), items.getComponent().getClassName());
		assertEquals("泥工阶段", items.getStringExtra("Ttitle"));
		// The plan button must forward the project id and date range it received.
		task.findViewById(R.id.btnShowPlan).performClick();
		Intent plan = nextStarted();
		assertEquals(ShowPlanDetailActivity.class.getName(), plan.getComponent().getClassName());
		assertEquals(101, plan.getIntExtra("ProjectId", 0));
		assertEquals(DATE101, plan.getStringExtra("ProjectDate"));
	}

	@Test
	public void aPhasesItemsShowTheirPercentBars() {
		TaskActivity task = start(TaskActivity.class, taskIntent());
		ListView phases = task.findViewById(R.id.taskList);
		waitFor(() -> rows(phases).size() == 2);
		// The intent from tapping the first phase starts the detail screen directly.
		TaskDetailedActivity detail = start(TaskDetailedActivity.class, tap(phases, 0));
		ListView list = detail.findViewById(R.id.taskDetailedListView);
		waitFor(() -> rows(list).size() == 2);
		assertEquals("水电阶段", ((TextView) detail.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(List.of("水路改造 | 100%", "电路改造 | 60%"), rows(list));
		View done = row(list, 0), doing = row(list, 1);
		// A finished item shows only the green bar; an item still in progress shows the orange bar
		// filled to its percent.
		assertEquals(View.VISIBLE, done.findViewById(R.id.progressBarTaskGreens).getVisibility());
		assertEquals(View.GONE, done.findViewById(R.id.progressBarTaskOranges).getVisibility());
		assertEquals(View.VISIBLE, doing.findViewById(R.id.progressBarTaskOranges).getVisibility());
		assertEquals(60, ((ProgressBar) doing.findViewById(R.id.progressBarTaskOranges)).getProgress());
	}

	@Test
	public void constructionPlanShowsDatesDaysPhasesAndItems() {
		TaskActivity task = start(TaskActivity.class, taskIntent());
		task.findViewById(R.id.btnShowPlan).performClick();
		ShowPlanDetailActivity plan = start(ShowPlanDetailActivity.class, nextStarted());
		ExpandableListView list = plan.findViewById(R.id.LVProjectPlan);
		// The adapter is null until data arrives, so both the null check and the group count are
		// waited on.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("施工计划", text(plan, R.id.tvTitle));
		assertEquals(P101, text(plan, R.id.tvProjectName));
		assertEquals("2026年3月 2 2026年3月 19", text(plan, R.id.tvPlanStartYorM) + " " + text(plan, R.id.tvPlanStartDay) + " "
				+ text(plan, R.id.tvPlanEndYorM) + " " + text(plan, R.id.tvPlanEndDay));
		// 18 days counts both ends: from the 2nd to the 19th is 19 - 2 + 1 = 18.
		assertEquals("18天", text(plan, R.id.tvTotalTime));
		// 第一个阶段展开，显示其进度的起止时间与天数
		assertTrue(list.isGroupExpanded(0));
		// rows reads an ExpandableListView through its flat adapter, so an expanded group's
		// children follow it: group 0, its two items, then group 1.
		assertEquals(List.of("水电阶段", "开始时间：2026-03-02\u00a0完成时间：2026-03-06 | 水路改造 | 5天",
				"开始时间：2026-03-07\u00a0完成时间：2026-03-10 | 电路改造 | 4天", "泥工阶段"), rows(list));
		list.expandGroup(1);
		idle();
		// After group 1 is expanded, index 5 is its second child: 0 group 0, 1 and 2 its items, 3
		// group 1, 4 its first item, 5 its second.
		assertEquals("开始时间：2026-03-14\u00a0完成时间：2026-03-19 | 墙面贴砖 | 6天", rows(list).get(5));
	}

	@Test
	public void olderHomeShowsProjectsTeamAndDelaysAndOpensThem() {
		// The older home is started with a plain intent, no login extras.
		ManagerMainActivity main = start(ManagerMainActivity.class,
				new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ManagerMainActivity.class));
		ListView list = main.findViewById(R.id.taskList);
		waitFor(() -> rows(list).size() == 2);
		assertEquals(List.of(P101 + " | " + DATE101 + " | 50%", "翠湖小区8栋1203 | 2026.04.01-04.17 | 44%"), rows(list));
		Intent task = tap(list, 0);
		assertEquals(TaskActivity.class.getName(), task.getComponent().getClassName());
		assertEquals(101, task.getIntExtra("ProjectId", 0));
		// 进度环与施工计划需要的数据也带上
		assertEquals(50, task.getIntExtra("ProgressCount", 0));
		assertEquals(DATE101, task.getStringExtra("ProjectDate"));

		main.findViewById(R.id.btnGroup).performClick();
		// This home refills one list for every button, so the wait compares the whole rows instead
		// of a count.
		waitFor(() -> rows(list).equals(List.of(P101, "翠湖小区8栋1203")));
		Intent team = tap(list, 1);
		assertEquals(TeamTaskActivity.class.getName(), team.getComponent().getClassName());
		assertEquals(102, team.getIntExtra("ProjectId", 0));

		main.findViewById(R.id.btnYQ).performClick();
		waitFor(() -> rows(list).size() == 1);
		// Unlike the fragment home, this layout joins the phase and the project with no
		// parentheses.
		assertEquals("李师傅 | 卫生间防水" + P101 + " | 计划时间： | 2026.03.11-03.13 | 实际时间： | 2026-03-13 16:00 | 延期原因 ：防水涂料未到货，延期两天",
				rows(list).get(0));
	}

	// ---------- helpers shared with the other Manager*Test classes ----------

	static Intent taskIntent() {
		// The extras match what a tap on project 101 in the project list sends.
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TaskActivity.class).putExtra("Ttitle", P101)
				.putExtra("ProjectId", 101).putExtra("ProgressCount", 50).putExtra("ProjectDate", DATE101);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list of the home tab that the given fragment shows. */
	static ListView listOf(FragmentActivity activity, Class<? extends Fragment> type) {
		// The first fragment of the given type wins; its view must already have been created.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView().findViewById(R.id.taskList);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static ListAdapter data(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping the header adapter makes index 0 the first data row.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	static int headers(ListView list) {
		// Zero when the list has no header adapter.
		return list.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount() : 0;
	}

	/** The data row at index as the list shows it: the laid-out child when there is one. */
	static View row(ListView list, int index) {
		// pos counts headers, and child indexes start at the first visible position; with one
		// header, index 0 at the top of the list is child 1.
		int pos = index + headers(list);
		View child = list.getChildAt(pos - list.getFirstVisiblePosition());
		// When the row is not laid out, the adapter builds a fresh view for it, which holds the
		// same data but is not the view on screen.
		return child != null && pos <= list.getLastVisiblePosition() ? child : data(list).getView(index, null, list);
	}

	/** The texts of each data row (or of each group and expanded child), joined by " | ". */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		// A null adapter means data has not arrived yet; the empty result keeps size-based waits
		// polling.
		if (list.getAdapter() == null) {
			return out;
		}
		if (list instanceof ExpandableListView) {
			// For an expandable list the adapter is the flattened group-and-child adapter, so
			// every group and every expanded child is a row and there are no headers to skip.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				out.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
			}
			return out;
		}
		// Fresh views are built for every row, so rows off screen are included too.
		for (int i = 0; i < data(list).getCount(); i++) {
			out.add(String.join(" | ", texts(data(list).getView(i, null, list))));
		}
		return out;
	}

	/** Taps the data row at index and returns the Intent that the screen started. */
	static Intent tap(ListView list, int index) {
		int pos = index + headers(list);
		// The position is also passed as the id; the view argument is null when the row is not
		// laid out.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
		// The application keeps started intents in a queue, so any earlier unread one would come
		// back first; callers read those before tapping.
		Intent next = nextStarted();
		assertNotNull("the tap opened nothing", next);
		return next;
	}

	/** A plain form POST to the stand-in server, as the app sends it. */
	static JSONObject post(String api, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// kv holds key and value in turns; only values are URL-encoded, and an odd count fails at
		// the last key.
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.decoration.example/xcgg/" + api + ".php").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole reply body is parsed as one JSON object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The logged-in user's session, as the app keeps it. */
	static String session() {
		// The session id the app stored at login, used to end that same session on the server.
		return MyApplication.application.map.get("session_id").toString();
	}
}
