/*
 * Walks a first start through the screens a user sees, printing the visible texts of each one and
 * asserting only the steps between them. Control passes from one activity to the next through
 * open. open takes the intent the current screen started and builds the next activity from it, so
 * the test follows the app's own navigation. StartTest supplies the shared steps: answering
 * permission requests, the fling that leaves the guide, and the wait for the host status after
 * login.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.LoginActivity;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.NewAccountActivity;
import com.melnevik.smart.activitys.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does, on a first start: guide, permissions, login screen, new account,
 * login, main screen; prints what each screen shows. Run: mvn -q test -Dtest=StartAppTest
 */
public class StartAppTest extends AppTestBase {

	@Test
	public void startAsAUser() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewPager guide = (ViewPager) splash.findViewById(R.id.whatsnew_viewpager);
		show(splash, "guide page 1 of " + guide.getAdapter().getCount());
		// A first start asks for four permissions in turn, and each one is granted here.
		for (int i = 0; i < 4; i++) {
			System.out.println("  asks for " + StartTest.answerPermission(splash, true) + ": allowed");
		}
		for (int page = 1; page < guide.getAdapter().getCount(); page++) {
			guide.setCurrentItem(page);
			System.out.println("  swiped to guide page " + (page + 1));
		}
		// Only the last guide page takes the fling, which is why the pager was moved to that page
		// first.
		assertTrue(StartTest.fling(splash, 300, 100));
		LoginActivity login = open(splash, LoginActivity.class);
		show(login, null);

		login.findViewById(R.id.ll_new_account).performClick();
		NewAccountActivity reg = open(login, NewAccountActivity.class);
		show(reg, null);
		type(reg, R.id.account_user, "13800000000");
		type(reg, R.id.account_password, "secret");
		type(reg, R.id.account_password_again, "secret");
		reg.findViewById(R.id.account_ok).performClick();
		// Registration ends with a toast and the screen closing, which returns the user to the
		// login screen.
		waitForToast(R.string.account_created);
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		assertTrue(reg.isFinishing());

		show(login, "back");
		type(login, R.id.login_edit_account, "13800000000");
		type(login, R.id.login_edit_password, "secret");
		login.findViewById(R.id.bt_login).performClick();
		// open asserts that the login screen started MainActivity, so a failed login stops the
		// test here.
		MainActivity main = open(login, MainActivity.class);
		StartTest.awaitHostStatus(app);
		// Idling the main looper after the status arrives runs posted UI work, such as a dialog,
		// before the screen is printed.
		ShadowLooper.idleMainLooper();
		show(main, null);
		// A dialog may be on top after login; it is printed only when there is one and it is
		// showing.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("  dialog on top:");
			texts(d.getWindow().getDecorView());
		}
	}

	/** Waits for the screen the current one starts and creates it from that intent. */
	private <T extends Activity> T open(Activity from, Class<T> screen) {
		// started waits until from has started an activity and takes that intent, so each call
		// sees the next screen.
		Intent next = StartTest.started(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
		System.out.println("  types \"" + text + "\"");
	}

	private static void show(Activity a, String note) {
		System.out.println("== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\""
				+ (note == null ? "" : " (" + note + ")"));
		texts(a.getWindow().getDecorView());
	}

	/** Prints the texts (or hints of empty fields) of the visible TextViews under v. */
	private static void texts(View v) {
		// Recurses through groups, and prints only leaf views.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i));
			}
		} else if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(new Rect())) {
			TextView t = (TextView) v;
			// An empty field prints its hint in brackets; with neither text nor hint it prints
			// nothing.
			String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() == null ? "" : "[" + t.getHint() + "]";
			if (s.length() > 0) {
				System.out.println("  " + s.replace('\n', ' '));
			}
		}
	}
}
