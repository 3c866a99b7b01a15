/*
 * Exercises the per-user SQLite helpers for rules, scenes and list checksums. Rows are stored
 * under a host id (G1, G2), then updated, deleted and replaced in bulk. Each test then checks the
 * order, the separation between hosts, and that a helper opened for another user sees none of the
 * rows.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SceneAction;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlIfthen;
import com.melnevik.smart.sql.SqlScene;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The SQLite tables of rules, scenes and list checksums: per user, per host, order, replace. */
public class AutomationSqlTest extends AppTestBase {

	/**
	 * Builds a rule with only its index and name set; the other fields keep their defaults.
	 */
	private static Ifthen rule(int index, String name) {
		Ifthen r = new Ifthen();
		r.index = index;
		r.name = name;
		return r;
	}

	private static String ruleNames(List<Ifthen> l) {
		StringBuilder sb = new StringBuilder();
		for (Ifthen r : l) {
			sb.append(r.name).append(' ');
		}
		return sb.toString().trim();
	}

	private static Scene scene(int index, String name) {
		Scene s = new Scene();
		s.index = index;
		s.name = name;
		// Each scene gets one action whose last value is its index, so scenes also differ in their
		// action.
		s.actions.add(new SceneAction(2, 1, 0, 10, index));
		s.actionNum = 1;
		return s;
	}

	private static String sceneNames(List<Scene> l) {
		StringBuilder sb = new StringBuilder();
		for (Scene s : l) {
			sb.append(s.name).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void ifthenTable() throws Exception {
		SqlIfthen sql = new SqlIfthen(app, "u1");
		Ifthen full = new JsonParserIfthenList().parserJson(
				"[151,[[1,1,1],[\"A\",1,2,7,8,2,3,1,5,9,6,65,22,5,0,[[1,2,3,4,5]]]]]").get(0);
		Ifthen c = rule(3, "C");
		sql.insertIfttt(c, "G1");
		sql.insertIfttt(full, "G1");
		sql.insertIfttt(rule(2, "X"), "G2");
		List<Ifthen> l = sql.getIfttts("G1");
		// Rules come back sorted by index: C (3) was stored before A (1), yet A comes first.
		assertEquals("A C", ruleNames(l));
		assertEquals(full.toString(), l.get(0).toString());
		assertNull(l.get(1).activeTimeJsonArray);

		c.name = "C2";
		sql.updateIfthen(c, "G1");
		assertEquals("A C2", ruleNames(sql.getIfttts("G1")));
		sql.deleteIfthen(full, "G1");
		assertEquals("C2", ruleNames(sql.getIfttts("G1")));
		// The replacement drops C2, and E (5) and D (4) come back as D E, again by index.
		sql.resetIfthenList(Arrays.asList(rule(5, "E"), rule(4, "D")), "G1");
		assertEquals("D E", ruleNames(sql.getIfttts("G1")));
		assertEquals("X", ruleNames(sql.getIfttts("G2")));
		assertEquals(0, new SqlIfthen(app, "u2").getIfttts("G1").size());
	}

	@Test
	public void sceneTable() {
		SqlScene sql = new SqlScene(app, "u1");
		sql.insertScene(scene(3, "Leave"), "G1");
		sql.insertScene(scene(1, "Home"), "G1");
		sql.insertScene(scene(9, "Other"), "G2");
		// Scenes, unlike rules, come back in insertion order: Leave (3) before Home (1), and later
		// B (7) before A (5).
		assertEquals("Leave Home", sceneNames(sql.getScenes("G1")));
		assertEquals(scene(3, "Leave").toString(), sql.getScenes("G1").get(0).toString());

		Scene out = scene(3, "Out");
		out.actions.add(new SceneAction(4, 0, 2, 0, 0));
		out.actionNum = 2;
		// Index 3 is kept while the name and the whole action list change, and the read-back must
		// match the new scene exactly.
		sql.updateScene(out, "G1");
		assertEquals(out.toString(), sql.getScenes("G1").get(0).toString());
		sql.resetScenes(Arrays.asList(scene(7, "B"), scene(5, "A")), "G1");
		assertEquals("B A", sceneNames(sql.getScenes("G1")));
		assertEquals("Other", sceneNames(sql.getScenes("G2")));
		assertEquals(0, new SqlScene(app, "u2").getScenes("G1").size());
	}

	/** getValues gives the host's five checksums; updateValue changes only its own column. */
	@Test
	public void checksumTable() {
		SqlFeatureValue f = new SqlFeatureValue(app, "u1");
		// A host with no row yet gives five nulls; once a row exists, its unset columns read as
		// empty text.
		assertArrayEquals(new String[5], f.getValues("G1"));
		f.updateValue("G1", SqlFeatureValue.SENSOR_VALUE, "s1");
		f.updateValue("G1", SqlFeatureValue.IFTTT_VALUE, "i5");
		// Column 6 is not one of the five and changes nothing, as the next assertion shows.
		f.updateValue("G1", 6, "x");
		f.updateValue("G2", SqlFeatureValue.SCENE_VALUE, "c4");
		assertArrayEquals(new String[] { "s1", "", "", "", "i5" }, f.getValues("G1"));
		assertEquals("i5", f.getValue("G1", SqlFeatureValue.IFTTT_VALUE));
		assertEquals("", f.getValue("G1", 0));
		assertEquals("c4", f.getValue("G2", SqlFeatureValue.SCENE_VALUE));
		assertEquals("", new SqlFeatureValue(app, "u2").getValue("G1", SqlFeatureValue.IFTTT_VALUE));
	}
}
