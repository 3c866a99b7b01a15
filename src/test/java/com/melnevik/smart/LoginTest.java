/*
 * Drives LoginActivity through refused and accepted logins and through the "remember me" box,
 * checking what it keeps in the iwt_login_set preferences. Accounts are registered on the server
 * through clientJNI with the password "pw". logIn() fills in the form and runs the posted work,
 * and a successful login shows up as MainActivity being started. register() is also used by
 * MainPageTest.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tsvClient.pkg.clientJNI;

/** LoginActivity (empty fields, wrong password, success) and "remember me". */
public class LoginTest extends AppTestBase {

	static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Types the id and password into the login screen and presses "Log in". */
	static void logIn(LoginActivity a, String user, String pwd) {
		((EditText) a.findViewById(R.id.login_edit_account)).setText(user);
		((EditText) a.findViewById(R.id.login_edit_password)).setText(pwd);
		a.findViewById(R.id.bt_login).performClick();
		// Runs the work the click posted to the main looper before the caller checks toasts or
		// started screens.
		ShadowLooper.idleMainLooper();
	}

	static void register(String user) {
		clientJNI.TSV_C_RegisterUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, user, "pw", 5000);
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("iwt_login_set", Context.MODE_PRIVATE);
	}

	private void assertOpensMain(LoginActivity a) {
		assertEquals(MainActivity.class.getName(), StartTest.started(a).getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefusedThenLoginOpensMain() {
		register("carol");
		// A password saved beforehand must be gone after a login without remember me.
		prefs().edit().putString("password", "old").commit();
		LoginActivity a = open();
		logIn(a, "carol", "");
		waitFor("empty-field toast", new Callable<Boolean>() {
			public Boolean call() {
				// The empty-field toast is a literal text, not a string resource.
				return "Please enter id and password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		logIn(a, "carol", "bad");
		waitForToast(R.string.toast_login_wrong_info);
		assertTrue("the form is back", a.findViewById(R.id.bt_login).isShown());
		assertNull(shadowOf(a).peekNextStartedActivity());
		logIn(a, "carol", "pw");
		assertOpensMain(a);
		assertTrue(app.isLogin());
		// Waits for the host status to arrive before comparing GUIDs.
		StartTest.awaitHostStatus(app);
		assertEquals(host.getGuid(), app.getCurrentNode().getGUID());
		assertEquals("carol", prefs().getString("username", null));
		assertNull("not kept without remember me", prefs().getString("password", null));
	}

	@Test
	public void rememberMeKeepsThePasswordAndFillsTheForm() {
		register("dave");
		LoginActivity b = open();
		// With nothing saved, the account field starts empty.
		assertEquals("", ((EditText) b.findViewById(R.id.login_edit_account)).getText().toString());
		// Ticks remember me before logging in, so the password is saved.
		b.findViewById(R.id.rememberme).performClick();
		logIn(b, "dave", "pw");
		assertOpensMain(b);
		StartTest.awaitHostStatus(app);
		assertEquals("pw", prefs().getString("password", null));

		LoginActivity c = open();
		assertEquals("dave", ((EditText) c.findViewById(R.id.login_edit_account)).getText().toString());
		assertEquals("pw", ((EditText) c.findViewById(R.id.login_edit_password)).getText().toString());
		CheckBox remember = (CheckBox) c.findViewById(R.id.rememberme);
		assertTrue(remember.isChecked());
		remember.performClick();
		// With a default of true, a false here can only come from a stored value, written when the
		// box was unticked.
		assertFalse(prefs().getBoolean("autologin", true));
		assertNull(prefs().getString("password", null));
	}

	/** 0xE007 (the account has a session elsewhere) and 0xE008 (which drops a remembered password). */
	@Test
	public void loginErrorCodes() {
		register("erin");
		// Logging erin in directly through clientJNI gives the account a live session before the
		// screen tries to log in.
		clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, "erin", "pw", new long[1], 5000, new long[1]);
		// With autologin and both fields saved the form is prefilled, so pressing Log in alone
		// submits erin and pw.
		prefs().edit().putString("username", "erin").putString("password", "pw").putBoolean("autologin", true).commit();
		LoginActivity a = open();
		a.findViewById(R.id.bt_login).performClick();
		waitForToast(R.string.toast_login_already);
		assertFalse(app.isLogin());
		logIn(a, "erin", "bad");
		waitForToast(R.string.toast_login_wrong_info);
		// The wrong password drops the saved password but keeps the user name.
		assertEquals("erin", prefs().getString("username", null));
		assertNull(prefs().getString("password", null));
	}
}
