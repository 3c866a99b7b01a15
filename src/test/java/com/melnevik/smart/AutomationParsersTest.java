/*
 * Unit checks of the JSON parsers and builders for rules, scenes, host config, auto-arm timers and
 * SIA settings, and of the helpers that turn their values into text. Each test parses or builds a
 * literal, compares the strings, and feeds short or inconsistent input to make sure it throws.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.data.Ifthen;
import com.melnevik.smart.data.Scene;
import com.melnevik.smart.data.SiaParam;
import com.melnevik.smart.utils.DateUtil;
import com.melnevik.smart.utils.TsvUtil;
import com.melnevik.smart.xmlparser.AlarmCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserCenterConfig;
import com.melnevik.smart.xmlparser.JsonParserIfthenList;
import com.melnevik.smart.xmlparser.JsonParserSceneList;
import com.melnevik.smart.xmlparser.JsonParserSiaParam;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/** Rules under scenes, rules and host settings: the JSON shapes, copies and texts they rest on. */
public class AutomationParsersTest extends AppTestBase {

	@Test
	public void ifthenRecordsRoundTripAndPages() throws Exception {
		Ifthen r = new Ifthen();
		r.name = "Night";
		r.index = 4;
		r.ifType = 2;
		r.ifSensorId = 7;
		r.thenType = 2;
		r.thenDevId = 3;
		r.timerFlag = 0x41;
		r.timerHour = 22;
		r.timerMinute = 5;
		r.activeTimeJsonArray = new JSONArray("[[0,0,0,0,0]]");
		// Only the record part of the 154 command is kept, so it can be embedded as an item of a
		// 151 page below.
		String rec = new JSONArray(JsonParserIfthenList.buildAddOrSetIfthen(154, r)).getJSONArray(1).toString();
		// timerFlag 0x41 is written as 65, and the rule's window list comes last as a nested
		// array.
		assertEquals("[\"Night\",4,2,7,0,2,3,0,0,0,0,65,22,5,1,[[0,0,0,0,0]]]", rec);
		JsonParserIfthenList p = new JsonParserIfthenList();
		// The second record has one field fewer and no window list; it parses to a null window
		// list and enable 0.
		List<Ifthen> page = p.parserJson("[151,[[12,11,2]," + rec + ",[\"Old\",9,1,1,1,1,1,0,1,0,0,0,0,0,0]]]");
		assertEquals(r.toString(), page.get(0).toString());
		assertNull(page.get(1).activeTimeJsonArray);
		assertEquals(0, page.get(1).enable);
		// Header [12,11,2] gives sum 12, start 11 and count 2, so the three getters add up to 25.
		assertEquals(12 + 11 + 2, p.getSumCount() + p.getStartIndex() + p.getCount());
		assertEquals("[152,[4]]", JsonParserIfthenList.buildDelIfthen(152, r));
		assertEquals("[151,[11,20]]", JsonParserIfthenList.buildGetifthenListJson(151, 11, 20));
		try {
			// The header promises three rules but only one follows, so reading item 2 throws.
			new JsonParserIfthenList().parserJson("[151,[[3,1,3]," + rec + "]]");
			fail("a page with fewer rules than its count");
		} catch (Exception expected) {
		}
	}

	@Test
	public void activeTimeWindows() throws Exception {
		JsonParserIfthenList p = new JsonParserIfthenList();
		// Each window [flag,h1,m1,h2,m2] becomes [flag, h1*60+m1, h2*60+m2]: 8:05 is 485 and 22:30
		// is 1350.
		List<AlarmCenterConfig.Timeralm> t = p.getActiveTime("[[255,8,5,22,30],[127,0,0,23,59],[1,6,0,6,1]]");
		assertEquals("[[255,485,1350], [127,0,1439], [1,360,361]]", t.toString());
		assertEquals("[[255,8,5,22,30],[127,0,0,23,59],[1,6,0,6,1]]", JsonParserIfthenList.buildActiveTime(t));
		// An end equal to the start (360) or before it (300) makes buildActiveTime return
		// ERROR_START_END instead of JSON.
		t.get(2).time2 = 360;
		assertEquals("ERROR_START_END", JsonParserIfthenList.buildActiveTime(t));
		t.get(2).time2 = 300;
		assertEquals("ERROR_START_END", JsonParserIfthenList.buildActiveTime(t));
		try {
			p.getActiveTime("[[0,0,0,0,0]]");
			fail("fewer than three windows");
		} catch (Exception expected) {
		}
	}

	@Test
	public void scenePagesAndBuilders() throws Exception {
		JsonParserSceneList p = new JsonParserSceneList();
		// A scene with action count 0 and an empty action array parses to an empty action list.
		List<Scene> s = p.parserSceneList("[144,[[2,1,2],[\"Leave\",3,1,[[2,0,0,10,1]]],[\"Empty\",5,0,[]]]]");
		assertEquals("Scene index=3 name=Leave actionNum=1 actions=[[2,0,0,10,1]]", s.get(0).toString());
		assertEquals(0, s.get(1).actions.size());
		// Header [2,1,2]: 2 + 1 + 2 = 5.
		assertEquals(5, p.getSumCount() + p.getStartIndex() + p.getCount());
		assertEquals("[148,[\"Leave\",3,1,[[2,0,0,10,1]]]]", JsonParserSceneList.buildSetSceneXml(148, s.get(0)));
		// The add command writes 0 as the index, whatever index the source scene had.
		assertEquals("[143,[\"Leave\",0,1,[[2,0,0,10,1]]]]",
				JsonParserSceneList.buildAddScene(143, 1, "Leave", s.get(0).actions));
		assertEquals("[144,[11,20]]", JsonParserSceneList.buildAskSceneList(144, 11, 20));
	}

	@Test
	public void hostConfigAndAutoArm() throws Exception {
		JsonParserCenterConfig p = new JsonParserCenterConfig();
		String cfg = "[107,[300,45,-330,3,0,1,2,1,20,10]]";
		assertEquals(cfg, JsonParserCenterConfig.buildConfigXml(107, p.getConfig(cfg)));
		try {
			p.getConfig("[106,[300,45]]");
			fail("a short config");
		} catch (Exception expected) {
		}
		String timers = "[109,[[159,22,0,7,30],[0,0,0,0,0]]]";
		// Times become minutes: 22:00 is 1320 and 7:30 is 450, and an all-zero timer stays all
		// zeros.
		assertEquals("[[159,1320,450], [0,0,0]]", p.getAutoArm(timers).toString());
		assertEquals(timers, JsonParserCenterConfig.buildAutoArm(109, p.getAutoArm(timers)));
	}

	@Test
	public void configCloneAndLanguageNames() throws Exception {
		AlarmCenterConfig c = new JsonParserCenterConfig().getConfig("[106,[300,45,-330,24,0,1,2,1,20,10]]");
		AlarmCenterConfig copy = c.clone();
		assertEquals(c.toString(), copy.toString());
		copy.setringTime(60);
		copy.setLanguage(1);
		// The clone is independent: changing its ring time leaves the original at 300.
		assertEquals(300, c.getringTime());
		assertEquals(R.string.thai_male, c.getLanguageStrResId());
		assertEquals(R.string.english_female, copy.getLanguageStrResId());
		// Language values outside the named range, such as 0 and 25, give 0 instead of a string
		// resource.
		copy.setLanguage(0);
		assertEquals(0, copy.getLanguageStrResId());
		copy.setLanguage(25);
		assertEquals(0, copy.getLanguageStrResId());
	}

	@Test
	public void siaParamRecords() throws Exception {
		JsonParserSiaParam p = new JsonParserSiaParam();
		SiaParam s = p.getSiaParam("[211,[\"10.0.0.2\",7000,\"12\",\"R\",\"L\",\"k\",2,0,\"ev\"]]");
		// The nine-field answer has no heart value, so heart reads as 60 and is appended as a
		// tenth field; the flag 2 reads as true and is written back as 1.
		assertEquals(60, s.heart);
		assertEquals(true, s.enableEncryption);
		assertEquals(false, s.enable);
		assertEquals("[212,[\"10.0.0.2\",7000,\"12\",\"R\",\"L\",\"k\",1,0,\"ev\",60]]",
				JsonParserSiaParam.buildSiaParamJson(212, s));
		s.heart = 90;
		s.enable = true;
		String built = JsonParserSiaParam.buildSiaParamJson(212, s);
		// Once heart and enable are set, build, parse and build again give the same text.
		assertEquals(built, JsonParserSiaParam.buildSiaParamJson(212, p.getSiaParam(built)));
	}

	@Test
	public void ruleCopyDayTextAndTimeZone() throws Exception {
		Ifthen r = new JsonParserIfthenList().parserJson(
				"[151,[[1,1,1],[\"A\",4,2,7,8,2,3,1,5,9,6,65,22,5,0,[[1,2,3,4,5]]]]]").get(0);
		Ifthen copy = new Ifthen();
		r.cloneTo(copy);
		assertEquals(r.toString(), copy.toString());

		assertEquals(app.getString(R.string.core_everyday), TsvUtil.getStringFromDateFlag(0xFF));
		// 0x80 alone names no day; with three more bits set, the days are listed as Sun Mon Sat,
		// and 0xFF gives the every-day text.
		assertEquals("Sun Mon Sat", TsvUtil.getStringFromDateFlag(0x80 | 0x43));
		assertEquals("", TsvUtil.getStringFromDateFlag(0x80));
		assertEquals("08:05", TsvUtil.transSecondToTimeStr(8, 5));

		// Offsets in minutes become a signed hh:mm text: 330 is +05:30, -45 is -00:45 and 0 is
		// +00:00.
		assertEquals("GMT+05:30", DateUtil.getTimeZoneStr(330));
		assertEquals("GMT-05:30", DateUtil.getTimeZoneStr(-330));
		assertEquals("GMT-00:45", DateUtil.getTimeZoneStr(-45));
		assertEquals("GMT+00:00", DateUtil.getTimeZoneStr(0));
	}
}
