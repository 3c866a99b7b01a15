/*
 * Checks the local database stores directly, without screens. The stores covered are the host
 * table filled by a login, the per-user fingerprint-lock and checksum tables, and the camera table
 * with its DES-encrypted passwords. Most tests write through one store object and read back
 * through it or through a new object for another user. A new object for another user shows that
 * the rows are kept apart by user and by host. One test also reads a raw column to see the stored
 * form of a value.
 */
package com.melnevik.smart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melnevik.smart.data.CameraAccount;
import com.melnevik.smart.data.DesUtils;
import com.melnevik.smart.data.DeviceSensor;
import com.melnevik.smart.data.HostInfo;
import com.melnevik.smart.sql.HostDatabase;
import com.melnevik.smart.sql.SqlCameraAccouts;
import com.melnevik.smart.sql.SqlFeatureValue;
import com.melnevik.smart.sql.SqlFingerPrintLock;
import com.melnevik.smart.sql.SqlOp;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The local tables of this area: hosts, fingerprint locks, checksums, cameras. */
public class StoreRulesTest extends AppTestBase {

	@Test
	public void hostDatabaseKeepsWhatCommand100Reported() {
		HostDatabase db = new HostDatabase();
		// An empty table gives an empty list, and an unknown id gives null rather than an
		// exception.
		assertEquals(0, db.getHostRecord(app).size());
		assertNull(db.getHostRecord(app, "H1"));
		login(MainPageTest.USER);
		// The host row is written after the login's asynchronous status read, so the test polls
		// for it.
		waitFor("host record", new Callable<Boolean>() {
			public Boolean call() {
				return new HostDatabase().getHostRecord(app, host.getGuid()) != null;
			}
		});
		HostInfo h = db.getHostRecord(app, host.getGuid());
		assertEquals("TSV011-2", h.getProduct_type());
		assertEquals(5, h.getRf_type());
		// getHostStatus matches on both the id and the second field: H1 with "7" finds the stored
		// 2, and H1 with "8" finds nothing and returns 0.
		db.insertHostRecord(app, new HostInfo("H1", "7", "pw", 2));
		assertEquals(2, db.getHostStatus(app, new HostInfo("H1", "7", "", 0)));
		assertEquals(0, db.getHostStatus(app, new HostInfo("H1", "8", "", 0)));
		// Updating the existing host row adds no row, so the list still holds two, with the
		// login's host second.
		db.updateHostRecord(app, h);
		List<HostInfo> all = db.getHostRecord(app);
		assertEquals(2, all.size());
		assertEquals(host.getGuid(), all.get(1).getDeviceId());
	}

	/**
	 * Builds a sensor with type 15, which getSensorTypeByIndex returns as its first value below.
	 */
	private static DeviceSensor lock(int index, String name) {
		DeviceSensor d = new DeviceSensor();
		d.index = index;
		d.name = name;
		d.type = 15;
		return d;
	}

	@Test
	public void lockTablesArePerUserAndHost() {
		SqlFingerPrintLock a = new SqlFingerPrintLock(app, "u1");
		// resetSensors replaces H1's locks with the given list; inserted as index 3 then 1, they
		// come back ordered by index.
		a.resetSensors(Arrays.asList(lock(3, "C"), lock(1, "A")), "H1");
		a.insertSensor(lock(2, "B"), "H2");
		assertEquals(0, new SqlFingerPrintLock(app, "u2").getSensors("H1").size());
		List<DeviceSensor> h1 = a.getSensors("H1");
		assertEquals("A", h1.get(0).name);
		assertEquals("C", h1.get(1).name);
		DeviceSensor c = lock(3, "C2");
		c.subType = 4;
		// Updating index 3 under H2 leaves H1's lock alone; the same update under H1 then sets
		// subtype 4.
		a.updateSensor(c, "H2");
		assertEquals("C", a.getSensorByIndex(3, "H1").name);
		a.updateSensor(c, "H1");
		assertArrayEquals(new int[] { 15, 4 }, a.getSensorTypeByIndex(3, "H1"));
		// An index with no lock gives {0, 0} rather than null.
		assertArrayEquals(new int[] { 0, 0 }, a.getSensorTypeByIndex(9, "H1"));
		a.deleteSensor(1, "H1");
		assertEquals(1, a.getSensors("H1").size());
		// Resetting with an empty list empties H1 only; H2's lock stays.
		a.resetSensors(Arrays.<DeviceSensor> asList(), "H1");
		assertEquals(0, a.getSensors("H1").size());
		assertEquals("B", a.getSensors("H2").get(0).name);
	}

	/** After setUserId the locks go to and come from the new user's table. */
	@Test
	public void lockTableFollowsSetUserId() {
		SqlFingerPrintLock a = new SqlFingerPrintLock(app, "u1");
		a.insertSensor(lock(1, "A"), "H1");
		// setUserId changes the table for later calls; u1's lock stays under u1.
		a.setUserId("u2");
		assertEquals(0, a.getSensors("H1").size());
		a.insertSensor(lock(2, "B"), "H1");
		assertEquals("B", new SqlFingerPrintLock(app, "u2").getSensors("H1").get(0).name);
	}

	/** One row per host holds all five checksums. */
	@Test
	public void checksumsOfAHost() {
		SqlFeatureValue f = new SqlFeatureValue(app, "u1");
		// With no row for the host, getValues gives five nulls; after the first update, the slots
		// not set read as empty strings.
		assertArrayEquals(new String[5], f.getValues("H1"));
		f.updateValue("H1", SqlFeatureValue.FINP_VALUE, "ab");
		f.updateValue("H1", SqlFeatureValue.SENSOR_VALUE, "cd");
		// Slots are positional: SENSOR_VALUE lands in slot 0 and FINP_VALUE in slot 2.
		assertArrayEquals(new String[] { "cd", "", "ab", "", "" }, f.getValues("H1"));
		assertEquals("ab", f.getValue("H1", SqlFeatureValue.FINP_VALUE));
		// An index outside the five slots gives an empty string.
		assertEquals("", f.getValue("H1", 6));
		assertEquals("", new SqlFeatureValue(app, "u2").getValue("H1", SqlFeatureValue.FINP_VALUE));
	}

	private static CameraAccount cam(String uid, String name, String pw) {
		CameraAccount c = new CameraAccount();
		c.p2p_uid = uid;
		c.camera_name = name;
		c.password = pw;
		c.online = 1;
		return c;
	}

	@Test
	public void cameraAccountsKeepPasswordsEncrypted() throws Exception {
		DesUtils des = new DesUtils();
		// encrypt passes null through, and a one-letter input comes out as sixteen uppercase hex
		// digits, which is one 8-byte DES block.
		assertNull(des.encrypt(null));
		assertEquals("pässword", des.decrypt(des.encrypt("pässword")));
		assertTrue(des.encrypt("a").matches("[0-9A-F]{16}"));
		SqlCameraAccouts s = new SqlCameraAccouts(app);
		assertNull(s.getCamera("C1"));
		s.insertCamera(cam("C1", "Porch", "pw1"));
		// A second insert with the same p2p_uid is ignored, so C1 keeps its first name and
		// password.
		s.insertCamera(cam("C1", "Copy", "pw2"));
		s.insertCamera(cam("C2", "Gate", "pw3"));
		assertEquals("Porch", s.getCamera("C1").camera_name);
		assertEquals("pw1", s.getCamera("C1").password);
		// Reads the raw column to show that the stored password is the encrypted form.
		SQLiteDatabase db = app.openOrCreateDatabase(SqlOp.DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT password FROM tcameraccountv3 WHERE p2p_uid=?", new String[] { "C1" });
		c.moveToNext();
		assertEquals(des.encrypt("pw1"), c.getString(0));
		c.close();
		db.close();
		// resetCameraOnline sets the online flag of every camera to 0.
		s.resetCameraOnline();
		assertEquals(0, s.getCamera("C2").online);
		// Deletion goes by p2p_uid; the name and password passed in are empty.
		s.deleteCamera(cam("C1", "", ""));
		assertEquals(1, s.getCameras().size());
		// resetCameras replaces every row; the duplicate C3 is kept once, so two rows remain and
		// C2 is gone.
		s.resetCameras(Arrays.asList(cam("C3", "A", "x"), cam("C3", "B", "y"), cam("C4", "C", "z")));
		assertEquals(2, s.getCameras().size());
		assertNull(s.getCamera("C2"));
		s.clearCameras();
		assertEquals(0, s.getCameras().size());
	}
}
