package com.priteza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.priteza.decorationmanager.LoginActivity;
import com.priteza.decorationmanager.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against a fresh stand-in server (stubs/server) for each test class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		String stubs = System.getProperty("stubs.dir", "stubs");
		String certs = System.getProperty("certs.dir", "target/certs");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				stubs + "/server/StandInServer.java", stubs + "/seed.txt", certs + "/server.p12");
		pb.redirectErrorStream(true);
		server = pb.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String line;
		while ((line = out.readLine()) != null && !line.contains("StandInServer ready")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("stand-in server did not start");
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/** Idles the main looper until the condition holds, while background threads work. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity that the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller.get();
	}

	/** Logs in through the login screen's own views and returns the intent of the home it opened. */
	public static Intent login(String userName, String password) {
		LoginActivity login = start(LoginActivity.class, null);
		((TextView) login.findViewById(R.id.etUserName)).setText(userName);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		// 之前留下的 toast 不能提前结束等待
		ShadowToast.reset();
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> login.isFinishing() || ShadowToast.getLatestToast() != null);
		return nextStarted();
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Every text that the view tree shows, in order. */
	public static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		collect(view, list);
		return list;
	}

	private static void collect(View view, List<String> list) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			list.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), list);
			}
		}
	}

	/**
	 * A user's pull-up on the list as the screen lays it out: scroll to the end, then drag up from near the
	 * bottom edge over most of the list's height, a frame between moves, and let go.
	 */
	public static void pullUp(ListView list) {
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		frame();
		int x = list.getWidth() / 2, from = list.getHeight() - 10, to = list.getHeight() / 10;
		long t = SystemClock.uptimeMillis();
		touch(list, t, 0, MotionEvent.ACTION_DOWN, x, from);
		for (int i = 1; i <= 8; i++) {
			touch(list, t, i, MotionEvent.ACTION_MOVE, x, from - (from - to) * i / 8);
		}
		touch(list, t, 9, MotionEvent.ACTION_UP, x, to);
	}

	/** A user's pull-down from the top of the list, a frame between moves, and let go. */
	public static void pullDown(ListView list) {
		int x = list.getWidth() / 2, to = list.getHeight() * 9 / 10;
		long t = SystemClock.uptimeMillis();
		touch(list, t, 0, MotionEvent.ACTION_DOWN, x, 10);
		for (int i = 1; i <= 8; i++) {
			touch(list, t, i, MotionEvent.ACTION_MOVE, x, 10 + (to - 10) * i / 8);
		}
		touch(list, t, 9, MotionEvent.ACTION_UP, x, to);
	}

	/** The gesture's load fails, the server being down; the server comes back afterwards. */
	public static void failWhileServerIsDown(Runnable gesture) throws Exception {
		stopServer();
		try {
			ShadowToast.reset();
			gesture.run();
			waitFor(() -> latestToast() != null);
		} finally {
			startServer();
		}
	}

	private static void touch(View view, long downTime, int frame, int action, int x, int y) {
		MotionEvent e = MotionEvent.obtain(downTime, downTime + frame * 16, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		frame();
	}

	/** One frame of the screen: the clock moves on and the views lay out again. */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	public static String screenText(Activity activity) {
		return String.join(" | ", texts(activity.getWindow().getDecorView()));
	}
}
