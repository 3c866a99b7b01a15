package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.ActiveTimeActivity;
import com.melnevik.smart.activitys.EditIfthenActivity;
import com.melnevik.smart.activitys.IfthenActivity;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.sql.DatabaseSync;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlSensor;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** If-then rules: list, add, edit, active time, enable, delete, and how the editor saves. */
public class RuleTest extends HostScreenTestBase {
	/** "Door opened: Lamp on", as the host keeps it. */
	private static final String WELCOME = "[150,[\"Welcome\",0,1,1,1,1,1,0,1,0,0,0,0,0,1,[[0,0,0,0,0]]]]";
	/** "Door opened: Aircon on": an air conditioner's key (bit 1) goes in the node, command 2. */
	private static final String COOL = "[150,[\"Cool\",0,1,1,1,1,2,1,2,0,0,0,0,0,1,[[0,0,0,0,0]]]]";

	@Before
	public void setUp() {
		login("u21");
		new SqlSensor(app, "u21").resetSensors(Arrays.asList(dev(1, "Door", 1, 0)), host.getGuid());
		new SqlPeripheral(app, "u21").resetPeripherals(Arrays.asList(dev(1, "Lamp", 128, 0),
				dev(2, "Aircon", 133, 3)), host.getGuid());
	}

	private static DeviceSensor dev(int index, String name, int type, int mask) {
		DeviceSensor d = new DeviceSensor();
		d.index = index;
		d.name = name;
		d.type = type;
		d.mask = mask;
		return d;
	}

	private static String content(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_content)).getText().toString();
	}

	/** Rule n (1-based) as the host keeps it. */
	private JSONArray hostRule(int n) throws Exception {
		return new JSONArray(host.answer(151, "[151,[1,10]]")).getJSONArray(1).getJSONArray(n);
	}

	private List<Ifthen> stored() {
		return new SqlIfthen(app, "u21").getIfttts(host.getGuid());
	}

	private static void select(EditIfthenActivity eia, int spinner, int pos) {
		((Spinner) eia.findViewById(spinner)).setSelection(pos);
		ShadowLooper.idleMainLooper();
	}

	/** Saves the editor opened from the list (paused meanwhile, as under a real editor). */
	private static void save(ActivityController<IfthenActivity> list, EditIfthenActivity eia) {
		eia.findViewById(R.id.save).performClick();
		waitFinish(eia);
		returnResult(eia, list.get());
		list.resume();
	}

	private EditIfthenActivity edit(int index) {
		Intent i = new Intent(app, EditIfthenActivity.class).putExtra("mode", "EDIT_MODE").putExtra("index", index);
		return Robolectric.buildActivity(EditIfthenActivity.class, i).setup().get();
	}

	/** Stores rule as the host's rule 1, the only one in SQLite, and opens it in the editor. */
	private EditIfthenActivity storeAndEdit(Ifthen rule) {
		rule.index = 1;
		new SqlIfthen(app, "u21").insertIfttt(rule, host.getGuid());
		return edit(0);
	}

	@Test
	public void listAddAndEditWithActiveTime() throws Exception {
		host.answer(150, WELCOME);
		ActivityController<IfthenActivity> c = Robolectric.buildActivity(IfthenActivity.class).setup();
		ListView lv = (ListView) c.get().findViewById(R.id.lv_ifthen);
		waitRows(lv, 1);
		assertEquals("Door (Opened)  Lamp (On) ", content(lv, 0));

		c.get().findViewById(R.id.addnew).performClick();
		c.pause();
		EditIfthenActivity eia = started(c.get(), EditIfthenActivity.class);
		save(c, eia);
		assertEquals(2, rows(lv));
		assertEquals("Door (Closed)  Lamp (Off) ", content(lv, 1));

		// The new rule was saved without active time, as [[0,0,0,0,0]].
		lv.performItemClick(null, 1, 1);
		c.pause();
		eia = started(c.get(), EditIfthenActivity.class);
		eia.findViewById(R.id.ll_activetime).performClick();
		ActiveTimeActivity ata = started(eia, ActiveTimeActivity.class);
		clickInRow((ListView) ata.findViewById(R.id.lv_autoarm), 0, R.id.widget_at_enable);
		// Another screen's auto-arm answer leaves this screen and its edit alone
		ata.onDispatchTextAnswer(0, host.getGuid(), "", (short) 109, (short) 109);
		ShadowLooper.idleMainLooper();
		ata.findViewById(R.id.save).performClick();
		returnResult(ata, eia);
		assertEquals(app.getString(R.string.core_everyday) + "00:00~23:59\n",
				((TextView) eia.findViewById(R.id.tv_activetime)).getText().toString());
		select(eia, R.id.spinner_thencmdid, 1);
		save(c, eia);
		assertEquals("Door (Closed)  Lamp (On) ", content(lv, 1));
		assertEquals("[\"If-then rule\",2,1,1,0,1,1,0,1,0,0,0,0,0,1,"
				+ "[[255,0,0,23,59],[127,0,0,23,59],[127,0,0,23,59]]]", hostRule(2).toString());
	}

	@Test
	public void enableThenDelete() throws Exception {
		host.answer(150, COOL);
		IfthenActivity list = Robolectric.buildActivity(IfthenActivity.class).setup().get();
		final ListView lv = (ListView) list.findViewById(R.id.lv_ifthen);
		waitRows(lv, 1);
		assertEquals("Door (Opened)  Aircon (On) ", content(lv, 0));
		clickInRow(lv, 0, R.id.cb_ifthenenable);
		waitFor("the rule stored as off", new Callable<Boolean>() {
			public Boolean call() {
				return stored().get(0).enable == 0;
			}
		});
		assertEquals("[1,2,0]", new JSONArray(Arrays.asList(hostRule(1).get(7), hostRule(1).get(8),
				hostRule(1).get(14))).toString());

		// The host no longer has the rule: switching it on is refused and the list keeps it off.
		host.answer(152, "[152,[1]]");
		clickInRow(lv, 0, R.id.cb_ifthenenable);
		waitForToast(R.string.fail);
		assertEquals(0, stored().get(0).enable);
		assertTrue(!((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.cb_ifthenenable)).isChecked());

		host.answer(150, WELCOME);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.widget_notice_ok).performClick();
		waitRows(lv, 0);
		assertEquals(0, stored().size());
		assertEquals("[[0,1,0]]", new JSONArray(host.answer(151, "[151,[1,10]]")).getJSONArray(1).toString());
	}

	/** With SQLite held, the editor does not close: the rule is stored before the OK (150 and 154). */
	@Test
	public void editorClosesOnlyOnceTheRuleIsStored() throws Exception {
		Field lock = DatabaseSync.class.getDeclaredField("lock");
		lock.setAccessible(true);
		ActivityController<EditIfthenActivity> add = Robolectric.buildActivity(EditIfthenActivity.class,
				new Intent(app, EditIfthenActivity.class).putExtra("mode", "ADD_MODE")).setup();
		saveHolding(lock.get(null), add.get());
		add.pause();
		EditIfthenActivity edit = edit(0);
		((EditText) edit.findViewById(R.id.ed_name)).setText("Night");
		saveHolding(lock.get(null), edit);
		assertEquals("Night", stored().get(0).name);
	}

	private void saveHolding(Object lock, EditIfthenActivity eia) throws Exception {
		synchronized (lock) {
			eia.findViewById(R.id.save).performClick();
			for (int i = 0; i < 50; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(20);
			}
			assertFalse("closed before the rule was stored", eia.isFinishing());
		}
		waitFinish(eia);
	}

	/** A rule the host lists without active time goes back without it when ticked. */
	@Test
	public void ruleWithoutActiveTimeStaysReadable() throws Exception {
		host.answer(150, "[150,[\"Welcome\",0,1,1,1,1,1,0,1,0,0,0,0,0,1]]");
		IfthenActivity list = Robolectric.buildActivity(IfthenActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lv_ifthen);
		waitRows(lv, 1);
		clickInRow(lv, 0, R.id.cb_ifthenenable);
		waitFor("the rule stored as off", new Callable<Boolean>() {
			public Boolean call() {
				return stored().get(0).enable == 0;
			}
		});
		assertEquals(15, hostRule(1).length());
	}

	/** Save refuses an empty name, special characters, and a scene action on a host without scenes. */
	@Test
	public void saveRefusals() throws Exception {
		EditIfthenActivity eia = Robolectric.buildActivity(EditIfthenActivity.class,
				new Intent(app, EditIfthenActivity.class).putExtra("mode", "ADD_MODE")).setup().get();
		EditText name = (EditText) eia.findViewById(R.id.ed_name);
		name.setText("");
		eia.findViewById(R.id.save).performClick();
		waitForToast(R.string.nameempty);
		name.setText("Night!");
		eia.findViewById(R.id.save).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.string_no_special_char)));
		name.setText("Night");
		select(eia, R.id.spinner_thentype, 1);
		eia.findViewById(R.id.save).performClick();
		waitForToast(R.string.sceneempty);
		assertTrue(!eia.isFinishing());
		assertEquals("[[0,1,0]]", new JSONArray(host.answer(151, "[151,[1,10]]")).getJSONArray(1).toString());
	}

	/** Editing a Lamp rule on a node with an air conditioner keeps the Lamp's command. */
	@Test
	public void editKeepsCommandOfNonAirconTarget() throws Exception {
		host.answer(150, WELCOME);
		Ifthen rule = new Ifthen();
		rule.name = "Welcome";
		rule.ifSensorId = 1;
		rule.ifData = 1;
		rule.thenDevId = 1;
		rule.thenCmdId = 1;
		EditIfthenActivity eia = storeAndEdit(rule);
		eia.findViewById(R.id.save).performClick();
		waitFinish(eia);
		assertEquals(1, hostRule(1).getInt(8));
	}

	/** A timer rule edited into a sensor rule is saved with the first sensor. */
	@Test
	public void timerRuleSwitchedToSensor() throws Exception {
		host.answer(150, WELCOME);
		Ifthen rule = new Ifthen();
		rule.name = "Night";
		rule.ifType = 2;
		rule.ifSensorId = 5;
		rule.thenDevId = 1;
		EditIfthenActivity eia = storeAndEdit(rule);
		select(eia, R.id.spinner_iftype, 0);
		eia.findViewById(R.id.save).performClick();
		waitFinish(eia);
		assertEquals("[1,1]", new JSONArray(Arrays.asList(hostRule(1).get(2), hostRule(1).get(3))).toString());
	}

	/** After the host refuses an air conditioner rule, saving again keeps its command. */
	@Test
	public void airconRuleSavedAgainAfterRefusal() throws Exception {
		Ifthen rule = new Ifthen();
		rule.name = "Cool";
		rule.thenDevId = 2;
		rule.thenDevNodeId = 1;
		rule.thenCmdId = 2;
		EditIfthenActivity eia = storeAndEdit(rule);
		eia.findViewById(R.id.save).performClick();
		waitForToast(R.string.fail);
		host.answer(150, WELCOME);
		eia.findViewById(R.id.save).performClick();
		waitFinish(eia);
		assertEquals("[1,2]", new JSONArray(Arrays.asList(hostRule(1).get(7), hostRule(1).get(8))).toString());
		assertEquals(1, stored().get(0).thenDevNodeId);
	}

	/** After a "no free timer" answer, choosing "time" asks the host for a timer again. */
	@Test
	public void timerAskedAgainAfterNoFreeTimer() throws Exception {
		final EditIfthenActivity eia = Robolectric.buildActivity(EditIfthenActivity.class,
				new Intent(app, EditIfthenActivity.class).putExtra("mode", "ADD_MODE")).setup().get();
		eia.onDispatchTextAnswer(1, host.getGuid(), "[164,[65535]]", (short) 164, (short) 164);
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.timerislimited),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.widget_notice_content)).getText().toString());
		select(eia, R.id.spinner_iftype, 1);
		waitFor("the timer rows", new Callable<Boolean>() {
			public Boolean call() {
				return eia.findViewById(R.id.ll_timer).isShown();
			}
		});
		eia.findViewById(R.id.save).performClick();
		waitFinish(eia);
		assertEquals(2, hostRule(1).getInt(2));
		assertEquals(1, hostRule(1).getInt(3));
	}
}
