/*
 * Holds one decoded iBeacon sighting as BeaconParser.parseIBeacon builds it, timestamped on
 * construction. It can be matched against a Region filter and passed on as a Parcelable.
 * writeToParcel and the Parcel constructor must keep exactly the same field order and encodings,
 * because the Parcel holds no field names.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import veltafen.SDK.VeltafenDevice.Region;

/**
 * An iBeacon advertisement: proximity UUID, major, minor and measured power, and for VeltaFen tags
 * the battery voltage and whether the tag is connectable. In a region scan each beacon carries the
 * region it was matched to.
 */
public class iBeacon implements Parcelable {

    private String uuid;
    private String name;
    private String macAddress;
    private int major;
    private int minor;
    private int measuredPower;
    private int rssi;
    private BluetoothDevice device;
    private String type;
    private byte[] scanRecord;
    private double batteryVoltage;
    private boolean connectable;
    private Region region;
    private long timeMillis;

    public iBeacon(String uuid, String name, String macAddress, int major, int minor, int measuredPower, int rssi,
                   BluetoothDevice device, String type, byte[] scanRecord, double batteryVoltage,
                   boolean connectable, Region region) {
        this.uuid = uuid;
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
        this.device = device;
        this.type = type;
        this.scanRecord = scanRecord;
        this.batteryVoltage = batteryVoltage;
        this.connectable = connectable;
        this.region = region;
        // The time of construction, not of the radio packet.
        this.timeMillis = System.currentTimeMillis();
    }

    protected iBeacon(Parcel in) {
        uuid = in.readString();
        name = in.readString();
        macAddress = in.readString();
        major = in.readInt();
        minor = in.readInt();
        measuredPower = in.readInt();
        rssi = in.readInt();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        type = in.readString();
        scanRecord = in.createByteArray();
        batteryVoltage = in.readDouble();
        // Stored as an int; only 1 reads back as true.
        connectable = in.readInt() == 1;
        region = (Region) in.readSerializable();
        // Restored from the parcel, so a copy keeps the first object's time.
        timeMillis = in.readLong();
    }

    /**
     * True when every non-null field of the region equals this beacon's (the UUID without regard
     * to case).
     */
    public boolean matches(Region region) {
        // The region must not be null. A region whose three fields are all null matches every
        // beacon. The parser produces lowercase dashed UUIDs, so case does not matter, but the
        // region's UUID must use the same dash layout. major and minor are unboxed only after
        // their null checks.
        return (region.getUuid() == null || region.getUuid().equalsIgnoreCase(uuid))
                && (region.getMajor() == null || region.getMajor() == major)
                && (region.getMinor() == null || region.getMinor() == minor);
    }

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getscanRecord() {
        return scanRecord;
    }

    /**
     * Volts; 0 for beacons that are not VeltaFen tags.
     */
    public double getbatteryVoltage() {
        // Derived from little-endian millivolts divided by 1000.
        return batteryVoltage;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public Region getRegion() {
        return region;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(macAddress);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(measuredPower);
        dest.writeInt(rssi);
        dest.writeParcelable(device, flags);
        dest.writeString(type);
        dest.writeByteArray(scanRecord);
        dest.writeDouble(batteryVoltage);
        dest.writeInt(connectable ? 1 : 0);
        // Goes through Java serialization, which Region supports by implementing Serializable.
        dest.writeSerializable(region);
        dest.writeLong(timeMillis);
    }

    public static final Creator<iBeacon> CREATOR = new Creator<iBeacon>() {
        @Override
        public iBeacon createFromParcel(Parcel in) {
            return new iBeacon(in);
        }

        @Override
        public iBeacon[] newArray(int size) {
            return new iBeacon[size];
        }
    };
}
