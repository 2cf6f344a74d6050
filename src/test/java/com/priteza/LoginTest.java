/*
 * Logs in through the real login screen and checks where each attempt lands: the home activity
 * named by the returned intent and the user data and request fields kept in MyApplication, or,
 * when login returns null because no activity was started, the toast shown instead.
 */
package com.priteza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.priteza.constant.MyApplication;
import com.priteza.decorationmanager.manager.ManagerMainFramentActivity;
import com.priteza.decorationmanager.worker.WorkerMainFramentActivity;

import org.junit.Test;

/** The login screen opens each user's home; a wrong password and an empty field are refused. */
public class LoginTest extends AppTestBase {

	@Test
	public void foremanAndWorkerLandOnTheirHomes() {
		Intent home = login("foreman1", "123456");
		assertEquals(ManagerMainFramentActivity.class.getName(), home.getComponent().getClassName());
		MyApplication app = MyApplication.application;
		// The foreman account is expected to have user type c, which is what sends it to the
		// manager home.
		assertEquals("c", app.userInfo.getUserType());
		assertTrue(app.map.get("session_id").toString().length() > 0);
		assertTrue(app.map.containsKey("sign") && app.map.containsKey("version"));

		home = login("worker1", "123456");
		assertEquals(WorkerMainFramentActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("李师傅", app.userInfo.getRealName());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() {
		// null means no home was started; login stopped waiting because a toast appeared.
		assertNull(login("foreman1", "wrong"));
		assertEquals("用户名或密码错误", latestToast());
	}

	@Test
	public void unreachableServerShowsTheErrorNotItsTrace() throws Exception {
		// With the server stopped, the app must show a short network message instead of the
		// exception text; the server is restarted in finally for the tests that follow.
		stopServer();
		try {
			assertNull(login("foreman1", "123456"));
			assertEquals("网络异常", latestToast());
		} finally {
			startServer();
		}
	}

	@Test
	public void emptyFieldIsRefused() {
		assertNull(login("foreman1", ""));
		assertEquals("请输入用户名和密码", latestToast());
	}
}
