package com.melnevik.smart.data;

import android.content.Context;
import android.content.res.Resources;

import com.melnevik.jianshuzhineng.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The catalogue of zone and device types, loaded from assets/devicetypes.json (its "_format" entry
 * describes the file). Each type has a number, a display name, a kind (sensor = zone, device =
 * peripheral, ir_remote = remote under an infrared transcoder), radio flags and one or more
 * subtypes; each subtype has an icon under assets/img/dev, a control layout, a timeout flag, a
 * node count, its actions (protocol id and name) and the record values of {@link DeviceAttr}.
 * Names come from string resources named in the file. List methods keep the file order.
 * <p>
 * Values of {@link #getLayoutType}: {@link #LAYOUT_NONE} nothing to control (zones, unknown
 * devices), {@link #LAYOUT_SWITCH} an off/on pair per node, {@link #LAYOUT_CURTAIN} close / open /
 * stop, {@link #LAYOUT_TV} the keys of a TV remote, {@link #LAYOUT_AIRCON} the air-conditioner
 * screen, {@link #LAYOUT_TRANSCODER} the list of remotes of an infrared transcoder.
 * <p>
 * Lookups of an unknown type or subtype give null (names, icons, items), -1 (numbers, ids,
 * positions), 0 (node count, layout), false (timeout) or an empty action list.
 */
public class DeviceTypeList {

	public static final int LAYOUT_NONE = 0;
	public static final int LAYOUT_SWITCH = 1;
	public static final int LAYOUT_CURTAIN = 2;
	public static final int LAYOUT_TV = 3;
	public static final int LAYOUT_AIRCON = 4;
	public static final int LAYOUT_TRANSCODER = 5;

	private static final String FILE_NAME = "devicetypes.json";

	private static final String KIND_SENSOR = "sensor";
	private static final String KIND_DEVICE = "device";
	private static final String KIND_IR_REMOTE = "ir_remote";

	/** One type with its subtypes. */
	private static class TypeEntry {
		int type;
		String name;
		String kind;
		boolean wireless;
		boolean rf24g;
		List<SubEntry> subtypes = new ArrayList<SubEntry>();
	}

	/** One subtype, with the type-level defaults already applied. */
	private static class SubEntry {
		String name;
		String img;
		int layout;
		boolean timeout;
		int[] actionIds;
		String[] actionNames;
		DeviceAttr attr = new DeviceAttr();
	}

	private final List<TypeEntry> types = new ArrayList<TypeEntry>();
	private final String nodeLabel;

	public DeviceTypeList(Context context) {
		Resources res = context.getResources();
		String pkg = context.getPackageName();
		nodeLabel = res.getString(R.string.devtype_node);
		try {
			JSONArray list = new JSONObject(readAsset(context)).getJSONArray("types");
			for (int i = 0; i < list.length(); i++) {
				JSONObject t = list.getJSONObject(i);
				TypeEntry entry = new TypeEntry();
				entry.type = t.getInt("type");
				entry.name = text(res, pkg, t.getString("name"));
				entry.kind = t.getString("kind");
				entry.wireless = t.optBoolean("wireless", false);
				entry.rf24g = t.optBoolean("rf24g", false);
				JSONArray subs = t.getJSONArray("subtypes");
				for (int j = 0; j < subs.length(); j++) {
					entry.subtypes.add(readSubtype(res, pkg, entry.type, t, subs.getJSONObject(j)));
				}
				types.add(entry);
			}
		} catch (Exception e) {
			throw new IllegalStateException("broken assets/" + FILE_NAME, e);
		}
	}

	private static String readAsset(Context context) throws Exception {
		InputStream in = context.getAssets().open(FILE_NAME);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The string resource named in the file; a missing name is an error in the file. */
	private static String text(Resources res, String pkg, String resName) {
		int id = res.getIdentifier(resName, "string", pkg);
		if (id == 0)
			throw new IllegalStateException("no string resource " + resName);
		return res.getString(id);
	}

	/** A subtype key, or the type's key of the same name when the subtype has none. */
	private static Object pick(JSONObject t, JSONObject s, String key, Object fallback) {
		if (s.has(key))
			return s.opt(key);
		if (t.has(key))
			return t.opt(key);
		return fallback;
	}

	private static int pickInt(JSONObject t, JSONObject s, String key, int fallback) {
		return ((Number) pick(t, s, key, fallback)).intValue();
	}

	private SubEntry readSubtype(Resources res, String pkg, int type, JSONObject t, JSONObject s) throws Exception {
		SubEntry sub = new SubEntry();
		sub.name = text(res, pkg, s.getString("name"));
		sub.img = (String) pick(t, s, "img", null);
		sub.layout = layoutOf((String) pick(t, s, "layout", "none"));
		sub.timeout = (Boolean) pick(t, s, "timeout", Boolean.FALSE);
		JSONArray actions = (JSONArray) pick(t, s, "actions", new JSONArray());
		sub.actionIds = new int[actions.length()];
		sub.actionNames = new String[actions.length()];
		for (int k = 0; k < actions.length(); k++) {
			JSONArray a = actions.getJSONArray(k);
			sub.actionIds[k] = a.getInt(0);
			sub.actionNames[k] = text(res, pkg, a.getString(1));
		}
		sub.attr.type = type;
		sub.attr.subtype = s.getInt("subtype");
		sub.attr.node = pickInt(t, s, "node", 1);
		sub.attr.baudrate = pickInt(t, s, "baudrate", 0);
		sub.attr.protocol = pickInt(t, s, "protocol", 0);
		sub.attr.interfaceReserv = pickInt(t, s, "reserv", 0);
		sub.attr.rx = pickInt(t, s, "rx", 0);
		sub.attr.tx = pickInt(t, s, "tx", 0);
		sub.attr.priv = (String) pick(t, s, "priv", "");
		return sub;
	}

	private static int layoutOf(String name) {
		if ("switch".equals(name))
			return LAYOUT_SWITCH;
		if ("curtain".equals(name))
			return LAYOUT_CURTAIN;
		if ("tv".equals(name))
			return LAYOUT_TV;
		if ("aircon".equals(name))
			return LAYOUT_AIRCON;
		if ("transcoder".equals(name))
			return LAYOUT_TRANSCODER;
		if ("none".equals(name))
			return LAYOUT_NONE;
		throw new IllegalStateException("unknown layout " + name);
	}

	private TypeEntry typeOf(int type) {
		for (TypeEntry t : types)
			if (t.type == type)
				return t;
		return null;
	}

	private TypeEntry typeOf(String typeName) {
		for (TypeEntry t : types)
			if (t.name.equals(typeName))
				return t;
		return null;
	}

	private static SubEntry subOf(TypeEntry t, int subType) {
		if (t != null)
			for (SubEntry s : t.subtypes)
				if (s.attr.subtype == subType)
					return s;
		return null;
	}

	private static SubEntry subOf(TypeEntry t, String subName) {
		if (t != null)
			for (SubEntry s : t.subtypes)
				if (s.name.equals(subName))
					return s;
		return null;
	}

	private SubEntry subOf(int type, int subType) {
		return subOf(typeOf(type), subType);
	}

	/** Names of the types of one kind, with the radio filters given (null = any). */
	private ArrayList<String> names(String kind, Boolean wireless, Boolean rf24g) {
		ArrayList<String> result = new ArrayList<String>();
		for (TypeEntry t : types) {
			if (!t.kind.equals(kind))
				continue;
			if (wireless != null && t.wireless != wireless.booleanValue())
				continue;
			if (rf24g != null && t.rf24g != rf24g.booleanValue())
				continue;
			result.add(t.name);
		}
		return result;
	}

	private static ArrayList<String> join(ArrayList<String> first, ArrayList<String> second) {
		first.addAll(second);
		return first;
	}

	/** Every zone type. */
	public ArrayList<String> getAllSensorTypeNames() {
		return names(KIND_SENSOR, null, null);
	}

	/** The zone types a host learns by radio. */
	public ArrayList<String> getWirelessSensorTypeNames() {
		return names(KIND_SENSOR, Boolean.TRUE, null);
	}

	/** Every device and infrared remote type. */
	public ArrayList<String> getAllDeviceTypeNames() {
		return join(names(KIND_DEVICE, null, null), names(KIND_IR_REMOTE, null, null));
	}

	/** The radio device types, 2.4G included, and the infrared remote types. */
	public ArrayList<String> getWirelessDeviceTypeNames() {
		return join(names(KIND_DEVICE, Boolean.TRUE, null), names(KIND_IR_REMOTE, null, null));
	}

	/**
	 * The radio device types a user adds by hand (command 134): without the 2.4G ones, which the
	 * host learns, and without infrared remotes, which are added under a transcoder.
	 */
	public ArrayList<String> getWirelessDeviceTypeNamesWithout2_4G() {
		return names(KIND_DEVICE, Boolean.TRUE, Boolean.FALSE);
	}

	/** The infrared remote types (added under a transcoder with command 238). */
	public ArrayList<String> getInfraredRemoteTypeName() {
		return names(KIND_IR_REMOTE, null, null);
	}

	/** The subtype names of the named type; empty for an unknown name. */
	public ArrayList<String> getDeviceSensorSubType(String typeName) {
		ArrayList<String> result = new ArrayList<String>();
		TypeEntry t = typeOf(typeName);
		if (t != null)
			for (SubEntry s : t.subtypes)
				result.add(s.name);
		return result;
	}

	/** The subtype names of a type number; empty for an unknown type. */
	public ArrayList<String> getDeviceSubTypes(int type) {
		TypeEntry t = typeOf(type);
		return getDeviceSensorSubType(t == null ? null : t.name);
	}

	public String getNameByType(int type) {
		TypeEntry t = typeOf(type);
		return t == null ? null : t.name;
	}

	public int getTypeByName(String typeName) {
		TypeEntry t = typeOf(typeName);
		return t == null ? -1 : t.type;
	}

	public String getSubTypeName(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? null : s.name;
	}

	public int getSubTypeByName(String typeName, String subName) {
		SubEntry s = subOf(typeOf(typeName), subName);
		return s == null ? -1 : s.attr.subtype;
	}

	public DeviceAttr getItemByType(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? null : s.attr;
	}

	public DeviceAttr getItemByNameAndSubname(String typeName, String subName) {
		SubEntry s = subOf(typeOf(typeName), subName);
		return s == null ? null : s.attr;
	}

	/** Icon file name under assets/img/dev. */
	public String getImgName(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? null : s.img;
	}

	public String getImgName(String typeName, String subName) {
		SubEntry s = subOf(typeOf(typeName), subName);
		return s == null ? null : s.img;
	}

	/** Whether a device of this kind takes a timeout (seconds until it switches back). */
	public boolean hasTimeOut(String typeName, String subName) {
		SubEntry s = subOf(typeOf(typeName), subName);
		return s != null && s.timeout;
	}

	/** One of the LAYOUT_ values. */
	public int getLayoutType(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? LAYOUT_NONE : s.layout;
	}

	/** Number of nodes (channels) of the device. */
	public int getDeviceNodeNumber(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? 0 : s.attr.node;
	}

	/** Labels of nodeCount nodes; position n is node id n. */
	public ArrayList<String> getDevNodes(int nodeCount) {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < nodeCount; i++)
			result.add(String.format(nodeLabel, i + 1));
		return result;
	}

	/** Action names; the position in the array is the action's index. */
	public String[] getCmdTypes(int type, int subType) {
		SubEntry s = subOf(type, subType);
		return s == null ? new String[0] : s.actionNames.clone();
	}

	/** The protocol id of the named action, or -1. */
	public int getActionId(int type, int subType, String actionName) {
		SubEntry s = subOf(type, subType);
		if (s != null)
			for (int i = 0; i < s.actionNames.length; i++)
				if (s.actionNames[i].equals(actionName))
					return s.actionIds[i];
		return -1;
	}

	/** The position of an action id in getCmdTypes, or -1. */
	public int getActionIndex(int type, int subType, int actionId) {
		SubEntry s = subOf(type, subType);
		if (s != null)
			for (int i = 0; i < s.actionIds.length; i++)
				if (s.actionIds[i] == actionId)
					return i;
		return -1;
	}

	/** The name of an action id, or null. */
	public String getActionName(int type, int subType, int actionId) {
		SubEntry s = subOf(type, subType);
		int i = getActionIndex(type, subType, actionId);
		return i < 0 ? null : s.actionNames[i];
	}
}
