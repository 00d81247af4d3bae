/*
 * Builds one primary GATT service from characteristics cb1e0002 to cb1e0007, all sharing one UUID
 * suffix, and hooks the device's GATT connections through Robolectric's shadow. Every answer is
 * posted to the main looper, so nothing reaches the SDK until the test idles the looper. gatt and
 * answering are shared with the test: it reads the last connection and can stop new connections
 * from completing.
 */
package veltafen.SDK.Configuration;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Stands in for a tag: its GATT service with the characteristics laid out as written down in
 * VeltafenBeaconService, answering through Robolectric's GATT shadow. It answers each new
 * connection, and drops the link after the firmware-update write.
 */
final class TagStandIn {

    static final UUID uuid = UUID.fromString("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
    /**
     * Appended to each 8-digit id to form a full UUID; the test's service ids use the same suffix.
     */
    private static final String base = "-5a7e-4f3a-9c2d-0e1f2a3b4c5d";
    private static final int read = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int write = BluetoothGattCharacteristic.PROPERTY_WRITE;

    final BluetoothGattService service;
    final BluetoothGattCharacteristic ledBuzzer;
    BluetoothGatt gatt;
    boolean answering = true;

    /**
     * Major 100, minor 7, rssi -59, tx level 2, interval 1000, connectable time 30.
     */
    TagStandIn(final BluetoothDevice device, String serviceId, String tagInfo) {
        service = new BluetoothGattService(UUID.fromString(serviceId + base), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add("cb1e0002", write, null);
        add("cb1e0003", read | write, ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
        // Ten bytes: major and minor big-endian, then rssi, tx level, the interval big-endian
        // (0x03e8), and the connectable time.
        add("cb1e0004", read | write, new byte[]{0, 100, 0, 7, -59, 2, 0x03, (byte) 0xe8, 0, 30});
        add("cb1e0005", read, tagInfo.getBytes());
        ledBuzzer = add("cb1e0006", write, null);
        // Setting any value, as the update write does, posts a disconnection of the current link,
        // which arrives after the write returns.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("cb1e0007" + base), write, 0) {
            @Override
            public boolean setValue(byte[] value) {
                post(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
                return super.setValue(value);
            }
        });
        // Runs for every connectGatt: it remembers the GATT, offers the service for discovery, and
        // completes the connection only while answering is true.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            shadowOf(g).addDiscoverableService(service);
            if (answering) {
                post(() -> shadowOf(g).notifyConnection(device.getAddress()));
            }
        });
    }

    private BluetoothGattCharacteristic add(String id, int properties, byte[] value) {
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(id + base), properties, 0);
        // A null value leaves a write-only characteristic empty until the SDK writes to it.
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
