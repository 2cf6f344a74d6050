/*
 * Makes the app's crash handler and its upload-error reporting run, then reads back where each
 * report went: the server's numbered app_log files, fetched one after another, or log files in the
 * app's files directory. crash installs a SecurityManager that turns the handler's System.exit
 * into a recorded status, so the test JVM keeps running and the status can be asserted. Tests that
 * stop the server restart it in a finally block, because AppTestBase starts it only once per class
 * and later tests in the class still need it.
 */
package com.priteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.priteza.crash.CrashExceptionHandler;
import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;
import com.priteza.decorationmanager.SettingActivity;
import com.priteza.decorationmanager.worker.MyLogInfoActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

/**
 * Crash reports and upload-error reports go to the server (user_api app_log), or to a local file when
 * the server can't be reached.
 */
public class CrashReportTest extends AppTestBase {

	/** Refuses System.exit (the crash handler ends with it) and remembers the status; allows all else. */
	static class NoExit extends SecurityManager {
		/**
		 * Statuses passed to System.exit, in the order they were asked for; read only after the
		 * crashing thread has been joined.
		 */
		final List<Integer> exits = new ArrayList<Integer>();

		@Override
		public void checkExit(int status) {
			// Recording comes before the throw, so the status is kept even though the
			// SecurityException makes exit end abruptly on the crashing thread instead of stopping
			// the JVM.
			exits.add(status);
			throw new SecurityException("exit " + status);
		}

		/**
		 * Both checkPermission overloads are empty so that installing this manager blocks nothing
		 * else, including the later setSecurityManager call that puts the previous manager back.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}
	}

	/** Throws an exception nobody catches on a thread of the app; returns the exit statuses the handler asked for. */
	@SuppressWarnings("removal")
	static List<Integer> crash(String marker) throws Exception {
		// Fails early if the app has not made its handler the JVM-wide default, since the thread
		// started below relies on that default.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
		SecurityManager old = System.getSecurityManager();
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			// The new thread sets no handler of its own, so its exception goes to the default
			// handler.
			Thread thread = new Thread(() -> {
				throw new IllegalStateException(marker);
			});
			thread.start();
			// The handler runs on the crashing thread, so once join returns its exit attempt has
			// been recorded; the 30-second limit keeps a hanging handler from blocking the run.
			thread.join(30000);
		} finally {
			// Restored in finally so that a failed join cannot leave exit refused for the rest of
			// the JVM.
			System.setSecurityManager(old);
		}
		return noExit.exits;
	}

	/** The reports that the server holds (app_log/1.log, 2.log ...). */
	static String serverReports() throws Exception {
		StringBuilder all = new StringBuilder();
		byte[] report;
		// Stops at the first number whose get returns null, so the numbering must have no gaps;
		// with no reports the loop ends at once and the result is empty.
		for (int n = 1; (report = SettingsJobsTest.get("http://api.crashlog.example/app_log/" + n + ".log")) != null; n++) {
			all.append(new String(report, StandardCharsets.UTF_8));
		}
		return all.toString();
	}

	/** The local report files whose names start with prefix, joined. */
	static String localReports(String prefix) throws Exception {
		StringBuilder all = new StringBuilder();
		File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles();
		// listFiles returns null when the directory cannot be listed; that case counts as no files
		// and gives an empty string.
		for (File f : files == null ? new File[0] : files) {
			// The prefixes passed in end with a space, so only file names that carry that space
			// before the rest of the name match.
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".log")) {
				all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		return all.toString();
	}

	@Test
	public void uncaughtExceptionIsReportedAndTheAppRestarts() throws Exception {
		login("worker1", "123456");
		List<Integer> exits = crash("crash-marker-sent");
		// Exactly one exit call, with status 10.
		assertEquals(List.of(10), exits);
		String reports = serverReports();
		assertTrue(reports, reports.contains("java.lang.IllegalStateException: crash-marker-sent"));
		assertTrue(reports, reports.contains("type=2\n") && reports.contains("client_version=1.6\n"));
		// An empty result means no local crash file was written, because the report reached the
		// server.
		assertEquals("", localReports("crash- "));
		// 1 秒后由 MainActivity（登录页的别名）重启，进程被结束
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The restart is an alarm whose PendingIntent holds the intent to be started; the next
		// scheduled alarm is taken to be that restart.
		Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(context.getPackageName() + ".MainActivity", restart.getComponent().getClassName());
		// The alias must resolve to LoginActivity through the package manager.
		assertEquals(LoginActivity.class.getName(),
				context.getPackageManager().resolveActivity(restart, 0).activityInfo.targetActivity);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void uploadErrorOfAScreenIsReported() throws Exception {
		SettingActivity settings = SettingsJobsTest.openSettings("worker1", "123456");
		// 会话在服务器上失效（如在别处退出）后打开"我的日志"
		SettingsJobsTest.post("user_api", "logout");
		settings.findViewById(R.id.relativeMyLog).performClick();
		// Robolectric records started activities instead of launching them, so the log screen is
		// started here from the intent that settings asked for.
		MyLogInfoActivity logs = start(MyLogInfoActivity.class, shadowOf(settings).getNextStartedActivity());
		// Polls the server until the report arrives; the checked exception from serverReports is
		// wrapped because BooleanSupplier cannot throw it.
		waitFor(() -> {
			try {
				return serverReports().contains("获得我的日志数据错误");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(serverReports().contains("登录状态异常"));
		assertEquals("", localReports("uploadError- "));
		waitFor(() -> "登陆失效，请重新登陆".equals(latestToast()));
		assertEquals(LoginActivity.class.getName(), shadowOf(logs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reportsAreKeptInLocalFilesWhenTheServerIsDown() throws Exception {
		SettingActivity settings = SettingsJobsTest.openSettings("worker1", "123456");
		// With the server down, both the crash report and the upload-error report must fall back
		// to local files.
		stopServer();
		try {
			assertEquals(List.of(10), crash("crash-marker-down"));
			// Local crash files are checked for a msg= field holding the exception line, a
			// different layout from the server's type= and client_version= lines.
			assertTrue(localReports("crash- ").contains("msg=java.lang.IllegalStateException: crash-marker-down"));

			settings.findViewById(R.id.relativeMyLog).performClick();
			start(MyLogInfoActivity.class, shadowOf(settings).getNextStartedActivity());
			waitFor(() -> {
				try {
					return localReports("uploadError- ").contains("msg=");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			// Local upload-error files carry the version as appVersion= followed by a semicolon.
			assertTrue(localReports("uploadError- ").contains("appVersion=1.6;"));
		} finally {
			startServer();
		}
	}
}
