/*
 * Unit checks that need no screen. They cover how the JSON parsers read replies and how the
 * builders write requests, how refusal replies map to messages, and how `SqlPeripheral` and
 * `SqlSensor` keep rows by user and host. They also query the `DeviceTypeList` catalogue and check
 * `DeviceSensor`'s line-status bits and parcel round trip, along with `DeviceCap`'s radio bits.
 * `dev` and `names` build and print the sensor lists the assertions compare.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.melnevik.jianshuzhineng.R;
import com.melnevik.smart.activitys.MyAppContext;
import com.melnevik.smart.data.DeviceCap;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.DeviceTypeList;
import com.melnevik.smart.sql.SqlPeripheral;
import com.melnevik.smart.sql.SqlSensor;
import com.melnevik.smart.utils.Utils;
import com.melnevik.smart.xmlparser.JsonParserAreaList;
import com.melnevik.smart.xmlparser.JsonParserError;
import com.melnevik.smart.xmlparser.JsonParserIrKey;
import com.melnevik.smart.xmlparser.JsonParserPeripheralList;
import com.melnevik.smart.xmlparser.JsonParserReturnIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

/** The rules the zone and device screens rest on: wire shapes, refusals, tables, catalogue, bits. */
public class DeviceRulesTest extends AppTestBase {

	/**
	 * Sets only index and name; every other field keeps its default.
	 */
	private static DeviceSensor dev(int index, String name) {
		DeviceSensor d = new DeviceSensor();
		d.index = index;
		d.name = name;
		return d;
	}

	/**
	 * Prints each entry as name followed by index, so name "A" with index 4 gives "A4" and a list
	 * prints as "[A4, B5]".
	 */
	private static String names(List<DeviceSensor> list) {
		List<String> n = new ArrayList<String>();
		for (DeviceSensor d : list) {
			n.add(d.name + d.index);
		}
		return n.toString();
	}

	@Test
	public void parsersReadAndBuildTheWireShapes() throws Exception {
		// The header `[12,11,2]` gives a total of 12, a start of 11 and 2 entries, which must
		// match the entries that follow.
		JsonParserPeripheralList p = new JsonParserPeripheralList();
		List<DeviceSensor> page = p.parserPeripheralList(
				"[138,[[12,11,2],[\"A\",4,1,128,0,5,6,7,8,9,1],[\"B\",5,0,133,0,0,0,0,0,0,1,66,\"28\"]]]");
		assertEquals(12, p.getSumCount());
		assertEquals(11, p.getStartIndex());
		assertEquals("[A4, B5]", names(page));
		// The first entry stops after eleven fields, so its priv reads as "". The second carries
		// 66 and "28", read as mask and priv.
		assertEquals("", page.get(0).priv);
		assertEquals(66, page.get(1).mask);
		assertEquals("28", page.get(1).priv);
		try {
			// Here the header announces two entries but only one follows, which must throw
			// `JSONException`.
			new JsonParserPeripheralList().parserPeripheralList("[138,[[3,1,2],[\"A\",4,1,128,0,5,6,7,8,9,1]]]");
			throw new AssertionError("a short page must not parse");
		} catch (JSONException expected) {
		}
		// With index 1, `parserCrc` returns the second string, "d2". It returns null when the
		// array is too short or the reply is not JSON.
		assertEquals("d2", p.parserCrc("[160,[\"s1\",\"d2\",\"f\",\"c\",\"i\"]]", 1));
		assertNull(p.parserCrc("[160,[\"s1\"]]", 1));
		assertNull(p.parserCrc("fail", 0));
		// Returns 1 for this status reply and 0 for an empty string.
		assertEquals(1, JsonParserPeripheralList.getDeviceStatus("[139,140,0,[3,1]]"));
		assertEquals(0, JsonParserPeripheralList.getDeviceStatus(""));

		// The third and fourth arguments come out swapped: (137, 3, 2, 1) builds `[3,1,2]`.
		assertEquals("[137,[3,1,2]]", JsonParserPeripheralList.buildControlDevice(137, 3, 2, 1));
		DeviceSensor d = page.get(0);
		d.rx = 11;
		d.tx = 12;
		d.priv = "p";
		// The add shape is the eleven page fields followed by rx 11, tx 12 and priv "p".
		assertEquals("[134,[\"A\",4,1,128,0,5,6,7,8,9,1,11,12,\"p\"]]", JsonParserPeripheralList.buildAddDeviceJson(134, d));
		// The area builders produce exactly the device add shape under their own codes.
		assertEquals(JsonParserPeripheralList.buildAddDeviceJson(103, d), JsonParserAreaList.buildSingleArea(103, d));
		assertEquals(JsonParserPeripheralList.buildAddDeviceJson(156, d), JsonParserAreaList.buildAddSingleArea(156, d));
		assertEquals("[238,[\"A\",4,128,0,0,\"12\"]]", JsonParserPeripheralList.buildAddInfraredRemoteJson(238, d));
		// The delete request carries only the index, 4.
		assertEquals("[239,[4]]", JsonParserPeripheralList.buildDelSingleDeviceJson(239, d));
		assertEquals("[102,[11,20]]", JsonParserAreaList.buildAskArea(102, 11, 20));
		assertEquals("[131,[5]]", JsonParserAreaList.buildDeleteArea(131, 5));
		assertEquals("[220,[3,6,40]]", JsonParserIrKey.buildLearnIrKey(220, 3, 6, 40));
		assertEquals("[221,[3,6]]", JsonParserIrKey.buildClearIrKey(221, 3, 6));
		assertEquals(7, JsonParserReturnIndex.getIndex("[134,[7]]"));
		// `getIndex` gives -1 both for an empty array and for an empty reply.
		assertEquals(-1, JsonParserReturnIndex.getIndex("[134,[]]"));
		assertEquals(-1, JsonParserReturnIndex.getIndex(""));
	}

	@Test
	public void refusalsReadAsTheirReason() throws Exception {
		// The second number picks the reason: 1 reads as a changed list, and 2 reads as in use
		// with the third number. Any other value, as 9 here, reads as a refusal with that code,
		// and `nType` takes the second number, 3.
		assertEquals(app.getString(R.string.devtype_err_list_changed), JsonParserError.getErrMessage("[136,[1,2,5]]").toString());
		assertEquals(app.getString(R.string.devtype_err_in_use, 5), JsonParserError.getErrMessage("[131,[2,1,5]]").toString());
		assertEquals(app.getString(R.string.devtype_err_refused, 9), JsonParserError.getErrMessage("[239,[9,3,5]]").toString());
		assertEquals(3, JsonParserError.getErrMessage("[239,[9,3,5]]").nType);
		try {
			// A refusal with fewer than three numbers throws `JSONException` instead of falling
			// back to a message.
			JsonParserError.getErrMessage("[136,[1]]");
			throw new AssertionError("a short refusal must not parse");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void tablesKeepOrderFieldsAndScope() {
		// Rows are kept per user ("u1", "u2") and per host ("H1", "H2"). Reset replaces one host's
		// rows in the order given, not sorted by index.
		SqlPeripheral sql = new SqlPeripheral(app, "u1");
		sql.resetPeripherals(Arrays.asList(dev(7, "G"), dev(3, "C"), dev(5, "E")), "H1");
		sql.resetPeripherals(Arrays.asList(dev(3, "X")), "H2");
		new SqlPeripheral(app, "u2").resetPeripherals(Arrays.asList(dev(1, "Y")), "H1");
		DeviceSensor c = sql.getPeripherals("H1").get(1);
		c.name = "D";
		c.mask = 0x42;
		c.priv = "28";
		// Updating "C3" in place renames it to "D3", and its mask and priv survive the reload.
		sql.updatePeripheral(c, "H1");
		assertEquals("[G7, D3, E5]", names(sql.getPeripherals("H1")));
		assertEquals("28", sql.getPeripherals("H1").get(1).priv);
		assertEquals(0x42, sql.getPeripherals("H1").get(1).mask);
		sql.deletePeripheral(c, "H1");
		// After deleting "D3", the inserted "N4" comes last, and the other host's and other user's
		// rows stay untouched.
		sql.insertPeripheral(dev(4, "N"), "H1");
		assertEquals("[G7, E5, N4]", names(sql.getPeripherals("H1")));
		assertEquals("[X3]", names(sql.getPeripherals("H2")));
		assertEquals("[Y1]", names(new SqlPeripheral(app, "u2").getPeripherals("H1")));

		SqlSensor zones = new SqlSensor(app, "u1");
		DeviceSensor z = dev(9, "Z");
		// A null priv is stored and read back as "".
		z.priv = null;
		zones.resetSensors(Arrays.asList(z, dev(2, "B"), dev(4, "F")), "H1");
		zones.resetSensors(Arrays.asList(dev(2, "X")), "H2");
		z = zones.getSensors("H1").get(0);
		assertEquals("", z.priv);
		z.name = "W";
		z.userFlag = 0x09;
		z.setLineStatus(3);
		z.priv = "1234";
		// The zone's name, `userFlag`, line status and priv all survive the update.
		zones.updateSensor(z, "H1");
		// Deletion matches the index and host, since this is a new object named "B" with index 2.
		zones.deleteSensor(dev(2, "B"), "H1");
		assertEquals("[W9, F4]", names(zones.getSensors("H1")));
		assertEquals(3, zones.getSensors("H1").get(0).getLineStatus());
		assertEquals("1234", zones.getSensors("H1").get(0).priv);
		assertEquals("[X2]", names(zones.getSensors("H2")));
	}

	@Test
	public void catalogueAnswersTheScreens() {
		DeviceTypeList c = MyAppContext.device_type_list;
		assertEquals(DeviceTypeList.LAYOUT_AIRCON, c.getLayoutType(133, 0));
		assertEquals(DeviceTypeList.LAYOUT_TRANSCODER, c.getLayoutType(145, 0));
		assertEquals(DeviceTypeList.LAYOUT_TV, c.getLayoutType(135, 0));
		assertEquals(DeviceTypeList.LAYOUT_SWITCH, c.getLayoutType(141, 2));
		// An unknown type gets `LAYOUT_NONE` rather than an exception.
		assertEquals(DeviceTypeList.LAYOUT_NONE, c.getLayoutType(999, 0));
		String socket = app.getString(R.string.devtype_socket);
		String aircon = app.getString(R.string.devtype_aircon);
		String twoWay = app.getString(R.string.devtype_2w_socket);
		// The list without 2.4G keeps the socket but drops the two-way socket and the air
		// conditioner, while the full list has all three.
		assertTrue(c.getWirelessDeviceTypeNamesWithout2_4G().contains(socket));
		assertFalse(c.getWirelessDeviceTypeNamesWithout2_4G().contains(twoWay));
		assertFalse(c.getWirelessDeviceTypeNamesWithout2_4G().contains(aircon));
		assertTrue(c.getWirelessDeviceTypeNames().containsAll(Arrays.asList(socket, twoWay, aircon)));
		assertEquals(Arrays.asList(aircon, app.getString(R.string.devtype_tv)), c.getInfraredRemoteTypeName());
		String relay = app.getString(R.string.devtype_relay);
		// The relay's 4ch subtype is number 1 and its catalogue item has 4 nodes.
		assertEquals(1, c.getSubTypeByName(relay, app.getString(R.string.devtype_sub_4ch)));
		assertEquals(4, c.getItemByNameAndSubname(relay, app.getString(R.string.devtype_sub_4ch)).node);
		assertEquals(app.getString(R.string.devtype_sub_2gang), c.getSubTypeName(129, 1));
		assertEquals(3, c.getDeviceSubTypes(129).size());
		// Unknown names give -1, and an unknown subtype gives null.
		assertEquals(-1, c.getTypeByName("none"));
		assertNull(c.getItemByType(129, 7));
		assertTrue(c.hasTimeOut(socket, app.getString(R.string.devtype_sub_standard)));
		assertEquals(Arrays.asList("Node 1", "Node 2"), c.getDevNodes(2));
		String on = app.getString(R.string.devtype_act_on);
		// Action name and id map both ways for the on action (id 1). An unknown id such as 9 gives
		// null.
		assertEquals(1, c.getActionId(140, 0, on));
		assertEquals(on, c.getActionName(140, 0, 1));
		assertNull(c.getActionName(140, 0, 9));
		// An unknown type gives an empty array, not null.
		assertEquals(0, c.getCmdTypes(999, 0).length);
		// Every type and subtype has its icon.
		List<String> types = c.getAllDeviceTypeNames();
		types.addAll(c.getAllSensorTypeNames());
		for (String type : types) {
			for (String sub : c.getDeviceSensorSubType(type)) {
				assertNotNull(type + "/" + sub, Utils.getImageFromAssetsFile("img/dev/" + c.getImgName(type, sub)));
			}
		}
	}

	@Test
	public void sensorBitsParcelAndRadios() {
		DeviceSensor d = dev(4, "A");
		d.userFlag = 0x21F;
		// Line status lives in the bits under mask 0x60, which are clear in 0x21F. Setting 3 and
		// then 1 leaves the other bits as they were, and setting 0 gives back exactly 0x21F.
		d.setLineStatus(3);
		assertEquals(3, d.getLineStatus());
		d.setLineStatus(1);
		assertEquals(1, d.getLineStatus());
		assertEquals(0x21F, d.userFlag & ~0x60);
		d.setLineStatus(0);
		assertEquals(0x21F, d.userFlag);
		d.RoomID = 1;
		d.type = 133;
		d.subType = 2;
		d.timeout = 5;
		d.baudrate = 6;
		d.protocol = 7;
		d.reserv = 8;
		d.node = 9;
		d.rx = 10;
		d.tx = 11;
		d.mask = 0x42;
		d.priv = "28";
		Parcel parcel = Parcel.obtain();
		d.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first byte written; otherwise
		// `createFromParcel` would read from the end.
		parcel.setDataPosition(0);
		DeviceSensor copy = DeviceSensor.CREATOR.createFromParcel(parcel);
		// Compares the copy through the add JSON of both objects, then checks the mask on its own.
		assertEquals(JsonParserPeripheralList.buildAddDeviceJson(1, d), JsonParserPeripheralList.buildAddDeviceJson(1, copy));
		assertEquals(0x42, copy.mask);

		// Per these checks, 0x04 reports only 2.4G, 0x03 reports 868, and 0x01 reports neither.
		assertTrue(new DeviceCap(0x04).has2DOT4G());
		assertFalse(new DeviceCap(0x04).has868());
		assertTrue(new DeviceCap(0x03).has868());
		assertFalse(new DeviceCap(0x01).has2DOT4G() || new DeviceCap(0x01).has868());
	}
}
