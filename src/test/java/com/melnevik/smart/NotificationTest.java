/*
 * Checks that host events surface as posted notifications whose text matches, with a dialog for
 * the alarm case, and that the alarm notification's content intent opens ShowNotificationActivity
 * with the event's text. A second test builds that screen from an intent and presses its SMS,
 * camera and back buttons. The camera button is pressed first logged out, then logged in without
 * and with the camera component registered. Both tests use AppTestBase's app, host, login and
 * waitFor, and read notifications from the shadow NotificationManager.
 */
package com.melnevik.smart;

import static com.melnevik.smart.MainPageTest.dialogSays;
import static com.melnevik.smart.MainPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MainActivity;
import com.melnevik.smart.activitys.ShowNotificationActivity;
import com.melnevik.smart.activitys.SplashActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Host events become notifications and dialogs; the notification screen's buttons, camera included. */
public class NotificationTest extends AppTestBase {

	/**
	 * Every notification posted so far, read from Robolectric's shadow of the system
	 * NotificationManager.
	 */
	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The notification whose text is s, once there is one. */
	private Notification notification(final String s) {
		// A one-element array lets the anonymous Callable hand its match back, since it may only
		// capture final locals.
		final Notification[] n = new Notification[1];
		waitFor("notification " + s, new Callable<Boolean>() {
			public Boolean call() {
				for (Notification x : notifications()) {
					// String.valueOf turns a missing EXTRA_TEXT into "null", so a notification
					// without text never equals s; when several match, the last one in the list is
					// kept.
					if (s.equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
						n[0] = x;
					}
				}
				// True once a match has been recorded; this is the condition handed to waitFor.
				return n[0] != null;
			}
		});
		return n[0];
	}

	@Test
	public void alarmEventShowsNotificationAndDialog() {
		login(MainPageTest.USER);
		Robolectric.buildActivity(MainActivity.class).setup();
		String g = host.getGuid();
		// The sixth value is the host's own GUID, so the expected text starts with it, then CRLF
		// and the zone name "Gate;2".
		host.notifyApp("[208,[3,0,8,0,\"Gate;2\",\"" + g + "\",1700000000,0,\"x=1;y\"]]");
		String alarm = g + "\r\nGate;2:" + app.getString(R.string.detect_move) + " " + app.getString(R.string.alarm);
		Notification n = notification(alarm);
		waitFor("alarm dialog", dialogSays(alarm));
		// Pressing the notice's OK must dismiss the dialog, which the next line checks on the same
		// latest dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_notice_ok).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A host event (type 2, here the stand-in's own after arming) is a notice without a dialog.
		host.answer(101, "[101,[1]]");
		notification(g + "\r\n" + app.getString(R.string.awayarm));
		// The latest dialog is still the dismissed one, so the arming notice opened no dialog of
		// its own.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A payload without all its keys shows nothing.
		app.sendBroadcast(new Intent("com.melnevik.action.TSV_ALARM").putExtra("payload", "type=3;resv1=0".getBytes()));
		// The count is taken before idling the main looper, so anything the broadcast posts
		// afterwards would change it.
		int shown = notifications().size();
		ShadowLooper.idleMainLooper();
		assertEquals(shown, notifications().size());

		// Tapping the alarm notification opens its text; "enter main" opens the main screen.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		ShowNotificationActivity s = Robolectric.buildActivity(ShowNotificationActivity.class, tap).setup().get();
		// On screen a newline follows the zone's colon, whereas the notification text has none.
		assertEquals(g + "\r\nGate;2:\n" + app.getString(R.string.detect_move) + " " + app.getString(R.string.alarm),
				text(s, R.id.tv_pushcontent));
		assertEquals(View.INVISIBLE, s.findViewById(R.id.bt_sendmessage).getVisibility());
		s.findViewById(R.id.bt_entermain).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	public void notificationScreenButtons() {
		Intent i = new Intent(app, ShowNotificationActivity.class).putExtra("message", "Code:1234567").putExtra("specialtype", 1);
		ShowNotificationActivity s = Robolectric.buildActivity(ShowNotificationActivity.class, i).setup().get();
		s.findViewById(R.id.bt_sendmessage).performClick();
		Intent sms = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The body joins the requirepasss string with ":1234567", the message's text after "Code".
		assertEquals(app.getString(R.string.requirepasss) + ":1234567", sms.getStringExtra("sms_body"));
		// Logged out, the camera goes through the splash screen.
		s.findViewById(R.id.bt_entercamera).performClick();
		Intent splash = shadowOf(s).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertEquals("Start_CameraListActivity", splash.getAction());

		app.setLogin(true);
		// With activity checking on, Robolectric only starts activities the package manager can
		// resolve, so the next click's outcome depends on whether the camera component is
		// registered.
		shadowOf(app).checkActivities(true);
		s = Robolectric.buildActivity(ShowNotificationActivity.class, i).setup().get();
		s.findViewById(R.id.bt_entercamera).performClick();
		assertEquals(app.getString(R.string.toast_install_camera), ShadowToast.getTextOfLatestToast());
		ComponentName cam = new ComponentName("ismsee.ipcam", "hsl.p2pipcam.activity.WelcomeActivity");
		// Once registered, the same click starts that component instead of showing the toast.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
		s.findViewById(R.id.bt_entercamera).performClick();
		assertEquals(cam, shadowOf(s).getNextStartedActivity().getComponent());
		s.findViewById(R.id.backtolast).performClick();
		assertTrue(s.isFinishing());
	}
}
