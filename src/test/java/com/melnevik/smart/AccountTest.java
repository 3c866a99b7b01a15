package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.ForgotPasswordActivity;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.activitys.NewAccountActivity;
import com.melnevik.smart.activitys.SetUpWifiActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import tsvClient.pkg.StandinHost;
import tsvClient.pkg.clientJNI;

/** New account, forgotten password and host Wi-Fi setup, opened from LoginActivity. */
public class AccountTest extends AppTestBase {

	/** Presses a button of the login screen and opens the screen it starts. */
	private <T extends Activity> T openFrom(LoginActivity login, int button, Class<T> screen) {
		login.findViewById(button).performClick();
		// The click only records the start request; the screen is then built from that recorded
		// intent, so it gets the same extras.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private void submit(Activity a, int toast) {
		a.findViewById(R.id.account_ok).performClick();
		waitForToast(toast);
	}

	@Test
	public void newAccountLogsIn() {
		LoginActivity login = LoginTest.open();
		NewAccountActivity reg = openFrom(login, R.id.ll_new_account, NewAccountActivity.class);
		fill(reg, R.id.account_user, "frank");
		// Only the user name is set, so the form reports missing fields; the next step checks that
		// passwords differing only in letter case count as a mismatch.
		submit(reg, R.string.account_fill_all);
		fill(reg, R.id.account_password, "secret");
		fill(reg, R.id.account_password_again, "secreT");
		submit(reg, R.string.account_password_mismatch);
		fill(reg, R.id.account_password_again, "secret");
		submit(reg, R.string.account_created);
		assertTrue(reg.isFinishing());

		// A second registration under the same name must fail.
		reg = openFrom(login, R.id.ll_new_account, NewAccountActivity.class);
		fill(reg, R.id.account_user, "frank");
		fill(reg, R.id.account_password, "x");
		fill(reg, R.id.account_password_again, "x");
		submit(reg, R.string.account_create_fail);

		LoginTest.logIn(login, "frank", "secret");
		assertEquals(MainActivity.class.getName(), StartTest.started(login).getComponent().getClassName());
		StartTest.awaitHostStatus(app);
	}

	@Test
	public void forgottenPassword() {
		ForgotPasswordActivity f = openFrom(LoginTest.open(), R.id.forget_passwd_button, ForgotPasswordActivity.class);
		fill(f, R.id.account_user, "gina");
		submit(f, R.string.account_unknown_user);
		LoginTest.register("gina");
		submit(f, R.string.account_reset_done);
		assertEquals(0xE008, clientJNI.TSV_C_Login(Constant.SERVER_ADDR, Constant.SERVER_PORT, "gina", "pw",
				new long[1], 5000, new long[1]));
	}

	@Test
	public void hostWifiSetup() throws Exception {
		SetUpWifiActivity w = openFrom(LoginTest.open(), R.id.setup_wifi_button, SetUpWifiActivity.class);
		fill(w, R.id.wifi_password, "secret");
		submit(w, R.string.account_wifi_ssid_empty);
		fill(w, R.id.wifi_ssid, "Home");
		submit(w, R.string.account_wifi_no_host);
		MyAppContext.lanIpaddr = "host.lan";
		try {
			submit(w, R.string.account_wifi_sent);
		} finally {
			// lanIpaddr is static, so it is cleared even when the wait fails, and later tests do
			// not see a host address.
			MyAppContext.lanIpaddr = null;
		}
		Field values = StandinHost.class.getDeclaredField("values");
		values.setAccessible(true);
		assertEquals("[\"Home\",\"secret\"]", ((Map<?, ?>) values.get(host)).get(224).toString());
	}
}
