/*
 * Drives the family-member and camera screens through Robolectric, using the logged-in test
 * account and the server reached through clientJNI. The first test fills a FamilyMemberAdapter by
 * hand and clicks each row's button, once to unbind another member and once to set the user's own
 * relation. It then reads the server's device list to see that the relation was stored. The second
 * test saves a camera into SqlCameraAccouts and walks EditCameraInfoActivity through its input
 * checks. The third clicks each entry of CameraSettingsFragment and records the numbers its
 * listener receives.
 */
package com.melnevik.smart;

import static com.melnevik.smart.MainPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.Constant;
import com.melnevik.smart.activitys.EditCameraInfoActivity;
import com.melnevik.smart.adapters.FamilyMemberAdapter;
import com.melnevik.smart.data.CameraAccount;
import com.melnevik.smart.data.FamilyMemberNode;
import com.melnevik.smart.fragments.CameraSettingsFragment;
import com.melnevik.smart.sql.SqlCameraAccouts;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tsvClient.pkg.clientJNI;

/** Family members, camera info edit, camera settings menu. */
public class FamilyCameraTest extends AppTestBase {
	static final String USER = MainPageTest.USER;
	static final String OTHER = "13800000002";

	@Test
	public void unbindsMemberAndSetsOwnRelation() throws Exception {
		// OTHER must exist on the server before its member row can be unbound.
		clientJNI.TSV_C_RegisterUser(Constant.SERVER_ADDR, Constant.SERVER_PORT, OTHER, "pw", 5000);
		login(USER);
		// A bare activity hosts the list, so the adapter's rows are laid out with no app screen
		// around them.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		ListView lv = new ListView(a);
		a.setContentView(lv);
		FamilyMemberAdapter adp = new FamilyMemberAdapter(a).setData(new ArrayList<FamilyMemberNode>(Arrays.asList(
				new FamilyMemberNode(USER, "1", ""), new FamilyMemberNode(OTHER, "0", "Son"))));
		lv.setAdapter(adp);
		// Row 1 is OTHER's row; row() first waits until both rows exist.
		View other = LockTest.row(lv, 2, 1);
		assertEquals(app.getString(R.string.unbind), text(other, R.id.family_member_power_button));
		other.findViewById(R.id.family_member_power_button).performClick();
		waitForToast(R.string.ok);
		assertEquals(1, adp.getCount());
		String g = host.getGuid();
		// Unbinding OTHER a second time must return 0xE112, which shows the click changed the
		// server and not only the local list.
		assertEquals(0xE112, clientJNI.TSV_C_UnBindDeviceFromUser(app.hLoginId, g, OTHER, 0, 5000));

		View mine = LockTest.row(lv, 1, 0);
		assertEquals(app.getString(R.string.relationship), text(mine, R.id.family_member_power_button));
		mine.findViewById(R.id.family_member_power_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.widget_entry_text)).setText("Dad");
		// Clears the earlier ok toast, so the wait below can only match the toast from saving the
		// relation.
		ShadowToast.reset();
		d.findViewById(R.id.widget_entry_ok).performClick();
		waitForToast(R.string.ok);
		assertEquals("Dad", app.getCurrentNode().getRelation());
		assertEquals("Dad", text(LockTest.row(lv, 1, 0), R.id.family_member_name_textview));
		// Not the host's admin: no unbind on another member's row.
		app.getCurrentNode().setAdmin(false);
		// Once the current node is no longer admin, the button on another member's row is hidden
		// instead of offering unbind.
		adp.setData(Arrays.asList(new FamilyMemberNode(OTHER, "1", "")));
		assertEquals(View.INVISIBLE, adp.getView(0, null, lv).findViewById(R.id.family_member_power_button).getVisibility());
		String f = Constant.DEVICELIST_FILEPATH + "check.xml";
		// Fetches the device list as XML into a file; finding relation="Dad" there shows the
		// server stored the new relation.
		clientJNI.TSV_C_Request_DeviceList(app.hLoginId, 0, f);
		assertTrue(new String(Files.readAllBytes(new File(f).toPath()), "UTF-8").contains("relation=\"Dad\""));
	}

	@Test
	public void editsCameraNameAndPassword() {
		CameraAccount c = new CameraAccount();
		c.p2p_uid = "CAM001";
		c.camera_name = "Porch";
		c.password = "secret";
		c.latestScreen_fileName = "";
		// The camera must be in the local table before the screen opens, because the screen looks
		// it up by the p2p_uid given in the cameraId extra.
		new SqlCameraAccouts(app).insertCamera(c);
		Intent i = new Intent(app, EditCameraInfoActivity.class).putExtra("cameraId", "CAM001");
		EditCameraInfoActivity e = Robolectric.buildActivity(EditCameraInfoActivity.class, i).setup().get();
		assertEquals("CAM001", text(e, R.id.tv_camera_id));
		assertEquals("Porch", text(e, R.id.ed_camera_name));
		TextView pw = (TextView) e.findViewById(R.id.ed_camera_password);
		assertEquals("secret", pw.getText().toString());
		((TextView) e.findViewById(R.id.ed_camera_name)).setText("");
		e.findViewById(R.id.tv_save).performClick();
		waitForToast(R.string.invalidinput);
		((TextView) e.findViewById(R.id.ed_camera_name)).setText("Garden");
		pw.setText("");
		e.findViewById(R.id.tv_save).performClick();
		waitForToast(R.string.pleaseenterpassword);
		assertFalse(e.isFinishing());
		pw.setText("s2");
		e.findViewById(R.id.tv_save).performClick();
		// Result code 1 is what the calling screen receives once a valid name and password are
		// saved.
		assertEquals(1, shadowOf(e).getResultCode());
		CameraAccount saved = new SqlCameraAccouts(app).getCamera("CAM001");
		assertEquals("Garden", saved.camera_name);
		assertEquals("s2", saved.password);
		// No camera named: nothing to edit.
		e = Robolectric.buildActivity(EditCameraInfoActivity.class).setup().get();
		waitForToast(R.string.invalidnumber);
		assertTrue(e.isFinishing());
	}

	@Test
	public void cameraSettingsMenu() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		CameraSettingsFragment f = new CameraSettingsFragment();
		// commitNow adds the fragment at once, so its views are already in the activity when
		// findViewById runs below.
		a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
		final List<Integer> got = new ArrayList<Integer>();
		f.setOnItemClickListener(new CameraSettingsFragment.IOnItemClicked() {
			public void onItemClicked(int item) {
				got.add(item);
			}
		});
		for (int id : new int[] { R.id.ll_timesetting, R.id.ll_networksetting, R.id.ll_recordsetting,
				R.id.ll_securitysetting, R.id.ll_mediasetting }) {
			a.findViewById(id).performClick();
		}
		// The five entries report 1 to 5 in the order they were clicked, so each id maps to its
		// own number.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5), got);
	}
}
