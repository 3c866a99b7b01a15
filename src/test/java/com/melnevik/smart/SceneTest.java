/*
 * Tests the scene screens against the host from HostScreenTestBase, with peripherals Lamp and Fan
 * stored in SQLite for user u20 before each test. Scenes are seeded with host.answer(143, …) and
 * shown by SceneListActivity. They are added or edited in EditSceneActivity, whose result is
 * handed back to the list, and finally read back from the host to check what was saved. The cases
 * are listing, adding and renaming, unjoining one of two devices, an unreadable scene on the host
 * and a refused name.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.EditSceneActivity;
import com.melnevik.smart.activitys.SceneListActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.sql.SqlPeripheral;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The scene list, adding and editing a scene, and the editor's rows and actions kept in step. */
public class SceneTest extends HostScreenTestBase {

	@Before
	public void setUp() {
		login("u20");
		// Both devices are stored with type 128 under the host's GUID and make up the editor's
		// join list.
		SqlPeripheral sql = new SqlPeripheral(app, "u20");
		sql.insertPeripheral(device(1, "Lamp"), host.getGuid());
		sql.insertPeripheral(device(2, "Fan"), host.getGuid());
	}

	private static DeviceSensor device(int index, String name) {
		DeviceSensor d = new DeviceSensor();
		d.index = index;
		d.name = name;
		d.type = 128;
		return d;
	}

	/**
	 * Sets the name, saves, waits for the editor to finish, then delivers its result to the list,
	 * so the list can show the saved scene.
	 */
	private void saveAndReturn(SceneListActivity list, EditSceneActivity esa, String name) {
		((EditText) esa.findViewById(R.id.ed_scenename)).setText(name);
		esa.findViewById(R.id.save).performClick();
		waitFinish(esa);
		returnResult(esa, list);
	}

	/**
	 * The second element of the host's reply to "[144,[1,10]]", compared whole below: an array of
	 * three numbers, then one array per scene.
	 */
	private String hostScenes() throws Exception {
		return new JSONArray(host.answer(144, "[144,[1,10]]")).getJSONArray(1).toString();
	}

	@Test
	public void listAddEditAndListAgain() throws Exception {
		host.answer(143, "[143,[\"Leave\",0,1,[[1,0,0,0,1]]]]");
		ActivityController<SceneListActivity> first = Robolectric.buildActivity(SceneListActivity.class).setup();
		SceneListActivity list = first.get();
		ListView lv = (ListView) list.findViewById(R.id.lv_scenelist);
		waitRows(lv, 1);
		// The row text is the automation_scene_row format filled with the scene's name and 1.
		assertEquals(app.getString(R.string.automation_scene_row, "Leave", 1), lv.getAdapter().getItem(0));

		list.findViewById(R.id.addnew).performClick();
		EditSceneActivity esa = started(list, EditSceneActivity.class);
		clickInRow((ListView) esa.findViewById(R.id.lv_devicelisttojoin), 1, R.id.bt_join);
		saveAndReturn(list, esa, "Night");
		waitRows(lv, 2);

		// Position 1 is the newly added scene; the editor must come up prefilled with its name.
		lv.performItemClick(null, 1, 1);
		esa = started(list, EditSceneActivity.class);
		assertEquals("Night", ((EditText) esa.findViewById(R.id.ed_scenename)).getText().toString());
		saveAndReturn(list, esa, "Sleep");

		// A fresh list activity loads the scenes again rather than reusing the first list's rows.
		first.pause().stop().destroy();
		list = Robolectric.buildActivity(SceneListActivity.class).setup().get();
		lv = (ListView) list.findViewById(R.id.lv_scenelist);
		waitRows(lv, 2);
		assertEquals(app.getString(R.string.automation_scene_row, "Sleep", 1), lv.getAdapter().getItem(1));
		// The host holds two scenes, the renamed one still second, so renaming edited the scene in
		// place rather than adding a third; the header changed from its seeded state accordingly.
		assertEquals("[[2,1,2],[\"Leave\",1,1,[[1,0,0,0,1]]],[\"Sleep\",2,1,[[2,0,0,0,0]]]]", hostScenes());
	}

	/** After joining Lamp then Fan, unjoining the row titled Lamp leaves Fan's action. */
	@Test
	public void unjoinRemovesTheRowsOwnAction() throws Exception {
		SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class).setup().get();
		list.findViewById(R.id.addnew).performClick();
		EditSceneActivity esa = started(list, EditSceneActivity.class);
		ListView tojoin = (ListView) esa.findViewById(R.id.lv_devicelisttojoin);
		clickInRow(tojoin, 0, R.id.bt_join);
		clickInRow(tojoin, 1, R.id.bt_join);
		ListView joined = (ListView) esa.findViewById(R.id.lv_devicelistjoined);
		// Searching the joined rows by displayed name finds Lamp wherever it lies; only the first
		// match is unjoined.
		for (int i = 0; i < rows(joined); i++) {
			TextView name = (TextView) joined.getAdapter().getView(i, null, joined).findViewById(R.id.tv_devicename);
			if (name.getText().toString().equals("Lamp")) {
				clickInRow(joined, i, R.id.bt_unjoin);
				break;
			}
		}
		saveAndReturn(list, esa, "Away");
		// One action remains in the saved scene, the one belonging to the row not unjoined.
		assertEquals("[[1,1,1],[\"Away\",1,1,[[2,0,0,0,0]]]]", hostScenes());
	}

	/** An unreadable scene page is reported; a scene name with special characters is not sent. */
	@Test
	public void unreadablePageAndRefusedName() throws Exception {
		// A scene without its action list cannot be read, so the list shows the format-error toast
		// and no rows.
		host.answer(143, "[143,[\"Bad\",0,1]]");
		SceneListActivity list = Robolectric.buildActivity(SceneListActivity.class).setup().get();
		waitForToast(R.string.formaterror);
		assertEquals(0, rows((ListView) list.findViewById(R.id.lv_scenelist)));
		list.findViewById(R.id.addnew).performClick();
		EditSceneActivity esa = started(list, EditSceneActivity.class);
		((EditText) esa.findViewById(R.id.ed_scenename)).setText("Away!");
		esa.findViewById(R.id.save).performClick();
		waitForToast(R.string.string_no_special_char);
		assertTrue(!esa.isFinishing());
		// The host still holds only the seeded scene, so the refused name was never sent.
		assertEquals("[[1,1,1],[\"Bad\",1,1]]", hostScenes());
	}
}
