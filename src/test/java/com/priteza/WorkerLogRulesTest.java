/*
 * Drives the worker's log screens through Robolectric to check the rules a log must meet before it
 * is sent, and how photo uploads behave while the server is stopped. Each test logs in as the same
 * worker, opens an activity, clicks and types into its views, and then reads the toast, popup or
 * dialog that results. Robolectric records activities started for a result without running them,
 * so the test launches each one with start() and hands its result back through
 * shadowOf(...).receiveResult. Server state is read back with api calls through myLogTotal and
 * logCount, which shows what was stored and what was not.
 */
package com.priteza;

import static com.priteza.WorkerLogJobsTest.answerCamera;
import static com.priteza.WorkerLogJobsTest.api;
import static com.priteza.WorkerLogJobsTest.app;
import static com.priteza.WorkerLogJobsTest.chooseStatus;
import static com.priteza.WorkerLogJobsTest.describe;
import static com.priteza.WorkerLogJobsTest.device;
import static com.priteza.WorkerLogJobsTest.fillAlbums;
import static com.priteza.WorkerLogJobsTest.grid;
import static com.priteza.WorkerLogJobsTest.listOf;
import static com.priteza.WorkerLogJobsTest.myLog;
import static com.priteza.WorkerLogJobsTest.openPicMenu;
import static com.priteza.WorkerLogJobsTest.openSearch;
import static com.priteza.WorkerLogJobsTest.openTaskAdd;
import static com.priteza.WorkerLogJobsTest.popup;
import static com.priteza.WorkerLogJobsTest.popupClick;
import static com.priteza.WorkerLogJobsTest.rowOf;
import static com.priteza.WorkerLogJobsTest.rows;
import static com.priteza.WorkerLogJobsTest.takePhoto;
import static com.priteza.WorkerLogJobsTest.text;
import static com.priteza.WorkerLogJobsTest.type;
import static com.priteza.WorkerLogJobsTest.waitUploaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.worker.EditLogActivity;
import com.priteza.decorationmanager.worker.LocalImgGroupActivity;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.decorationmanager.worker.MyLogInfoActivity;
import com.priteza.decorationmanager.worker.SearchActivity;
import com.priteza.decorationmanager.worker.SelectImgActivity;
import com.priteza.decorationmanager.worker.TaskAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The rules that writing and editing a log rest on, and a failed photo upload. */
public class WorkerLogRulesTest extends AppTestBase {

	@Before
	public void phone() {
		device();
	}

	/** A log needs content, and a delay its reason, when written and when edited; nothing reaches the server. */
	@Test
	public void logWithoutContentOrDelayWithoutReasonIsRefused() throws Exception {
		login("worker1", "123456");
		// Taken before any submit is tried, so the final comparison can show that neither refused
		// submit added a log.
		int total = logCount();
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		// Content is still empty and no status has been chosen yet, so this refusal can only come
		// from the content check.
		add.findViewById(R.id.btnSbumit).performClick();
		assertEquals("请输入日志内容", latestToast());
		type(add, R.id.dtTaskContent, "柜体制作暂停");
		// Content is filled by now, so the second refusal can only come from the reason that the
		// delay status requires.
		chooseStatus(add, R.id.btnYQ);
		add.findViewById(R.id.btnSbumit).performClick();
		assertEquals("请输入延期原因", latestToast());
		// The screen staying open shows the submit was stopped, not merely warned about.
		assertFalse(add.isFinishing());

		// 编辑延期的日志303：清空内容、清空原因
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rows(logs).getCount() > 0);
		// Builds the adapter row at the position rowOf finds for log 303 and clicks its edit
		// button; the started intent is then read from the list's shadow and run.
		rows(logs).getView(rowOf(logs, 303), null, listOf(logs)).findViewById(R.id.btnEdit).performClick();
		EditLogActivity edit = start(EditLogActivity.class, shadowOf(logs).getNextStartedActivityForResult().intent);
		// The prefilled reason confirms this is the delayed log before its fields are cleared.
		assertEquals("防水涂料未到货，延期两天", text(edit, R.id.dtReason));
		type(edit, R.id.dtTaskContent, "");
		edit.findViewById(R.id.btnSbumit).performClick();
		assertEquals("请输入日志内容", latestToast());
		type(edit, R.id.dtTaskContent, "防水第一遍已刷");
		type(edit, R.id.dtReason, "");
		edit.findViewById(R.id.btnSbumit).performClick();
		assertEquals("请输入延期原因", latestToast());
		assertFalse(edit.isFinishing());

		// Drains pending work, so any request a refused submit had queued would land before the
		// counts are compared.
		idle();
		assertEquals(total, logCount());
		// The stored reason is still the old text, so the edit with the reason cleared was never
		// saved.
		assertEquals("防水涂料未到货，延期两天", myLog("防水第一遍已刷").getString("delay_reason"));
	}

	/** Six photos at most: the album refuses a seventh tick, and a full log refuses the photo menu. */
	@Test
	public void moreThanSixPhotosAreRefused() throws Exception {
		// Seven images in one album is one more than the limit, so the seventh tick must be
		// refused.
		fillAlbums("Camera", 7);
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		IntentForResult albums = openPicMenu(add, R.id.btnPhoto);
		LocalImgGroupActivity groups = start(LocalImgGroupActivity.class, albums.intent);
		GridView groupGrid = (GridView) groups.findViewById(R.id.localImg_grid);
		shadowOf(groupGrid).performItemClick(0);
		IntentForResult select = shadowOf(groups).getNextStartedActivityForResult();
		SelectImgActivity pick = start(SelectImgActivity.class, select.intent);
		GridView photos = (GridView) pick.findViewById(R.id.localImg_grid);
		assertEquals(7, photos.getAdapter().getCount());
		// idle() after each tick lets that tick's toast and counter settle before the next tick.
		for (int i = 0; i < 7; i++) {
			photos.getAdapter().getView(i, null, photos).findViewById(R.id.gridItem_Real).performClick();
			idle();
		}
		assertEquals("最多选择6张图片", latestToast());
		Button done = (Button) pick.findViewById(R.id.btnSbumit);
		// The counter reads six, so the seventh tick did not stick.
		assertEquals("完成(6)", done.getText().toString());
		done.performClick();
		// Results are chained back by hand: the picker to the album list, then the album list to
		// the log screen, each passing on the result intent it received.
		shadowOf(groups).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		shadowOf(add).receiveResult(albums.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		waitUploaded(add, 6);

		// The popup showing now is kept, so a later assertSame can show that tapping the extra
		// cell opened no new menu.
		Object menu = popup();
		GridView grid = grid(add);
		// With six photos, index 6 is the cell after the last photo, and tapping it must give the
		// limit toast instead of the photo menu.
		grid.getChildAt(6).findViewById(R.id.imgTask).performClick();
		idle();
		assertEquals("最多上传6张图片", latestToast());
		assertSame(menu, popup());
	}

	/** Photos whose upload failed (server unreachable) show 重发: one retried once the server is back goes with the log, one deleted doesn't hold it up. */
	@Test
	public void failedUploadCanBeRetried() throws Exception {
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		type(add, R.id.dtTaskContent, "柜体背板安装");
		IntentForResult camera = openPicMenu(add, R.id.btnPictures);
		// The camera intent is captured before the server stops, so both answered photos upload
		// while it is down; the finally block restarts it even if the wait times out.
		stopServer();
		try {
			answerCamera(add, camera, 0xffaa7722);
			answerCamera(add, openPicMenu(add, R.id.btnPictures), 0xff2277aa);
			// Three children means two photos plus the trailing cell, and both photos must show
			// the retry overlay.
			waitFor(() -> grid(add).getChildCount() == 3
					&& grid(add).getChildAt(0).findViewById(R.id.relativeRepeat).getVisibility() == View.VISIBLE
					&& grid(add).getChildAt(1).findViewById(R.id.relativeRepeat).getVisibility() == View.VISIBLE);
		} finally {
			startServer();
		}
		assertEquals("网络异常", latestToast());
		add.findViewById(R.id.btnSbumit).performClick();
		// Submitting while failed photos remain is refused with the upload-pending toast.
		assertEquals("正在上传图片，请稍后", latestToast());

		// 服务器重启后重新登录，点重发
		login("worker1", "123456");
		// Confirming this dialog retries the first photo.
		grid(add).getChildAt(0).findViewById(R.id.relativeRepeat).performClick();
		idle();
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("是否重新上传？", ((android.widget.TextView) prompt.findViewById(R.id.tvTip)).getText().toString());
		prompt.findViewById(R.id.relativeConfirm).performClick();
		grid(add).getChildAt(1).findViewById(R.id.relativeRepeat).performClick();	// 第二张删除
		idle();
		// Cancelling this dialog drops the second photo, which is why one upload is awaited and
		// one file is stored.
		ShadowDialog.getLatestDialog().findViewById(R.id.relativeCancel).performClick();
		waitUploaded(add, 1);
		add.findViewById(R.id.btnSbumit).performClick();
		waitFor(add::isFinishing);
		assertEquals("提交成功", latestToast());
		assertEquals(1, myLog("柜体背板安装").getJSONArray("files").length());
	}

	/** Leaving a log that holds only a photo by the back key asks about the draft, as the back arrow does. */
	@Test
	public void backKeyOffersTheDraftOfAPhotoOnlyLog() throws Exception {
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		takePhoto(add, 0xff22aa66);
		// onKeyDown is called directly with a back-key event, bypassing the on-screen back arrow.
		add.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The popup holding the save button is the draft prompt, and the screen stays open behind
		// it.
		assertTrue(popup().isShowing() && popup().getContentView().findViewById(R.id.btnPopup_save) != null);
		assertFalse(add.isFinishing());
	}

	/** A draft saved while an earlier photo is not uploaded keeps each saved photo's own description. */
	@Test
	public void draftKeepsDescriptionsWithTheirPhotos() throws Exception {
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		IntentForResult camera = openPicMenu(add, R.id.btnPictures);
		stopServer();
		try {
			answerCamera(add, camera, 0xffaa7722);
			// Only the first photo is taken while the server is down, so only it fails.
			waitFor(() -> grid(add).getChildAt(0).findViewById(R.id.relativeRepeat).getVisibility() == View.VISIBLE);
		} finally {
			startServer();
		}
		login("worker1", "123456");
		answerCamera(add, openPicMenu(add, R.id.btnPictures), 0xff2277aa);
		waitFor(() -> grid(add).getChildCount() == 3
				&& grid(add).getChildAt(1).findViewById(R.id.relativeProgress).getVisibility() == View.GONE);
		// Index 0 is the failed photo and index 1 the uploaded one, each given its own text.
		describe(add, 0, "没传上的");
		describe(add, 1, "柜门");
		add.findViewById(R.id.imgBack).performClick();
		idle();
		popupClick(R.id.btnPopup_save);

		// Reopening the same task loads the draft; two children means one photo plus the trailing
		// cell.
		GridView grid = grid(openTaskAdd(206, 102, 30, 2));
		assertEquals(2, grid.getChildCount());
		// The uploaded photo now sits first and still carries its own text, not the text of the
		// photo that was dropped.
		assertEquals("柜门", ((TextView) grid.getChildAt(0).findViewById(R.id.etDescription)).getText().toString());
	}

	/** Editing a log: a photo whose upload failed, once deleted, doesn't hold the log up. */
	@Test
	public void editedLogGoesWithoutADeletedFailedPhoto() throws Exception {
		stopServer();	// 种子数据：日志301在第一页
		startServer();
		login("worker1", "123456");
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rowOf(logs, 301) >= 0);
		rows(logs).getView(rowOf(logs, 301), null, listOf(logs)).findViewById(R.id.btnEdit).performClick();
		EditLogActivity edit = start(EditLogActivity.class, shadowOf(logs).getNextStartedActivityForResult().intent);
		IntentForResult camera = openPicMenu(edit, R.id.btnPictures);
		stopServer();
		try {
			answerCamera(edit, camera, 0xffaa7722);
			// The new photo sits at index 2, after the log's existing photos.
			waitFor(() -> grid(edit).getChildAt(2).findViewById(R.id.relativeRepeat).getVisibility() == View.VISIBLE);
		} finally {
			startServer();
		}
		login("worker1", "123456");
		grid(edit).getChildAt(2).findViewById(R.id.relativeRepeat).performClick();
		idle();
		// Cancelling drops the failed photo, after which the edited log can be submitted.
		ShadowDialog.getLatestDialog().findViewById(R.id.relativeCancel).performClick();
		edit.findViewById(R.id.btnSbumit).performClick();
		waitFor(edit::isFinishing);
		assertEquals("提交成功", latestToast());
	}

	/** A search after paging starts at page one, its next page keeps the keyword; a recycled row keeps no old photos. */
	@Test
	public void searchAfterPagingKeepsToItsKeyword() throws Exception {
		login("worker1", "123456");
		// Tops the worker's logs up to 15, so the list needs a second page: 10 rows on first load
		// and 15 after pull-up; every added content matches the later search keyword.
		for (int i = logCount(); i < 15; i++) {
			api("worker", "add_daily_log", "progress_id", "206", "plan_id", "102", "content", "柜体防水第" + i + "天",
					"status", "2", "percent", "40", "reason", "", "imgs", "", "describe", "");
		}
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rows(logs).getCount() == 10);
		pullUp(listOf(logs));
		waitFor(() -> rows(logs).getCount() == 15);
		// 日志301有两张照片，303没有：复用301的卡片显示303时不留照片
		View row = rows(logs).getView(rowOf(logs, 303), rows(logs).getView(rowOf(logs, 301), null, listOf(logs)), listOf(logs));
		GridView photos = (GridView) row.findViewById(R.id.gridImg);
		assertTrue(photos.getAdapter() == null || photos.getAdapter().getCount() == 0);

		IntentForResult asked = openSearch(logs);
		SearchActivity search = start(SearchActivity.class, asked.intent);
		type(search, R.id.tvKeyword, "防水");
		search.findViewById(R.id.vtSearch).performClick();
		// The search result is delivered with code 99, the code the list is given here.
		shadowOf(logs).receiveResult(asked.intent, 99, shadowOf(search).getResultIntent());
		// Dropping back to 10 rows shows the search restarted at page one rather than appending to
		// the 15 already loaded.
		waitFor(() -> rows(logs).getCount() == 10);
		pullUp(listOf(logs));
		// The server's own total for the keyword fixes how many rows the second page must bring,
		// and each of them must contain the keyword.
		int matching = myLogTotal("防水");
		waitFor(() -> rows(logs).getCount() == matching);
		for (int i = 0; i < matching; i++) {
			assertTrue(((ProjectDetailedInfo) rows(logs).getItem(i)).getDescription().contains("防水"));
		}
		// 全部翻完后编辑返回：从第一页重新加载，显示改后的日志
		ProjectDetailedInfo first = (ProjectDetailedInfo) rows(logs).getItem(0);
		rows(logs).getView(0, null, listOf(logs)).findViewById(R.id.btnEdit).performClick();
		IntentForResult editing = shadowOf(logs).getNextStartedActivityForResult();
		// The change is saved through the API rather than the edit screen, then result 1001 is
		// returned as if editing had finished.
		api("worker", "save_log", "log_id", "" + first.getLogInfo().getLogId(), "content", "柜体防水已复查",
				"reason", "", "status", "2", "percent", "40", "imgs", "", "desc", "");
		shadowOf(logs).receiveResult(editing.intent, 1001, new Intent());
		waitFor(() -> rows(logs).getCount() == 10
				&& ((ProjectDetailedInfo) rows(logs).getItem(0)).getDescription().equals("柜体防水已复查"));
	}

	/**
	 * Asks for page 1 with page size 10 but reads only result.total, the server's full count for
	 * the keyword, so the page size does not limit the value.
	 */
	private static int myLogTotal(String keyword) throws Exception {
		return api("worker", "get_log_list", "keywords", keyword, "pageIndex", "1", "pageSize", "10")
				.getJSONObject("result").getInt("total");
	}

	private static int logCount() throws Exception {
		// Used to record the count before the refused submits and as the starting point for
		// topping the list up to 15.
		return myLogTotal("");
	}
}
