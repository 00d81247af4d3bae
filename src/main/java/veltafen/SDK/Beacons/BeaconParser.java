/*
 * Classifies and decodes raw BLE scan records by walking their AD structures with findStructure.
 * getBeaconType and parseIBeacon both use findIBeaconData and findVeltafenData, so the type string
 * and the decoded voltage and connectable flag rest on the same checks. parseAnyBeacon decodes
 * only the name. All methods are static and keep no state.
 */
package veltafen.SDK.Beacons;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads BLE advertisements (the scan record: advertising data and scan response, as AD structures
 * of length, type and data).
 *
 * An iBeacon carries manufacturer specific data (AD type 0xFF) of Apple, company id 0x004C (bytes
 * 4C 00), then 0x02 0x15, the 16-byte proximity UUID, major and minor (two bytes each, big-endian)
 * and the measured power (one signed byte).
 *
 * A VeltaFen tag is an iBeacon whose scan response also carries service data (AD type 0x16) for
 * the 16-bit service UUID 0x5646 (bytes 46 56), followed by the battery voltage in millivolts (two
 * bytes, little-endian) and one status byte whose bit 0 is set while the tag is connectable.
 */
public class BeaconParser {

    /**
     * getBeaconType returns these strings, and the beacon objects carry them as their type.
     */
    public static final String TYPE_VELTAFEN_IBEACON = "VeltaFen iBeacon";
    public static final String TYPE_OTHER_IBEACON = "Other iBeacon";
    public static final String TYPE_OTHER = "Other";

    private static final int AD_SHORT_NAME = 0x08;
    private static final int AD_COMPLETE_NAME = 0x09;
    private static final int AD_SERVICE_DATA_16 = 0x16;
    private static final int AD_MANUFACTURER_DATA = 0xFF;
    private static final int VELTAFEN_SERVICE_UUID = 0x5646;
    /**
     * Company id 2 + the 02 15 prefix 2 + UUID 16 + major 2 + minor 2 + power 1 = 25 bytes.
     */
    private static final int IBEACON_DATA_LENGTH = 25;
    /**
     * Service UUID 2 + voltage 2 + status 1 = 5 bytes.
     */
    private static final int VELTAFEN_DATA_LENGTH = 5;

    public static String getBeaconType(byte[] scanRecord) {
        // A record without iBeacon data is Other even if it holds VeltaFen service data.
        if (findIBeaconData(scanRecord) < 0)
            return TYPE_OTHER;
        return findVeltafenData(scanRecord) < 0 ? TYPE_OTHER_IBEACON : TYPE_VELTAFEN_IBEACON;
    }

    /**
     * @return the beacon, or null when the record holds no readable iBeacon data
     */
    public static iBeacon parseIBeacon(BluetoothDevice device, int rssi, byte[] scanRecord, String type) {
        // The type argument is stored as given and is not checked against the record.
        int at = findIBeaconData(scanRecord);
        if (at < 0 || device == null)
            return null;
        // Bytes at+4 to at+19 become 32 lowercase hex digits, split by dashes after 8, 12, 16 and
        // 20 digits into the 8-4-4-4-12 form.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; i++)
            hex.append(String.format(Locale.US, "%02x", scanRecord[at + 4 + i] & 0xFF));
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        // Big-endian: bytes 01 02 give 258.
        int major = ((scanRecord[at + 20] & 0xFF) << 8) | (scanRecord[at + 21] & 0xFF);
        int minor = ((scanRecord[at + 22] & 0xFF) << 8) | (scanRecord[at + 23] & 0xFF);
        // Kept signed: byte C5 gives -59.
        int measuredPower = scanRecord[at + 24];

        double voltage = 0;
        boolean connectable = false;
        int vf = findVeltafenData(scanRecord);
        if (vf >= 0) {
            // Little-endian millivolts: B8 at vf+2 and 0B at vf+3 give 0x0BB8 = 3000 mV, which is
            // 3.0 V.
            voltage = (((scanRecord[vf + 3] & 0xFF) << 8) | (scanRecord[vf + 2] & 0xFF)) / 1000.0;
            connectable = (scanRecord[vf + 4] & 0x01) != 0;
        }
        // Region is left null here.
        return new iBeacon(uuid, findName(scanRecord), device.getAddress(), major, minor, measuredPower, rssi,
                device, type, scanRecord, voltage, connectable, null);
    }

    public static AnyBeacon parseAnyBeacon(BluetoothDevice device, int rssi, byte[] scanRecord, String type) {
        return new AnyBeacon(findName(scanRecord), device == null ? null : device.getAddress(), rssi, device, type,
                scanRecord);
    }

    /**
     * @return the index of the iBeacon manufacturer data (at the company id), or -1
     */
    private static int findIBeaconData(byte[] scanRecord) {
        // Only the first manufacturer-data structure holding at least 25 bytes is tested, and its
        // first four bytes must be 4C 00 02 15.
        int at = findStructure(scanRecord, AD_MANUFACTURER_DATA, IBEACON_DATA_LENGTH);
        if (at < 0 || scanRecord[at] != 0x4C || scanRecord[at + 1] != 0x00
                || scanRecord[at + 2] != 0x02 || scanRecord[at + 3] != 0x15)
            return -1;
        return at;
    }

    /**
     * @return the index of the VeltaFen service data (at the service UUID), or -1
     */
    private static int findVeltafenData(byte[] scanRecord) {
        int at = findStructure(scanRecord, AD_SERVICE_DATA_16, VELTAFEN_DATA_LENGTH);
        // The UUID is little-endian, so bytes 46 56 read as 0x5646.
        if (at < 0 || (((scanRecord[at + 1] & 0xFF) << 8) | (scanRecord[at] & 0xFF)) != VELTAFEN_SERVICE_UUID)
            return -1;
        return at;
    }

    private static String findName(byte[] scanRecord) {
        // A minimum of 1 skips empty name structures, and the complete name wins over the short
        // one.
        int at = findStructure(scanRecord, AD_COMPLETE_NAME, 1);
        if (at < 0)
            at = findStructure(scanRecord, AD_SHORT_NAME, 1);
        // at - 2 is the structure's length byte, which also counts the type byte, hence the - 1: a
        // length of 5 gives a 4-byte name.
        return at < 0 ? null : new String(scanRecord, at, (scanRecord[at - 2] & 0xFF) - 1, StandardCharsets.UTF_8);
    }

    /**
     * @return the index of the data of the first AD structure of this type holding at least
     * minLength bytes, or -1; a structure running past the record's end ends the search
     */
    private static int findStructure(byte[] scanRecord, int adType, int minLength) {
        int i = 0;
        // A zero length byte marks padding after the last structure and ends the walk; a null
        // record gives -1.
        while (scanRecord != null && i < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            // A structure's data ends at index i + length, so that index must lie inside the
            // array.
            if (i + length >= scanRecord.length)
                return -1;
            // length - 1 leaves out the type byte.
            if ((scanRecord[i + 1] & 0xFF) == adType && length - 1 >= minLength)
                return i + 2;
            // Skips the length byte plus the length bytes it counts.
            i += length + 1;
        }
        return -1;
    }
}
