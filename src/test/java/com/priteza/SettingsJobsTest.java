/*
 * Drives the settings screen in Robolectric with native graphics, reached the way a user would:
 * log in, open the home that matches the user type, and tap its gear. Helpers post straight to the
 * server with the app's own sign, session and version, fetch files, answer the system crop screen
 * and draw one-colour test pictures. Tests then check both the screens and what the server now
 * holds. The version tests swap the server's seed data and restart it, restoring it in finally
 * blocks, and the static home field carries the last home opened into the log-out checks.
 */
package com.priteza;

import static com.priteza.WorkerLogJobsTest.device;
import static com.priteza.WorkerLogJobsTest.fileOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.ChangePwdActivity;
import com.priteza.decorationmanager.CustomDialog;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;
import com.priteza.decorationmanager.manager.ManagerMainActivity;
import com.priteza.decorationmanager.manager.ManagerMainFramentActivity;
import com.priteza.decorationmanager.worker.MyLogInfoActivity;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings screen, opened from a home's gear, against the stand-in server: profile, avatar,
 * new version, password and log out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest extends AppTestBase {
	/**
	 * Set by openSettings so that log out can be checked to finish the home. Being static, it
	 * holds the latest home opened.
	 */
	static Activity home;

	/**
	 * A mounted card is needed for the camera's output file and the downloaded package, both of
	 * which live under external storage.
	 */
	@Before
	public void phone() {
		// 手机的存储卡和媒体库
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		device();
	}

	/** Logs in, opens the home and taps its gear; returns the settings screen once its profile came in. */
	static SettingActivity openSettings(String user, String password) {
		// login returns the intent the login screen would start. User type "c" picks the manager
		// home and any other type the worker home, and the assert checks that the app chose the
		// same one.
		Intent intent = login(user, password);
		Class<? extends Activity> type = "c".equals(app().userInfo.getUserType())
				? ManagerMainFramentActivity.class : WorkerMainFramentActivity.class;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		home = start(type, intent);
		home.findViewById(R.id.imgSetting).performClick();
		// The gear starts SettingActivity with a plain start. The test reads that intent from the
		// shadow and launches the screen itself.
		Intent gear = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), gear.getComponent().getClassName());
		return start(SettingActivity.class, gear);
	}

	static MyApplication app() {
		return MyApplication.application;
	}

	/** A plain POST to the stand-in server with the app's session. */
	static JSONObject post(String api, String method, String... extras) throws Exception {
		// Builds a form-encoded body: the method first, then sign, session_id and version from the
		// app's map (empty when absent), then the extras.
		StringBuilder body = new StringBuilder("api_method=" + method);
		for (String key : new String[] { "sign", "session_id", "version" }) {
			Object value = app().map.get(key);
			body.append('&').append(key).append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
		}
		// Extras are read as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			body.append('&').append(extras[i]).append('=').append(URLEncoder.encode(extras[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL("https://api.decoration.example/xcgg/" + api + ".php").openConnection();
		// setDoOutput turns the request into a POST whose body is written next.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The reply is decoded as UTF-8 JSON. For an error status, HttpURLConnection throws from
		// getInputStream.
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static byte[] get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 gives null instead of an exception.
		if (conn.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = conn.getInputStream()) {
			return in.readAllBytes();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static PopupWindow popup() {
		// Robolectric records the popups the app shows, and this returns the last one.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** What the crop screen does: a 320x320 square of the picture at the intent's Uri, returned as "data". */
	static void answerCrop(SettingActivity settings, Uri picture) throws Exception {
		// Checks that the app asked the crop action for exactly the picked picture at 320 px wide.
		// It then answers as the crop screen does, with a bitmap under "data".
		IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picture, crop.intent.getData());
		assertEquals(320, crop.intent.getIntExtra("outputX", 0));
		Bitmap picked;
		try (InputStream in = new FileInputStream(picture.getPath())) {
			picked = BitmapFactory.decodeStream(in);
		}
		// The image is scaled, not cropped: a 200x150 picture becomes 320x320. That is enough for
		// the colour check, since the picture is one colour.
		Bitmap square = Bitmap.createScaledBitmap(picked, 320, 320, true);
		shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
	}

	static void writePicture(File file, int colour) throws Exception {
		// Creates the folders first, then fills a 200x150 bitmap with one colour and saves it as
		// PNG. Any pixel of any resize therefore shows that colour.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Waits until the server holds a new avatar; checks its _80x80 copy shows the colour; returns its name. */
	static String serverAvatar(String old, int colour) throws Exception {
		// An array of one, so the lambda can hand back the last name it read.
		String[] img = new String[1];
		waitFor(() -> {
			try {
				// Polls the profile until the image name differs from old, which marks the upload
				// as done.
				img[0] = post("user_api", "user_center").getJSONObject("result").getString("img");
				return !img[0].equals(old);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(img[0], app().userInfo.getUserImg());
		BufferedImage thumb = ImageIO.read(new ByteArrayInputStream(
				get("http://uploads.mp.sample.example/user/face/" + img[0].replace(".", "_80x80."))));
		assertEquals(80, thumb.getWidth());
		assertEquals(80, thumb.getHeight());
		// Compares the centre pixel (40, 40) without alpha: the 0xffffff mask keeps RGB only, so
		// opaque red 0xffff0000 is compared as 0xff0000.
		assertEquals(colour & 0xffffff, thumb.getRGB(40, 40) & 0xffffff);
		return img[0];
	}

	@Test
	public void profileShowsNameAvatarAndMyLogsForWorkersOnly() {
		SettingActivity settings = openSettings("worker1", "123456");
		assertEquals("个人设置", text(settings, R.id.tvTitle));
		assertEquals("李师傅", text(settings, R.id.tvUserName));
		// 头像：服务器上 f2.png 的 80x80 缩略图
		ImageView avatar = (ImageView) settings.findViewById(R.id.imgUser);
		// A width of 80 shows that the server's 80x80 thumbnail was decoded into the view.
		waitFor(() -> {
			Drawable d = avatar.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 80;
		});
		View myLog = settings.findViewById(R.id.relativeMyLog);
		// The my-logs row is visible and opens MyLogInfoActivity for the worker. For the foreman
		// it is gone.
		assertEquals(View.VISIBLE, myLog.getVisibility());
		myLog.performClick();
		assertEquals(MyLogInfoActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

		// openSettings logs in again, which switches the user within one test.
		settings = openSettings("foreman1", "123456");
		assertEquals("张工长", text(settings, R.id.tvUserName));
		assertEquals(View.GONE, settings.findViewById(R.id.relativeMyLog).getVisibility());
	}

	@Test
	public void avatarFromGalleryAndCameraIsCroppedAndKeptByTheServer() throws Exception {
		SettingActivity settings = openSettings("worker1", "123456");
		String before = app().userInfo.getUserImg();

		// 相册
		settings.findViewById(R.id.imgUser).performClick();
		idle();
		// Tapping the avatar shows a popup with gallery and camera buttons, and choosing one
		// dismisses it.
		assertTrue(popup().isShowing());
		popup().getContentView().findViewById(R.id.btnPhoto).performClick();
		idle();
		assertFalse(popup().isShowing());
		IntentForResult gallery = shadowOf(settings).getNextStartedActivityForResult();
		// The gallery is asked through ACTION_PICK on the media store's images. The answer's Uri
		// points at a file written here, and the app must then ask to crop that same Uri.
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		File picked = new File(settings.getCacheDir(), "picked.png");
		writePicture(picked, Color.RED);
		shadowOf(settings).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		answerCrop(settings, Uri.fromFile(picked));
		String fromGallery = serverAvatar(before, Color.RED);

		// 取消拍照：不裁剪
		settings.findViewById(R.id.imgUser).performClick();
		idle();
		popup().getContentView().findViewById(R.id.btnPictures).performClick();
		idle();
		// Cancelling the camera with null data must not lead to a crop request. The next started
		// intent is either absent or something other than crop.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		IntentForResult after = shadowOf(settings).getNextStartedActivityForResult();
		assertTrue(after == null || !"com.android.camera.action.CROP".equals(after.intent.getAction()));

		// 拍照：相机把照片写到 EXTRA_OUTPUT，不带 data 返回
		settings.findViewById(R.id.imgUser).performClick();
		idle();
		popup().getContentView().findViewById(R.id.btnPictures).performClick();
		idle();
		IntentForResult camera = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = fileOf((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "faceImage.png"), photo);
		writePicture(photo, Color.BLUE);
		// With no intent in the reply, the app must take the picture from the output file and crop
		// that Uri.
		shadowOf(settings).receiveResult(camera.intent, Activity.RESULT_OK, null);
		answerCrop(settings, Uri.fromFile(photo));
		// Compares against the gallery avatar, so a second upload is needed, this time blue.
		String fromCamera = serverAvatar(fromGallery, Color.BLUE);

		// 工长的延期申请列表显示工人的新头像
		login("foreman1", "123456");
		// As the foreman, the first delay request in the list must carry the worker's name and the
		// avatar from the camera.
		JSONArray delays = post("foreman_api", "relay_progress_list").getJSONArray("result");
		assertEquals("李师傅", delays.getJSONObject(0).getString("user_name"));
		assertEquals(fromCamera, delays.getJSONObject(0).getString("img"));
	}

	@Test
	public void newVersionDialogDownloadsTheServersPackage() {
		SettingActivity settings = openSettings("worker1", "123456");
		// 打开时静默检测：服务器有 1.5（versionCode 2），本机 versionCode 1
		waitFor(() -> settings.findViewById(R.id.relativeNewVersion).getVisibility() == View.VISIBLE);
		// Tapping the check row shows the custom dialog with the version, its notes and two
		// buttons, read in that order.
		settings.findViewById(R.id.relativeCheckedVersion).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = String.join(" | ", texts(dialog.getWindow().getDecorView()));
		assertEquals("发现新版本：1.5 | 修复若干问题，优化日志图片上传。 | 下次再说 | 立即升级", shown);

		// Confirming closes the dialog and starts the download under a progress dialog.
		dialog.findViewById(R.id.relativeConfirm).performClick();
		idle();
		assertFalse(dialog.isShowing());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> "下载新版本失败".equals(latestToast()));
		// 包已下载完（进度到头），但签名与本机不符：删掉，不安装
		assertTrue(progress.getMax() > 0);
		assertEquals(progress.getMax(), progress.getProgress());
		assertFalse(progress.isShowing());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "TTS.apk").exists());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void aNewerVersionDownloadsItsOwnPackage() throws Exception {
		// 服务器上的新版本是 1.7（versionCode 3），没有 1.5
		String stubs = System.getProperty("stubs.dir", "stubs");
		Path other = Path.of("target/stubs-1.7");
		Files.createDirectories(other.resolve("server"));
		Files.copy(Path.of(stubs, "server/StandInServer.java"), other.resolve("server/StandInServer.java"),
				StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(other.resolve("seed.txt"),
				Files.readString(Path.of(stubs, "seed.txt")).replace("version|2|1.5|", "version|3|1.7|"));
		// The server is stopped before stubs.dir changes and started after it, so it runs on the
		// new folder.
		stopServer();
		System.setProperty("stubs.dir", other.toString());
		try {
			startServer();
			SettingActivity settings = openSettings("worker1", "123456");
			waitFor(() -> settings.findViewById(R.id.relativeNewVersion).getVisibility() == View.VISIBLE);
			settings.findViewById(R.id.relativeCheckedVersion).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
			ShadowDialog.getLatestDialog().findViewById(R.id.relativeConfirm).performClick();
			idle();
			ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
			waitFor(() -> "下载新版本失败".equals(latestToast()));
			// 1.7 的包下载完了（签名不符才不安装）
			assertTrue(progress.getMax() > 0);
			assertEquals(progress.getMax(), progress.getProgress());
		} finally {
			// Puts the original folder back and restarts the server even when the test fails, so
			// later tests see version 1.5 again.
			stopServer();
			System.setProperty("stubs.dir", stubs);
			startServer();
		}
	}

	@Test
	public void alreadyLatestWhenTheServerHoldsNoNewerVersion() {
		Context context = RuntimeEnvironment.getApplication();
		// Raising the installed versionCode to 2 matches the server's, so the server holds nothing
		// newer.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
		// Records the threads alive before the screen opens. Any new thread named Thread-… is
		// taken as a version check still running.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		SettingActivity settings = openSettings("worker1", "123456");
		settings.findViewById(R.id.relativeCheckedVersion).performClick();
		waitFor(() -> "已经是最新版本了".equals(latestToast()));
		// 打开时的静默检测可能在点击之后才回来，也会提示：等两次检测都结束，提示不留到下一个测试的登录
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
		idle();
		// With no newer version, the new-version mark stays gone and no update dialog is shown.
		assertEquals(View.GONE, settings.findViewById(R.id.relativeNewVersion).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
	}

	static ChangePwdActivity openChangePwd(SettingActivity settings) {
		settings.findViewById(R.id.relativeChangePassword).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChangePwdActivity.class.getName(), intent.getComponent().getClassName());
		return start(ChangePwdActivity.class, intent);
	}

	static void typePasswords(Activity change, String old, String password, String confirm) {
		((TextView) change.findViewById(R.id.etOldPassword)).setText(old);
		((TextView) change.findViewById(R.id.etPassword)).setText(password);
		((TextView) change.findViewById(R.id.etConfirmPassword)).setText(confirm);
		change.findViewById(R.id.btnChangePwd).performClick();
	}

	@Test
	public void changedPasswordReplacesTheOldOne() {
		ChangePwdActivity change = openChangePwd(openSettings("worker2", "123456"));
		assertEquals("修改密码", text(change, R.id.tvTitle));
		// worker2 is used only by this test in this file, so worker1 keeps 123456 for the others.
		typePasswords(change, "123456", "654321", "654321");
		waitFor(change::isFinishing);
		assertEquals("修改密码成功", latestToast());

		// After the change, the old password is refused: login gives null along with the error
		// toast.
		assertNull(login("worker2", "123456"));
		assertEquals("用户名或密码错误", latestToast());
		assertEquals(WorkerMainFramentActivity.class.getName(), login("worker2", "654321").getComponent().getClassName());
	}

	@Test
	public void passwordChangeRefusesAMismatchAndAWrongOldPassword() throws Exception {
		ChangePwdActivity change = openChangePwd(openSettings("worker1", "123456"));
		// A mismatch is caught on the device, so its toast is already there right after the tap.
		typePasswords(change, "123456", "654321", "654322");
		assertEquals("两次输入的新密码不一致", latestToast());

		// A wrong old password is refused by the server, and the screen stays open.
		typePasswords(change, "111111", "654321", "654321");
		waitFor(() -> "原密码错误".equals(latestToast()));
		assertFalse(change.isFinishing());
		// With the server stopped, the request fails with the network error toast, and finally
		// restarts the server.
		stopServer();
		try {
			typePasswords(change, "123456", "654321", "654321");
			waitFor(() -> "网络异常".equals(latestToast()));
		} finally {
			startServer();
		}
		// worker1 still logs in with the original password, so none of the three tries changed it.
		assertEquals(WorkerMainFramentActivity.class.getName(), login("worker1", "123456").getComponent().getClassName());
	}

	@Test
	public void logoutEndsTheSessionAndShowsLoginWithTheUserName() throws Exception {
		SettingActivity settings = openSettings("foreman1", "123456");
		ChangePwdActivity change = openChangePwd(settings);
		// Keeps the session to try it again after log out. The push alias is "1" while logged in.
		String session = app().map.get("session_id").toString();
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("1", context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
		// A manager screen opened separately must also be finished by log out.
		ManagerMainActivity older = start(ManagerMainActivity.class, new Intent(context, ManagerMainActivity.class));

		// Log out must finish every open screen, empty the app's map and blank the push alias.
		settings.findViewById(R.id.btnSignout).performClick();
		waitFor(settings::isFinishing);
		assertEquals("退出成功!", latestToast());
		assertTrue(home.isFinishing());
		assertTrue(change.isFinishing());
		assertTrue(older.isFinishing());
		assertTrue(app().map.isEmpty());
		assertEquals("", context.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));

		// 旧会话在服务器上已失效
		app().map.put("session_id", session);
		assertEquals(10002, post("user_api", "user_center").getInt("errcode"));

		// Log out opens the login screen with the last user name and password already filled in.
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = start(LoginActivity.class, next);
		assertEquals("foreman1", text(login, R.id.etUserName));
		assertEquals("123456", text(login, R.id.etPassword));
	}
}
