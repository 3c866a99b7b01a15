package com.melnevik.smart.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One zone (sensor), peripheral device, infrared remote or fingerprint lock of a host: the
 * fields of the host's device record (see JsonParserPeripheralList). Parcelable, so screens pass
 * it in Intents.
 * <p>
 * userFlag bits: zones 0x01 join linkage, 0x02 alarm delay, 0x04 detect door, 0x08 door chime,
 * 0x10 independent zone, and bits 5-6 (0x60) the line status; devices 0x200 trigger level.
 * For an air-conditioner remote (type 133) mask bit i says key i (0..9) is learned, and priv
 * holds two hex digits (temperature + 14) per learned preset key 6..9, in key order.
 */
public class DeviceSensor implements Parcelable {

	private static final int LINE_STATUS_SHIFT = 5;
	private static final int LINE_STATUS_MASK = 0x03 << LINE_STATUS_SHIFT;

	public String name;
	public int index;
	public int RoomID;
	public int type;
	public int subType;
	public int timeout;
	public int userFlag;
	public int baudrate;
	public int protocol;
	public int reserv;
	public int node;
	public int mask;
	public String priv = "";
	public int rx;
	public int tx;

	public DeviceSensor() {
	}

	/** The zone's line: 1 24-hour, 2 first line, 3 second line, 0 none. */
	public int getLineStatus() {
		return (userFlag & LINE_STATUS_MASK) >> LINE_STATUS_SHIFT;
	}

	public void setLineStatus(int lineStatus) {
		userFlag = (userFlag & ~LINE_STATUS_MASK) | ((lineStatus << LINE_STATUS_SHIFT) & LINE_STATUS_MASK);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(index);
		out.writeInt(RoomID);
		out.writeInt(type);
		out.writeInt(subType);
		out.writeInt(timeout);
		out.writeInt(userFlag);
		out.writeInt(baudrate);
		out.writeInt(protocol);
		out.writeInt(reserv);
		out.writeInt(node);
		out.writeInt(mask);
		out.writeString(priv);
		out.writeInt(rx);
		out.writeInt(tx);
	}

	public static final Parcelable.Creator<DeviceSensor> CREATOR = new Parcelable.Creator<DeviceSensor>() {
		@Override
		public DeviceSensor createFromParcel(Parcel in) {
			DeviceSensor dev = new DeviceSensor();
			dev.name = in.readString();
			dev.index = in.readInt();
			dev.RoomID = in.readInt();
			dev.type = in.readInt();
			dev.subType = in.readInt();
			dev.timeout = in.readInt();
			dev.userFlag = in.readInt();
			dev.baudrate = in.readInt();
			dev.protocol = in.readInt();
			dev.reserv = in.readInt();
			dev.node = in.readInt();
			dev.mask = in.readInt();
			dev.priv = in.readString();
			dev.rx = in.readInt();
			dev.tx = in.readInt();
			return dev;
		}

		@Override
		public DeviceSensor[] newArray(int size) {
			return new DeviceSensor[size];
		}
	};

	@Override
	public String toString() {
		return "DeviceSensor name=" + name + " index=" + index + " type=" + type + " subType=" + subType
				+ " userFlag=" + userFlag + " node=" + node + " mask=" + mask + " priv=" + priv;
	}
}
