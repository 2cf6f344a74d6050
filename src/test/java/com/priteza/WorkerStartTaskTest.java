/*
 * Exercises the worker's task screens where the server's state changes or where its answer is an
 * error. One test starts a task and carries the new counts back to the home list by handing over
 * the task screen's result. It then reads the counts again from fresh screens, to show the server
 * kept them. The other tests end the session on the server or ask for a task that does not exist.
 * They check the toast, the move to the login screen, and that a destroyed home shows nothing when
 * its late answers arrive.
 */
package com.priteza;

import static com.priteza.WorkerJobsTest.PLAN1;
import static com.priteza.WorkerJobsTest.child;
import static com.priteza.WorkerJobsTest.fragment;
import static com.priteza.WorkerJobsTest.home;
import static com.priteza.WorkerJobsTest.joined;
import static com.priteza.WorkerJobsTest.list;
import static com.priteza.WorkerJobsTest.openProject;
import static com.priteza.WorkerJobsTest.post;
import static com.priteza.WorkerJobsTest.rows;
import static com.priteza.WorkerJobsTest.tapRow;
import static com.priteza.WorkerJobsTest.waitRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.worker.ExplainActivity;
import com.priteza.decorationmanager.worker.MyTaskFrament;
import com.priteza.decorationmanager.worker.TaskDetailedActivity;
import com.priteza.decorationmanager.worker.WorkerMainActivity;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starting a task (which changes the server's state) and the error paths of the worker's screens. */
public class WorkerStartTaskTest extends AppTestBase {

	@Test
	public void startingATaskShowsItInProgressAndTheServerKeepsIt() {
		WorkerMainFramentActivity home = home();
		ListView projects = list(fragment(home, MyTaskFrament.class));
		// Before the start, the first project has three tasks, none in progress and one done; both
		// project rows must load.
		assertEquals(PLAN1 + " 任务数: 3 进行中: 0 已完成: 1", waitRows(projects, 2).get(0));
		Intent sent = tapRow(projects, 0);
		TaskDetailedActivity detail = start(TaskDetailedActivity.class, sent);
		ExpandableListView tasks = (ExpandableListView) detail.findViewById(R.id.taskDetailedListView);
		// The task screen is ready once its expandable list has both phase groups.
		waitFor(() -> tasks.getExpandableListAdapter() != null && tasks.getExpandableListAdapter().getGroupCount() == 2);

		// The second task of the second group has not been started, so it shows a start button,
		// and starting asks for confirmation first.
		child(detail, 1, 1).findViewById(R.id.btnStart).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> joined(child(detail, 1, 1)).contains("进行中..."));
		View row = child(detail, 1, 1);
		// Once the server has the task in progress, the row hides btnStart and shows
		// btnCreateTask.
		assertEquals(View.GONE, row.findViewById(R.id.btnStart).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnCreateTask).getVisibility());

		// the back key takes the new counts home
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
		// The home and the task screen are started separately, so the task screen's result code
		// and intent are handed to the home under the intent that opened it. The home then shows
		// one task in progress.
		shadowOf(home).receiveResult(sent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
		assertEquals(PLAN1 + " 任务数: 3 进行中: 1 已完成: 1", rows(projects).get(0));

		// the server keeps it: a new task screen and the older home read it back
		TaskDetailedActivity again = start(TaskDetailedActivity.class, sent);
		// A fresh task screen asks the server again; relativeaContent going away marks that its
		// data have arrived.
		waitFor(() -> again.findViewById(R.id.relativeaContent).getVisibility() == View.GONE);
		assertTrue(joined(child(again, 1, 1)).startsWith("墙面贴砖 2026.03.14-03.19 进行中..."));
		// WorkerMainActivity shows the same counts in its own format: no space after each colon
		// and two spaces between fields.
		WorkerMainActivity older = start(WorkerMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), WorkerMainActivity.class));
		assertEquals(PLAN1 + " 任务数:3  进行中:1  已完成:1", waitRows((ListView) older.findViewById(R.id.taskList), 2).get(0));
	}

	@Test
	public void anEndedSessionSendsEachWorkerScreenToLogin() throws Exception {
		TaskDetailedActivity detail = openProject(0);
		post("user", "api_method", "logout", "session_id", MyApplication.application.map.get("session_id").toString());
		// Each worker screen is started after the session has already ended on the server, each
		// with the extras it needs.
		Intent[] intents = { new Intent(detail, WorkerMainFramentActivity.class), detail.getIntent(),
				new Intent(detail, ExplainActivity.class).putExtra("Name", "墙面贴砖").putExtra("PlanId", 204),
				new Intent(detail, WorkerMainActivity.class) };
		int[] requests = { 2, 1, 1, 1 };// the home's two tabs ask on their own
		for (int i = 0; i < intents.length; i++) {
			// Toasts are counted per screen, so the count is cleared before each start.
			ShadowToast.reset();
			start(Class.forName(intents[i].getComponent().getClassName()).asSubclass(Activity.class), intents[i]);
			int count = requests[i];
			// Waiting for the exact count makes sure every request of the screen has had its error
			// answer before the toast and the login screen are checked.
			waitFor(() -> ShadowToast.shownToastCount() == count);
			assertEquals("登录失效，请重新登录", latestToast());
			assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		}
	}

	@Test
	public void leavingTheHomeBeforeItsAnswersComeShowsNothingLater() throws Exception {
		Intent intent = login("worker1", "123456");
		// The session ends before the home is built, so every answer its tabs get is an error that
		// would show a toast.
		post("user", "api_method", "logout", "session_id", MyApplication.application.map.get("session_id").toString());
		// both tabs ask, and the user leaves before the answers (登录失效) come
		Robolectric.buildActivity(WorkerMainFramentActivity.class, intent).setup().pause().stop().destroy();
		ShadowToast.reset();
		// Two seconds of wall time give the pending answers room to come back; no toast may appear
		// after the destroy.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(0, ShadowToast.shownToastCount());
		// No receiver may be left for the com.priteza.mymessagelistreceiver action once the home
		// is destroyed.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("com.priteza.mymessagelistreceiver")).isEmpty());
	}

	@Test
	public void instructionsOfAnUnknownTaskShowTheServersMessage() {
		login("worker1", "123456");
		// No task has the id 999, so the screen must show the server's 任务不存在 as a toast and keep
		// its content panel hidden.
		ExplainActivity explain = start(ExplainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ExplainActivity.class).putExtra("Name", "无").putExtra("PlanId", 999));
		waitFor(() -> latestToast() != null);
		assertEquals("任务不存在", latestToast());
		assertEquals(View.GONE, explain.findViewById(R.id.relativeaContent).getVisibility());
	}
}
