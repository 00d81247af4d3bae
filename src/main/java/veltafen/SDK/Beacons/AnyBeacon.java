/*
 * Holds one raw BLE sighting of any kind, as BeaconParser.parseAnyBeacon builds it: the name and
 * MAC address, the signal strength, the type string, the unparsed scan record and the time the
 * object was created. It is Parcelable so it can travel in Intents and Bundles. writeToParcel and
 * the Parcel constructor must list the fields in the same order with the same encodings, because a
 * Parcel carries no field names.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Any BLE advertisement, whatever its kind, as an all-beacon scan reports it.
 */
public class AnyBeacon implements Parcelable {

    /**
     * Null when the scan record has neither a complete nor a short name structure.
     */
    private String name;
    /**
     * Null when the parser was given no device.
     */
    private String macAddress;
    private int rssi;
    private BluetoothDevice device;
    private String type;
    private byte[] scanRecord;
    private long timeMillis;

    public AnyBeacon(String name, String macAddress, int rssi, BluetoothDevice device, String type, byte[] scanRecord) {
        this.name = name;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.device = device;
        this.type = type;
        this.scanRecord = scanRecord;
        // The time this object was built, not the time the packet was received.
        this.timeMillis = System.currentTimeMillis();
    }

    protected AnyBeacon(Parcel in) {
        name = in.readString();
        macAddress = in.readString();
        rssi = in.readInt();
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        type = in.readString();
        scanRecord = in.createByteArray();
        // Read back from the parcel, so a copy keeps the first object's time rather than getting a
        // new one.
        timeMillis = in.readLong();
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * One of BeaconParser's types: "VeltaFen iBeacon", "Other iBeacon" or "Other".
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the stored array itself, so changes made through it show in this beacon.
     */
    public byte[] getScanRecord() {
        return scanRecord;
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
        dest.writeString(name);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        dest.writeParcelable(device, flags);
        dest.writeString(type);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timeMillis);
    }

    public static final Creator<AnyBeacon> CREATOR = new Creator<AnyBeacon>() {
        @Override
        public AnyBeacon createFromParcel(Parcel in) {
            return new AnyBeacon(in);
        }

        @Override
        public AnyBeacon[] newArray(int size) {
            return new AnyBeacon[size];
        }
    };
}
