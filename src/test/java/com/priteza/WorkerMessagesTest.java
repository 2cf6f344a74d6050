/*
 * Drives the worker's message tab against the running server. The foreman's comments are made with
 * the same api_method posts the apps send, and the worker's home screen then reads them back. The
 * first test fills more than one page, then checks the emoticon picture and the loading of the
 * second page. The second test sends the push broadcasts itself, since the push client here pushes
 * nothing, and checks the badge and the unread dots, and how they clear. Both tests use
 * WorkerJobsTest's helpers and the start, idle and waitFor steps inherited from AppTestBase.
 */
package com.priteza;

import static com.priteza.WorkerJobsTest.fragment;
import static com.priteza.WorkerJobsTest.list;
import static com.priteza.WorkerJobsTest.post;
import static com.priteza.WorkerJobsTest.rows;
import static com.priteza.WorkerJobsTest.session;
import static com.priteza.WorkerJobsTest.tapRow;
import static com.priteza.WorkerJobsTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.worker.MessageDetailedActivity;
import com.priteza.decorationmanager.worker.MyMessageFrament;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;

import java.util.List;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONArray;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;

/** The comment list's paging and emoticons, and the unread dot and badge, on comments that the foreman makes through the server. */
public class WorkerMessagesTest extends AppTestBase {

	@Test
	public void commentsArePagedAndShowEmoticons() throws Exception {
		// The worker logs in first, so its session id is in the application map; the foreman's
		// session is taken apart from it, so both users act on the one server.
		Intent homeIntent = login("worker1", "123456");
		String worker = MyApplication.application.map.get("session_id").toString(), foreman = session("foreman1");
		// ten more logs of worker1's item 201, each commented on by the foreman: eleven messages with the seeded one
		for (int i = 1; i <= 10; i++) {
			post("worker", "api_method", "add_daily_log", "session_id", worker, "progress_id", "201", "plan_id", "101",
					"content", "复查" + i, "status", "3", "percent", "100", "reason", "", "imgs", "", "describe", "");
		}
		// The keyword 复查 picks out just the ten new logs, and a page size of 20 fetches all of
		// them in one answer.
		JSONArray added = post("worker", "api_method", "get_log_list", "session_id", worker, "keywords", "复查", "pageIndex", "1",
				"pageSize", "20").getJSONObject("result").getJSONArray("data");
		assertEquals(10, added.length());
		// added lists the newest log first, so walking from its end gives the oldest log 好[微笑]1
		// and the newest 好[微笑]10; that last comment is the one the message list must show on top.
		for (int i = added.length() - 1; i >= 0; i--) {
			assertEquals(0, post("foreman", "api_method", "comment", "session_id", foreman, "log_id", added.getJSONObject(i).getString("log_id"),
					"plan_id", "101", "loguid", "2", "uid", "1", "comment", "好[微笑]" + (10 - i)).getInt("errcode"));
		}

		WorkerMainFramentActivity home = start(WorkerMainFramentActivity.class, homeIntent);
		home.findViewById(R.id.btnMessgae).performClick();
		ListView list = list(fragment(home, MyMessageFrament.class));
		// Ten rows are the first page of eleven messages, which leaves the seeded comment for the
		// second page.
		List<String> rows = waitRows(list, 10);
		assertEquals(10, rows.size());
		assertEquals("张工长评论了你的日志 好[微笑]10", rows.get(0));
		// the emoticon code shows as a picture
		View first = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		Spanned content = (Spanned) ((TextView) first.findViewById(R.id.tvContent)).getText();
		ImageSpan[] faces = content.getSpans(0, content.length(), ImageSpan.class);
		assertEquals(1, faces.length);
		// In 好[微笑]10 the code [微笑] takes characters 1 to 4, so exactly one ImageSpan running from
		// 1 up to 5 must cover it.
		assertEquals(1, content.getSpanStart(faces[0]));
		assertEquals(5, content.getSpanEnd(faces[0]));

		// pulling up loads the second page
		pullUp(list);
		// Right after the pull the first page must still be there; the second page then adds an
		// eleventh row, the seeded comment.
		assertTrue(rows(list).size() >= 10);
		waitFor(() -> rows(list).size() == 11);
		assertEquals("张工长评论了你的日志 做得不错，注意成品保护", rows(list).get(10));
	}

	@Test
	public void pushedCommentsRaiseTheBadgeAndOpeningOneClearsIt() throws Exception {
		// worker2's seeded log 302 and a new one, each commented on by the foreman
		String worker = session("worker2"), foreman = session("foreman1");
		// The new log gives the foreman a second log to comment on; its id is found again by
		// searching for its content.
		post("worker", "api_method", "add_daily_log", "session_id", worker, "progress_id", "202", "plan_id", "101",
				"content", "布线完成", "status", "2", "percent", "80", "reason", "", "imgs", "", "describe", "");
		int newLog = post("worker", "api_method", "get_log_list", "session_id", worker, "keywords", "布线完成", "pageIndex", "1",
				"pageSize", "10").getJSONObject("result").getJSONArray("data").getJSONObject(0).getInt("log_id");
		WorkerMainFramentActivity home = start(WorkerMainFramentActivity.class, login("worker2", "123456"));
		ListView list = list(fragment(home, MyMessageFrament.class));
		// The single row at the start is the seeded comment on log 302.
		waitRows(list, 1);
		// Each comment is followed by the broadcast the push service would send; idle lets the
		// app's receiver handle it before the next comment.
		for (int logId : new int[] { 302, newLog }) {
			post("foreman", "api_method", "comment", "session_id", foreman, "log_id", logId + "", "plan_id", "101",
					"loguid", "3", "uid", "1", "comment", "收到" + logId);
			// the push service's custom message for that comment
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtra(
					JPushInterface.EXTRA_MESSAGE, "{\"logid\":" + logId + ",\"content\":\"收到" + logId + "\",\"userName\":\"张工长\"}"));
			idle();
		}
		// Two pushes give a badge of 2, yet the list has two rows, not three: the new comment on
		// 302 takes the place of that log's earlier row, and the newest log's row comes first.
		assertEquals(View.VISIBLE, home.findViewById(R.id.relativeMsgCount).getVisibility());
		assertEquals("2", ((TextView) home.findViewById(R.id.tvMsgCount)).getText().toString());
		assertEquals(2, rows(list).size());
		assertEquals("张工长评论了你的日志 收到" + newLog, rows(list).get(0));
		assertEquals(View.VISIBLE, dot(list, 0));
		assertEquals(View.VISIBLE, dot(list, 1));

		// Starting MessageDetailedActivity for the tapped log must clear that row's dot and the
		// whole badge and count, while the other unread row keeps its dot.
		Intent sent = tapRow(list, 0);
		assertEquals(newLog, sent.getIntExtra("logId", 0));
		start(MessageDetailedActivity.class, sent);
		assertEquals(View.GONE, dot(list, 0));
		assertEquals(View.VISIBLE, dot(list, 1));
		assertEquals(View.GONE, home.findViewById(R.id.relativeMsgCount).getVisibility());
		assertEquals(0, MyApplication.application.msgCount);
	}

	/** The unread dot of a message row. */
	private static int dot(ListView list, int position) {
		// The row is rendered anew with no view to reuse, so its dot shows the adapter's present
		// data.
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(position, null, list);
		return row.findViewById(R.id.imgMessage).getVisibility();
	}
}
