/*
 * Drives the worker's daily-log screens end to end as worker1: writing a log, keeping a draft,
 * attaching, viewing and deleting photos, picking from albums, using the camera, paging,
 * searching, editing logs and replying to messages. Each test starts screens with Robolectric,
 * acts through their views and popups, and hands every activity result back by hand with
 * receiveResult. It then checks the outcome on screen and again on the server through api(), which
 * reuses the session the app holds, so whoever logged in last is the user api() acts as. The
 * phone's image store is an in-memory SQLite provider, set up fresh before each test. The camera
 * is imitated by writing a picture at the Uri the app asked for.
 */
package com.priteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priteza.bean.Comment;
import com.priteza.bean.FileInfo;
import com.priteza.bean.ImageInfo;
import com.priteza.bean.ProjectDetailedInfo;
import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.ViewPagerActivity;
import com.priteza.decorationmanager.manager.TeamTaskCommentActivity;
import com.priteza.decorationmanager.worker.EditLogActivity;
import com.priteza.decorationmanager.worker.LocalImgGroupActivity;
import com.priteza.decorationmanager.worker.MessageDetailedActivity;
import com.priteza.decorationmanager.worker.MyLogInfoActivity;
import com.priteza.decorationmanager.worker.SearchActivity;
import com.priteza.decorationmanager.worker.SelectImgActivity;
import com.priteza.decorationmanager.worker.TaskAddActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The worker writes, drafts, illustrates, browses, searches and edits his daily logs and answers their
 * messages, logged in as worker1 against the stand-in server.
 */
public class WorkerLogJobsTest extends AppTestBase {

	/**
	 * Runs before every test, so each test gets a new MediaStoreImages instance with an empty
	 * database and no albums left over from earlier tests.
	 */
	@Before
	public void phone() {
		device();
	}

	// ---------- writing a log ----------

	/** Content, delay with its reason, percent and a described photo go to add_daily_log. */
	@Test
	public void writeDailyLog() throws Exception {
		// The app's session map must be filled by this login before api() or any screen can talk
		// to the server.
		login("worker1", "123456");
		// Opens progress item 206 of plan 102 with status 2 and 30%, which the screen shows as 进行中
		// and 30%.
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		assertEquals("进行中", text(add, R.id.tvStatus));
		assertEquals("30%", text(add, R.id.tvProgress));
		type(add, R.id.dtTaskContent, "柜体裁板完成，封边待料");
		// Choosing the delay status also reveals the reason row, and the reason typed there is
		// only checked on the server further down.
		chooseStatus(add, R.id.btnYQ);
		assertEquals("延期", text(add, R.id.tvStatus));
		assertEquals(View.VISIBLE, add.findViewById(R.id.linearReason).getVisibility());
		type(add, R.id.dtReason, "封边条缺货，延期一天");
		chooseProgress(add, "50%");
		assertEquals("50%", text(add, R.id.tvProgress));
		takePhoto(add, 0xff3366cc);
		takePhoto(add, 0xff66cc33);
		// Only the second tile (index 1) gets a description. The server must then hold an empty
		// desc for the first photo and this text for the second.
		describe(add, 1, "裁好的板材");	// 第一张不写描述：描述不串到别的照片上

		add.findViewById(R.id.btnSbumit).performClick();
		waitFor(add::isFinishing);
		assertEquals("提交成功", latestToast());
		// The screen closes with result code 99. Status 4 stands for the delay chosen above, and
		// the progress comes back as the string "50", not an int.
		assertEquals(99, shadowOf(add).getResultCode());
		assertEquals(4, shadowOf(add).getResultIntent().getIntExtra("Status", 0));
		assertEquals("50", shadowOf(add).getResultIntent().getStringExtra("Progress"));

		// 服务器：我的日志里有这条，任务项延期50%，工长的延期申请里有原因
		JSONObject log = myLog("柜体裁板完成");
		assertEquals(4, log.getInt("status"));
		assertEquals(50, log.getInt("percent"));
		assertEquals("封边条缺货，延期一天", log.getString("delay_reason"));
		JSONArray files = log.getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals("", files.getJSONObject(0).getString("desc"));
		assertEquals("裁好的板材", files.getJSONObject(1).getString("desc"));
		// Uploaded names carry "_tiny", and full() strips that part to fetch the full-size
		// picture.
		assertTrue(files.getJSONObject(0).getString("file_name").contains("_tiny"));
		JSONObject item = taskItem(102, 206);
		assertEquals(4, item.getInt("status"));
		assertEquals(50, item.getInt("percent"));
		// Logging in as foreman1 switches the session that api() uses, so the delay list is read
		// as the foreman.
		login("foreman1", "123456");
		JSONArray delays = api("foreman", "relay_progress_list").getJSONArray("result");
		assertEquals("封边条缺货，延期一天", delays.getJSONObject(0).getString("delay_reason"));
		assertEquals("李师傅", delays.getJSONObject(0).getString("user_name"));
	}

	/** Leaving with 保存 keeps the log in "draft_<id>"; coming back restores it, and it can be sent. */
	@Test
	public void saveDraftAndRestoreIt() throws Exception {
		login("worker1", "123456");
		// Item 203 opens delayed (status 4) at 40%, which is why the restored draft later shows
		// 延期.
		TaskAddActivity add = openTaskAdd(203, 101, 40, 4);
		type(add, R.id.dtTaskContent, "防水第二遍已刷");
		type(add, R.id.dtReason, "等待闭水试验");
		chooseProgress(add, "60%");
		takePhoto(add, 0xff22aa66);
		describe(add, 0, "第二遍");
		add.findViewById(R.id.imgBack).performClick();
		idle();
		// Back shows a popup, and its save button is what writes the draft and closes the screen.
		popupClick(R.id.btnPopup_save);
		assertEquals("已保存草稿", latestToast());
		assertTrue(add.isFinishing());

		// Reopening with the same item and plan ids is what brings the draft back.
		TaskAddActivity again = openTaskAdd(203, 101, 40, 4);
		assertEquals("防水第二遍已刷", text(again, R.id.dtTaskContent));
		assertEquals("等待闭水试验", text(again, R.id.dtReason));
		assertEquals("延期", text(again, R.id.tvStatus));
		assertEquals("60%", text(again, R.id.tvProgress));
		GridView grid = grid(again);
		// Two children means one photo plus the trailing "+" tile.
		assertEquals(2, grid.getChildCount());
		assertEquals("第二遍", ((TextView) grid.getChildAt(0).findViewById(R.id.etDescription)).getText().toString());
		// The upload overlay is hidden for the restored photo, because it is already on the
		// server.
		assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.relativeProgress).getVisibility());
		// 草稿里的照片全屏显示
		grid.getChildAt(0).findViewById(R.id.imgTask).performClick();
		ViewPagerActivity pager = start(ViewPagerActivity.class, shadowOf(again).getNextStartedActivityForResult().intent);
		ViewGroup pages = (ViewGroup) pager.findViewById(R.id.mViewPager);
		// Waits until the pager's one page has finished loading its picture, which is when the
		// page's spinner is gone.
		waitFor(() -> pages.getChildCount() == 1 && pages.getChildAt(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);

		// 草稿里的照片是服务器上的临时文件，提交后成为日志的照片；草稿随之删除
		again.findViewById(R.id.btnSbumit).performClick();
		waitFor(again::isFinishing);
		assertEquals("提交成功", latestToast());
		JSONObject log = myLog("防水第二遍已刷");
		assertEquals(60, log.getInt("percent"));
		assertEquals("第二遍", log.getJSONArray("files").getJSONObject(0).getString("desc"));
		// Opening the item again after the submit shows empty content, which shows the draft was
		// removed.
		assertEquals("", text(openTaskAdd(203, 101, 60, 4), R.id.dtTaskContent));
	}

	/** An attached photo opens full screen (type 0); 删除 there takes it off the log. */
	@Test
	public void viewAndDeleteAttachedPhoto() throws Exception {
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		type(add, R.id.dtTaskContent, "柜体封边完成");
		// The first photo's file is kept so its bytes can be compared with what the server stores
		// once the second one is deleted.
		File first = takePhoto(add, 0xffcc3333);
		takePhoto(add, 0xff33cc33);

		// Tile 1 is the second photo, so the pager opens on page 2 of 2.
		grid(add).getChildAt(1).findViewById(R.id.imgTask).performClick();
		IntentForResult shown = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(ViewPagerActivity.class.getName(), shown.intent.getComponent().getClassName());
		assertEquals(0, shown.intent.getIntExtra("type", -1));
		ViewPagerActivity pager = start(ViewPagerActivity.class, shown.intent);
		assertEquals("2/2", text(pager, R.id.tvTitle));
		Button delete = (Button) pager.findViewById(R.id.btnSbumit);
		assertEquals("删除", delete.getText().toString());
		delete.performClick();
		idle();
		assertEquals("1/1", text(pager, R.id.tvTitle));
		pager.findViewById(R.id.imgBack).performClick();
		// Closing the pager after a delete answers with result code 491, which TaskAddActivity is
		// given next.
		assertEquals(491, shadowOf(pager).getResultCode());
		shadowOf(add).receiveResult(shown.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		idle();
		// Two children after the hand-back: the one remaining photo and the "+" tile.
		assertEquals(2, grid(add).getChildCount());

		// 提交的只有留下的那张
		add.findViewById(R.id.btnSbumit).performClick();
		waitFor(add::isFinishing);
		JSONArray files = myLog("柜体封边完成").getJSONArray("files");
		assertEquals(1, files.length());
		assertArrayEquals(Files.readAllBytes(first.toPath()), full(files.getJSONObject(0).getString("file_name")));
	}

	/** 删除第一张后不翻页再删，删的是此时显示的那张。 */
	@Test
	public void deleteTheFirstPhotoTwice() {
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		for (String name : new String[] { "/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg" }) {
			FileInfo info = new FileInfo();
			info.setPath(name);
			files.add(info);
		}
		// Three made-up paths with curIndex 0 and type 0. No files are needed because only the
		// titles and the result list are checked.
		ViewPagerActivity pager = start(ViewPagerActivity.class, new Intent(app(), ViewPagerActivity.class)
				.putExtra("curIndex", 0).putExtra("fileinfos", files).putExtra("type", 0));
		pager.findViewById(R.id.btnSbumit).performClick();
		idle();
		// The second tap deletes the page now shown at index 0, which is b. So c remains (1/1) and
		// the deleted list reads a, then b.
		pager.findViewById(R.id.btnSbumit).performClick();
		idle();
		assertEquals("1/1", text(pager, R.id.tvTitle));
		pager.findViewById(R.id.imgBack).performClick();
		assertEquals(List.of("/sdcard/a.jpg", "/sdcard/b.jpg"),
				shadowOf(pager).getResultIntent().getStringArrayListExtra("delImgUrls"));
	}

	/** The phone's albums, grouped by folder; two photos picked in one are uploaded for the log. */
	@Test
	public void pickPhotosFromAlbums() throws Exception {
		// Camera gets two pictures and Screenshots one. The later folder gets the later times, see
		// fillAlbums.
		fillAlbums("Camera", 2, "Screenshots", 1);
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		IntentForResult albums = openPicMenu(add, R.id.btnPhoto);
		assertEquals(LocalImgGroupActivity.class.getName(), albums.intent.getComponent().getClassName());
		// imgCount is 0 because the log has no photos yet when the album picker opens.
		assertEquals(0, albums.intent.getIntExtra("imgCount", -1));
		LocalImgGroupActivity groups = start(LocalImgGroupActivity.class, albums.intent);
		GridView groupGrid = (GridView) groups.findViewById(R.id.localImg_grid);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < groupGrid.getAdapter().getCount(); i++) {
			shown.addAll(texts(groupGrid.getAdapter().getView(i, null, groupGrid)));
		}
		// Each group tile gives its folder name and then its count in brackets. Screenshots comes
		// first here.
		assertEquals(List.of("Screenshots", "(1)", "Camera", "(2)"), shown);

		// Position 1 is the Camera group, second in the list checked above.
		shadowOf(groupGrid).performItemClick(1);
		IntentForResult select = shadowOf(groups).getNextStartedActivityForResult();
		SelectImgActivity pick = start(SelectImgActivity.class, select.intent);
		GridView photos = (GridView) pick.findViewById(R.id.localImg_grid);
		assertEquals(2, photos.getChildCount());
		// 按时间排序，新的在前
		assertTrue(((ImageInfo) photos.getAdapter().getItem(0)).getFilePath().endsWith("Camera/IMG_2.png"));
		// Both tiles are tapped before idle() so the button label can be read once, as 完成(2).
		photos.getChildAt(0).findViewById(R.id.gridItem_Real).performClick();
		photos.getChildAt(1).findViewById(R.id.gridItem_Real).performClick();
		idle();
		Button done = (Button) pick.findViewById(R.id.btnSbumit);
		assertEquals("完成(2)", done.getText().toString());
		done.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());

		// Results go back one step at a time: the picker answers the group screen, which finishes,
		// and the group screen's result then goes to the log screen.
		shadowOf(groups).receiveResult(select.intent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
		assertTrue(groups.isFinishing());
		shadowOf(add).receiveResult(albums.intent, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		waitUploaded(add, 2);

		type(add, R.id.dtTaskContent, "柜门安装完成");
		add.findViewById(R.id.btnSbumit).performClick();
		waitFor(add::isFinishing);
		JSONArray files = myLog("柜门安装完成").getJSONArray("files");
		assertEquals(2, files.length());
	}

	/** The camera writes its picture where the log asked; a cancelled shot adds nothing. */
	@Test
	public void takePhotoWithCamera() throws Exception {
		login("worker1", "123456");
		TaskAddActivity add = openTaskAdd(206, 102, 30, 2);
		IntentForResult cancelled = openPicMenu(add, R.id.btnPictures);
		shadowOf(add).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		idle();
		// A cancelled shot leaves only the "+" tile.
		assertEquals(1, grid(add).getChildCount());

		IntentForResult camera = openPicMenu(add, R.id.btnPictures);
		// openPicMenu was already called here, so the camera is answered directly instead of
		// through takePhoto.
		File photo = answerCamera(add, camera, 0xff8844cc);
		waitUploaded(add, 1);

		type(add, R.id.dtTaskContent, "柜体打胶完成");
		add.findViewById(R.id.btnSbumit).performClick();
		waitFor(add::isFinishing);
		String name = myLog("柜体打胶完成").getJSONArray("files").getJSONObject(0).getString("file_name");
		assertArrayEquals(Files.readAllBytes(photo.toPath()), full(name));
	}

	// ---------- my logs ----------

	/** My logs come ten a page; pulling up loads the rest; a log's photos open full screen with likes. */
	@Test
	public void browseMyLogsPaged() throws Exception {
		login("worker1", "123456");
		// Reads the current total first, so the loop below adds only as many logs as are missing.
		int total = api("worker", "get_log_list", "keywords", "", "pageIndex", "1", "pageSize", "10")
				.getJSONObject("result").getInt("total");
		// Tops my logs up to at least 12 so that, with pages of 10, there is a second page. For
		// example, 3 existing logs add 9 more, and a total of 12 or more adds none.
		for (int i = total; i < 12; i++) {
			api("worker", "add_daily_log", "progress_id", "206", "plan_id", "102", "content", "柜体制作第" + i + "天",
					"status", "2", "percent", String.valueOf(30 + i), "reason", "", "imgs", "", "describe", "");
		}
		total = Math.max(total, 12);

		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rows(logs).getCount() > 0);
		assertEquals("我的日志", text(logs, R.id.tvTitle));
		assertEquals(10, rows(logs).getCount());
		pullUp(listOf(logs));
		// A final copy of total for the lambda, because total itself is reassigned.
		final int all = total;
		waitFor(() -> rows(logs).getCount() == all);

		// 最早的日志301在第二页：标题、时间、任务、两张照片（第一张401有工长的赞）
		int at = rowOf(logs, 301);
		// An index of 10 or more proves that log 301 only arrived with the second page.
		assertTrue(at >= 10);
		View row = rows(logs).getView(at, null, listOf(logs));
		assertTrue(texts(row).containsAll(List.of("阳光花园3栋1单元502", "2026-03-06 17:30", "水路改造")));
		GridView photos = (GridView) row.findViewById(R.id.gridImg);
		assertEquals(2, photos.getAdapter().getCount());
		photos.getAdapter().getView(0, null, photos).findViewById(R.id.imgTask).performClick();
		IntentForResult shown = shadowOf(logs).getNextStartedActivityForResult();
		// Photos from a log in the list open the pager with type 2, which shows the description
		// and the like count.
		assertEquals(2, shown.intent.getIntExtra("type", -1));
		ViewPagerActivity pager = start(ViewPagerActivity.class, shown.intent);
		assertEquals("1/2", text(pager, R.id.tvTitle));
		assertEquals("打压测试", text(pager, R.id.tvDescription));
		assertEquals("赞(1)", text(pager, R.id.btnZan));
	}

	/** A keyword from the search box narrows my logs to those that hold it. */
	@Test
	public void searchMyLogs() throws Exception {
		login("worker1", "123456");
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rows(logs).getCount() > 0);
		int before = rows(logs).getCount();
		// At least three logs are needed before searching, so a narrowed result is clearly a
		// change in count.
		assertTrue(before >= 3);

		SearchActivity search = start(SearchActivity.class, openSearch(logs).intent);
		// Tapping the outer area closes the search with RESULT_CANCELED and returns no keyword.
		search.findViewById(R.id.relativeOut).performClick();
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());

		IntentForResult asked = openSearch(logs);
		search = start(SearchActivity.class, asked.intent);
		type(search, R.id.tvKeyword, "防水");
		search.findViewById(R.id.vtSearch).performClick();
		// A confirmed search answers with code 99, which the list screen is given next.
		assertEquals(99, shadowOf(search).getResultCode());
		shadowOf(logs).receiveResult(asked.intent, 99, shadowOf(search).getResultIntent());
		// The list reloads asynchronously, so the test waits until the row count differs from the
		// count before the search.
		waitFor(() -> rows(logs).getCount() != before);
		for (int i = 0; i < rows(logs).getCount(); i++) {
			assertTrue(((ProjectDetailedInfo) rows(logs).getItem(i)).getDescription().contains("防水"));
		}
		// The last matching row is log 303, and its view must show that log's project, time, task,
		// text, status and percent.
		assertEquals(303, ((ProjectDetailedInfo) rows(logs).getItem(rows(logs).getCount() - 1)).getLogInfo().getLogId());
		assertTrue(texts(rows(logs).getView(rows(logs).getCount() - 1, null, listOf(logs)))
				.containsAll(List.of("阳光花园3栋1单元502", "2026-03-13 16:00", "卫生间防水", "防水第一遍已刷", "延期", "40%")));
	}

	/** Edit log 301: new text, status and percent; one photo kept, one removed (type 3), one added. */
	@Test
	public void editLog() throws Exception {
		login("worker1", "123456");
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, new Intent(app(), MyLogInfoActivity.class));
		waitFor(() -> rows(logs).getCount() > 0);
		int at = rowOf(logs, 301);
		rows(logs).getView(at, null, listOf(logs)).findViewById(R.id.btnEdit).performClick();
		IntentForResult editing = shadowOf(logs).getNextStartedActivityForResult();
		// Edit is started for result with request code 1001, and the edit screen answers with the
		// same code.
		assertEquals(1001, editing.requestCode);
		EditLogActivity edit = start(EditLogActivity.class, editing.intent);
		assertEquals("编辑日志", text(edit, R.id.tvTitle));
		assertEquals("水路改造完成，已打压测试", text(edit, R.id.dtTaskContent));
		assertEquals("已完成", text(edit, R.id.tvStatus));
		assertEquals("100%", text(edit, R.id.tvProgress));
		// Three children: the log's two stored photos plus the "+" tile.
		assertEquals(3, grid(edit).getChildCount());

		type(edit, R.id.dtTaskContent, "水路改造返工，重新打压");
		chooseStatus(edit, R.id.btnProgressing);
		chooseProgress(edit, "90%");
		assertEquals("进行中", text(edit, R.id.tvStatus));

		// 删除第二张（402）
		grid(edit).getChildAt(1).findViewById(R.id.imgTask).performClick();
		IntentForResult shown = shadowOf(edit).getNextStartedActivityForResult();
		// Stored photos of an edited log open the pager with type 3, and deleting there marks the
		// server file for removal.
		assertEquals(3, shown.intent.getIntExtra("type", -1));
		ViewPagerActivity pager = start(ViewPagerActivity.class, shown.intent);
		assertEquals("2/2", text(pager, R.id.tvTitle));
		pager.findViewById(R.id.btnSbumit).performClick();
		idle();
		pager.findViewById(R.id.imgBack).performClick();
		shadowOf(edit).receiveResult(shown.intent, shadowOf(pager).getResultCode(), shadowOf(pager).getResultIntent());
		idle();
		assertEquals(2, grid(edit).getChildCount());

		// 取消拍照不添加；新拍一张并写描述
		IntentForResult cancelled = openPicMenu(edit, R.id.btnPictures);
		shadowOf(edit).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
		// Unlike the earlier checks, this one has no idle(), so the grid is read right after the
		// cancelled result is handed back.
		assertEquals(2, grid(edit).getChildCount());
		File photo = takePhoto(edit, 0xff2288aa);
		describe(edit, 1, "复测压力表");
		edit.findViewById(R.id.btnSbumit).performClick();
		waitFor(edit::isFinishing);
		assertEquals("提交成功", latestToast());
		// The edit screen finishes with 1001, and that code is what makes the list screen reload.
		assertEquals(1001, shadowOf(edit).getResultCode());

		// 列表重新加载，显示改后的日志
		shadowOf(logs).receiveResult(editing.intent, 1001, shadowOf(edit).getResultIntent());
		// Waits for the reloaded row of log 301 to carry the new text, because the old row can
		// still be present while the reload runs.
		waitFor(() -> rowOf(logs, 301) >= 0
				&& ((ProjectDetailedInfo) rows(logs).getItem(rowOf(logs, 301))).getDescription().startsWith("水路改造返工"));
		View row = rows(logs).getView(rowOf(logs, 301), null, listOf(logs));
		assertTrue(texts(row).containsAll(List.of("水路改造返工，重新打压", "进行中", "90%")));

		// 服务器：401 留下，402 的文件已删，新照片带描述
		JSONArray files = myLog("水路改造返工").getJSONArray("files");
		assertEquals(2, files.length());
		assertEquals(401, files.getJSONObject(0).getInt("id"));
		assertEquals("打压测试", files.getJSONObject(0).getString("desc"));
		assertEquals("复测压力表", files.getJSONObject(1).getString("desc"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), full(files.getJSONObject(1).getString("file_name")));
		// A 404 for the second stored photo's file shows the server deleted it rather than only
		// unlinking it.
		assertEquals(404, get("http://uploads.decoration.example/plan_log/2026/s402.jpg").getResponseCode());
		// The edit set the status back to in progress, and the task item 201 of plan 101 now has
		// status 2 as well.
		assertEquals(2, taskItem(101, 201).getInt("status"));
	}

	/** A log's messages (view_message) and the worker's reply, which the log then holds. */
	@Test
	public void readMessagesAndReply() throws Exception {
		login("worker1", "123456");
		Intent open = new Intent(app(), MessageDetailedActivity.class).putExtra("logId", 301);
		MessageDetailedActivity message = start(MessageDetailedActivity.class, open);
		// The message screen tags the comment list 0 and the photo grid "0_tag". The lookups wait
		// until the first log's row is built.
		waitFor(() -> message.findViewById(R.id.taskMessage).findViewWithTag(0) != null);
		GridView photos = (GridView) message.findViewById(R.id.taskMessage).findViewWithTag("0_tag");
		// Climbs from the photo grid to its list row, so the row's texts and reply button can be
		// reached.
		View row = rowOf(photos);
		assertTrue(texts(row).containsAll(List.of("李师傅", "水路改造", "张工长", "做得不错，注意成品保护")));
		ListView comments = (ListView) message.findViewById(R.id.taskMessage).findViewWithTag(0);
		assertEquals(1, comments.getAdapter().getCount());
		assertEquals("做得不错，注意成品保护", ((Comment) comments.getAdapter().getItem(0)).getComment());
		assertEquals(2, photos.getAdapter().getCount());

		row.findViewById(R.id.btnComment).performClick();
		IntentForResult reply = shadowOf(message).getNextStartedActivityForResult();
		assertEquals(TeamTaskCommentActivity.class.getName(), reply.intent.getComponent().getClassName());
		assertEquals(101, reply.intent.getIntExtra("planId", 0));
		// The reply screen is told the plan id 101 and the author uid 2, the uid of worker1.
		assertEquals(2, reply.intent.getIntExtra("logUid", 0));
		TeamTaskCommentActivity comment = start(TeamTaskCommentActivity.class, reply.intent);
		type(comment, R.id.etComment, "好的，已做好成品保护");
		comment.findViewById(R.id.btnSendComment).performClick();
		waitFor(comment::isFinishing);
		assertEquals("评论成功!", latestToast());
		shadowOf(message).receiveResult(reply.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
		idle();
		comments = (ListView) message.findViewById(R.id.taskMessage).findViewWithTag(0);
		assertEquals(2, comments.getAdapter().getCount());
		View mine = comments.getAdapter().getView(1, null, comments);
		// The reply screen returns the creation time it used, and the new comment row shows that
		// same time.
		String time = shadowOf(comment).getResultIntent().getStringExtra("creatTime");
		assertFalse(time.isEmpty());
		assertEquals(List.of("李师傅", time, "好的，已做好成品保护"), texts(mine));

		// 再次打开：服务器上的日志有了这条回复
		MessageDetailedActivity again = start(MessageDetailedActivity.class, open);
		waitFor(() -> again.findViewById(R.id.taskMessage).findViewWithTag(0) != null);
		ListView stored = (ListView) again.findViewById(R.id.taskMessage).findViewWithTag(0);
		assertEquals(2, stored.getAdapter().getCount());
		Comment last = (Comment) stored.getAdapter().getItem(1);
		assertEquals("好的，已做好成品保护", last.getComment());
		assertEquals(2, last.getUserId());
		assertFalse(last.getCreatTime().isEmpty());
	}

	// ---------- helpers shared with WorkerLogRulesTest ----------

	static Context app() {
		// Every Intent and ContentResolver call in these helpers uses the Robolectric application.
		return RuntimeEnvironment.getApplication();
	}

	/** TaskAddActivity as the worker's TaskDetailedActivity opens it (写日志). */
	static TaskAddActivity openTaskAdd(int progressId, int planId, int progress, int status) {
		Intent intent = new Intent(app(), TaskAddActivity.class);
		// The progress item id goes under the key "PlanId" and the plan id under "ProjectId".
		// Callers pass them in that order, for example (206, 102).
		intent.putExtra("PlanId", progressId);
		intent.putExtra("ProjectId", planId);
		intent.putExtra("Progress", progress);
		intent.putExtra("Status", status);
		// Group and child positions are both 0; these tests always send 0 for them.
		intent.putExtra("GroupPosition", 0);
		intent.putExtra("ChildPosition", 0);
		return start(TaskAddActivity.class, intent);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static GridView grid(Activity activity) {
		// idle() runs first, so every caller of grid, describe, openPicMenu and takePhoto reads
		// the tiles after any pending updates.
		idle();
		return (GridView) activity.findViewById(R.id.gridImg);
	}

	/**
	 * tile counts from 0 over the photo tiles in grid order. The last child is the "+" tile, which
	 * has no photo.
	 */
	static void describe(Activity activity, int tile, String text) {
		((TextView) grid(activity).getChildAt(tile).findViewById(R.id.etDescription)).setText(text);
	}

	static PopupWindow popup() {
		// Only the most recently shown popup is returned, so each popup action must follow the tap
		// that opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static void popupClick(int id) {
		popup().getContentView().findViewById(id).performClick();
		idle();
	}

	static void chooseStatus(Activity activity, int button) {
		activity.findViewById(R.id.relativeStatus).performClick();
		idle();
		popupClick(button);
	}

	static void chooseProgress(Activity activity, String percent) {
		activity.findViewById(R.id.relativeProgress).performClick();
		idle();
		// Finds the progress button by its label. A label that is not offered fails with "no"
		// followed by the label.
		ViewGroup buttons = (ViewGroup) popup().getContentView().findViewById(R.id.gridProgress);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(percent)) {
				buttons.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no " + percent);
	}

	/** Taps the "+" tile and one item of the photo menu; returns what the screen started. */
	static IntentForResult openPicMenu(Activity activity, int item) throws InterruptedException {
		// 照片以拍摄时刻（秒）命名：同一秒内不开第二次相机
		while (item == R.id.btnPictures && System.currentTimeMillis() / 1000 == lastShot) {
			Thread.sleep(50);
		}
		if (item == R.id.btnPictures) {
			lastShot = System.currentTimeMillis() / 1000;
		}
		GridView grid = grid(activity);
		// The last child of the grid is the "+" tile that opens the photo menu.
		grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.imgTask).performClick();
		idle();
		popupClick(item);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The camera: writes a picture at EXTRA_OUTPUT and answers RESULT_OK; waits for the upload. */
	static File takePhoto(Activity activity, int colour) throws Exception {
		// This count includes the "+" tile, so it equals the number of photos after one more is
		// added. An empty grid has 1 child, and the wait then expects 1 photo.
		int photos = grid(activity).getChildCount();
		IntentForResult camera = openPicMenu(activity, R.id.btnPictures);
		File photo = answerCamera(activity, camera, colour);
		waitUploaded(activity, photos);
		return photo;
	}

	/**
	 * The second of the last camera request, kept in a static field and shared by every call in
	 * the JVM. It starts at 0.
	 */
	static long lastShot;

	/** What the camera app does: the picture goes to the file of EXTRA_OUTPUT, then RESULT_OK. */
	static File answerCamera(Activity activity, IntentForResult camera, int colour) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A file: Uri gives the path directly. Any other Uri is looked up in the MediaStore rows
		// through fileOf.
		File photo = "file".equals(output.getScheme()) ? new File(output.getPath()) : fileOf(output);
		writePicture(photo, colour);
		// The result Intent is null, so the app must find the picture through the file it asked
		// for.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return photo;
	}

	static void writePicture(File file, int colour) throws Exception {
		// The DCIM folder and any subfolders may not exist yet in the test's external storage.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(48, 36, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Waits until the grid shows the given number of photos (plus the "+" tile), each uploaded. */
	static void waitUploaded(Activity activity, int photos) {
		waitFor(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.gridImg);
			// The grid must have exactly the given number of photos plus the "+" tile before any
			// tile is inspected.
			if (grid.getChildCount() != photos + 1) {
				return false;
			}
			for (int i = 0; i < photos; i++) {
				View tile = grid.getChildAt(i);
				// A tile whose upload spinner or retry overlay is still visible counts as not
				// uploaded yet.
				if (tile.findViewById(R.id.relativeProgress).getVisibility() == View.VISIBLE
						|| tile.findViewById(R.id.relativeRepeat).getVisibility() == View.VISIBLE) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * The phone's MediaStore.Images (albums), rows kept in SQLite: the app queries it, and the platform's camera
	 * Intent asks it to scan the EXTRA_OUTPUT file (targetSdk < 30). It serves no thumbnails (no file descriptors:
	 * closing one needs java.io opened to Robolectric), so album covers stay grey.
	 */
	public static class MediaStoreImages extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// SQLiteDatabase.create(null) gives an in-memory database, so the rows live only as
			// long as this provider instance.
			db = SQLiteDatabase.create(null);
			// The UNIQUE constraint on _data is what lets a repeated scan of the same path keep a
			// single row.
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, date_modified INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A numeric last segment, as in an appended id, turns into a lookup by _id. The
			// collection Uri keeps the caller's own selection.
			if (uri.getLastPathSegment().matches("\\d+")) {
				selection = "_id=" + uri.getLastPathSegment();
			}
			return db.query("images", projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the external images Uri, which is the same form that
			// scan_file hands back.
			return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values));
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			if ("scan_file".equals(method)) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, arg);
				values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
				// With CONFLICT_IGNORE, a second scan of the same file keeps the first row, and
				// the query below then finds that row's _id.
				db.insertWithOnConflict("images", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				try (Cursor c = db.query("images", new String[] { "_id" }, "_data=?", new String[] { arg }, null, null, null)) {
					c.moveToFirst();
					// The scanned file's content Uri is returned under EXTRA_STREAM. Other method
					// names get an empty Bundle.
					out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
				}
			}
			return out;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri is reported as PNG, and writePicture writes PNG files.
			return "image/png";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** The file behind a MediaStore Uri. */
	static File fileOf(Uri uri) throws FileNotFoundException {
		try (Cursor c = app().getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			if (c == null || !c.moveToFirst()) {
				// A Uri with no row fails as FileNotFoundException, which carries the Uri text.
				throw new FileNotFoundException(uri.toString());
			}
			return new File(c.getString(0));
		}
	}

	/** The device: its MediaStore. */
	static void device() {
		// Registering under MediaStore.AUTHORITY routes the app's image queries and inserts to
		// MediaStoreImages.
		Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
	}

	/** Fills the albums: folder name, number of pictures, ...; IMG_n is newer for a bigger n. */
	static void fillAlbums(Object... folders) throws Exception {
		long time = 1700000000L;
		for (int f = 0; f < folders.length; f += 2) {
			// The arguments alternate a folder name and an Integer count. An odd number of
			// arguments, or a count that is not an Integer, throws.
			for (int n = 1; n <= (Integer) folders[f + 1]; n++) {
				File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folders[f] + "/IMG_" + n + ".png");
				// The colour is computed from the current time value with the alpha byte forced
				// on, so each picture is opaque.
				writePicture(picture, 0xff000000 | (int) (time * 2654435761L));
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, picture.getPath());
				// time grows by 60 before it is stored. For ("Camera", 2, "Screenshots", 1),
				// Camera/IMG_1 gets 1700000060, IMG_2 gets 1700000120 and Screenshots/IMG_1 gets
				// 1700000180.
				values.put(MediaStore.Images.Media.DATE_MODIFIED, time += 60);
				app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
	}

	static Adapter rows(MyLogInfoActivity logs) {
		Adapter adapter = listOf(logs).getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		// Before the list has an adapter, an empty ArrayAdapter stands in, so waitFor conditions
		// can poll getCount without a null check.
		return adapter == null ? new android.widget.ArrayAdapter<Object>(app(), 0) : adapter;
	}

	static ListView listOf(MyLogInfoActivity logs) {
		return (ListView) logs.findViewById(R.id.logInfoList);
	}

	static int rowOf(MyLogInfoActivity logs, int logId) {
		for (int i = 0; i < rows(logs).getCount(); i++) {
			// Scans every loaded row in order and returns the first row with that log id, or -1
			// when the log is not loaded.
			if (((ProjectDetailedInfo) rows(logs).getItem(i)).getLogInfo().getLogId() == logId) {
				return i;
			}
		}
		return -1;
	}

	/** The list row that holds the view. */
	static View rowOf(View view) {
		// The view must sit inside a ListView row. The loop stops at the ancestor whose parent is
		// the ListView and returns it.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** Taps the search icon of my logs; returns the search screen's Intent. */
	static IntentForResult openSearch(MyLogInfoActivity logs) {
		logs.findViewById(R.id.btnSearch).performClick();
		IntentForResult started = shadowOf(logs).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(99, started.requestCode);
		return started;
	}

	/** Plain POST to the stand-in server with the session that the app holds. */
	static JSONObject api(String file, String method, String... keyValues) throws Exception {
		StringBuilder body = new StringBuilder("api_method=" + method);
		for (String key : new String[] { "sign", "session_id", "version" }) {
			// The sign, session_id and version come from the app's own session map, so the last
			// login decides the user. A missing key is sent as the text "null".
			body.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(MyApplication.application.map.get(key)), "UTF-8"));
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			// Only the values are URL-encoded. Keys are sent as given.
			body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.decoration.example/xcgg/" + file + "_api.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		JSONObject answer = new JSONObject(new String(read(c.getInputStream()), "UTF-8"));
		// Every call must answer with errcode 0, and a failure message shows the whole JSON
		// answer.
		assertEquals(answer.toString(), 0, answer.getInt("errcode"));
		return answer;
	}

	/** The log of my logs (get_log_list) that holds the keyword. */
	static JSONObject myLog(String keyword) throws Exception {
		JSONArray data = api("worker", "get_log_list", "keywords", keyword, "pageIndex", "1", "pageSize", "10")
				.getJSONObject("result").getJSONArray("data");
		// The keyword must match exactly one log among the first ten results, so tests use text
		// that is unique to one log.
		assertEquals(1, data.length());
		return data.getJSONObject(0);
	}

	/** A task item as get_task_by_id now gives it. */
	static JSONObject taskItem(int planId, int progressId) throws Exception {
		JSONArray items = api("worker", "get_task_by_id", "plan_id", String.valueOf(planId)).getJSONArray("result");
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).getInt("progress_id") == progressId) {
				return items.getJSONObject(i);
			}
		}
		// A plan without that progress item fails the test instead of returning null.
		throw new AssertionError("no item " + progressId);
	}

	static HttpURLConnection get(String url) throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/** The full-size picture that the uploads host serves for a log photo's "_tiny" name. */
	static byte[] full(String tinyName) throws Exception {
		// Every "_tiny" in the name is removed to get the full-size path on the uploads host.
		HttpURLConnection c = get("http://uploads.decoration.example/" + tinyName.replace("_tiny", ""));
		assertEquals(200, c.getResponseCode());
		return read(c.getInputStream());
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the whole stream and closes it, so callers get the complete body.
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}

	static void assertArrayEquals(byte[] expected, byte[] actual) {
		// The byte-array assertion is not among this file's static imports, so it is reached
		// through this helper.
		org.junit.Assert.assertArrayEquals(expected, actual);
	}
}
