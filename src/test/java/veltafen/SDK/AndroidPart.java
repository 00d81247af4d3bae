/*
 * Shared Robolectric scaffolding for the scan-service tests. The constructor resets SDK singletons
 * and sets up Bluetooth, so a test must create it before calling
 * VeltafenDeviceManager.getInstance. deliverStartedIntents, restart and destroy share one
 * ServiceController and a rising start id, which follows the system's lifecycle for one service
 * class. advertise waits for a registered LE callback and feeds it a record from the static
 * builders. await and idleFor pump the main looper so that broadcasts posted there reach the
 * listeners, which store what they get in found.
 */
package veltafen.SDK;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;

/**
 * Test code that plays Android's part for the scan jobs: the Bluetooth adapter and LE feature,
 * starting the services the SDK asks for, and the radio that hands advertisements to the
 * registered LE scan callbacks. It also builds advertisement bytes.
 */
public class AndroidPart {

    /**
     * Two distinct uuids, so region tests can tell matching beacons from non-matching ones; UUID_A
     * is also the uuid TagStandIn serves.
     */
    public static final String UUID_A = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    public static final String UUID_B = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    /**
     * What the app's listeners below were given.
     */
    public final List<Object> found = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until the first delivered intent and again after destroy; the next delivery then
     * creates a new service instance.
     */
    private ServiceController<? extends Service> controller;
    /**
     * Grows across starts and restarts, so every onStartCommand gets a new id, as on a device.
     */
    private int startId;

    /**
     * A new app process: no manager or broadcast manager left from an earlier test, Bluetooth on.
     */
    public AndroidPart() throws Exception {
        // Cleared by reflection, so a getInstance after this constructor cannot hand back an
        // object left from an earlier test.
        setStatic(VeltafenDeviceManager.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Exceptions go into found too, so an error shows up as an extra element and breaks the
     * size-based waits instead of vanishing.
     */
    public final VeltafenDeviceManager.iBeaconListener iBeaconListener = new VeltafenDeviceManager.iBeaconListener() {
        @Override
        public void oniBeaconFound(iBeacon beacon) {
            found.add(beacon);
        }

        @Override
        public void onException(Exception exp) {
            found.add(exp);
        }
    };

    public final VeltafenDeviceManager.AnyBeaconListener anyBeaconListener = new VeltafenDeviceManager.AnyBeaconListener() {
        @Override
        public void onAnyBeaconFound(AnyBeacon anyBeacon) {
            found.add(anyBeacon);
        }

        @Override
        public void onException(Exception exp) {
            found.add(exp);
        }
    };

    /**
     * Writes a private static field; the target is null because the field is static.
     */
    private static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Hands every service intent the SDK started to its service, creating the service at the first.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T deliverStartedIntents(Class<T> cls) {
        // Drains Robolectric's queue of started intents. The first intent builds and creates the
        // service, so onCreate runs once, and each intent then gets onStartCommand with the next
        // id.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (controller == null)
                controller = Robolectric.buildService(cls, intent).create();
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Throws NullPointerException if no intent was ever delivered and no controller is live;
        // with no new intents it returns the current instance.
        return (T) controller.get();
    }

    /**
     * The system restarting the service after it was killed: a new instance and a null intent.
     */
    public <T extends Service> T restart(Class<T> cls) {
        // Needs a live controller; the old instance is destroyed before the new one is created, so
        // only static or persisted state carries over.
        controller.destroy();
        controller = Robolectric.buildService(cls).create();
        // Called directly on the service because the controller has no intent to hand over.
        controller.get().onStartCommand(null, 0, ++startId);
        return cls.cast(controller.get());
    }

    /**
     * The system destroying the service; a later start creates a new one.
     */
    public void destroy() {
        controller.destroy();
        controller = null;
    }

    public List<BluetoothAdapter.LeScanCallback> awaitScanCallbacks(long timeoutMillis) {
        // Polls the shadow adapter while pumping the looper, because the service may register its
        // callback only after a delay.
        if (!await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), timeoutMillis))
            throw new AssertionError("no LE scan was started");
        // Returns a copy, so a caller still holds the callbacks after the SDK stops the scan and
        // the shadow's list is emptied.
        return new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
    }

    /**
     * The radio hearing one advertisement from this address.
     */
    public void advertise(String address, byte[] scanRecord) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // Every registered callback hears the advertisement at rssi -60, so a health scan and an
        // active scan running together both receive it.
        for (BluetoothAdapter.LeScanCallback callback : awaitScanCallbacks(10000))
            callback.onLeScan(device, -60, scanRecord);
    }

    /**
     * Idles the main looper, so local broadcasts are delivered, until the condition holds or the
     * time is up.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The deadline is in real time; each pass runs what the main looper has due, checks the
        // condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling and before the deadline test, so a condition met on the final
            // pass still returns true.
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait the same way a timeout does.
                return false;
            }
        }
    }

    /**
     * Waits the whole time, delivering broadcasts, for checks that nothing more arrives.
     */
    public static void idleFor(long millis) {
        // The condition is never true, so this always runs for the full time.
        await(() -> false, millis);
    }

    /**
     * Builds a 30-byte advertisement: a fixed 9-byte head, the uuid in bytes 9 to 24, major and
     * minor big-endian in bytes 25 to 28, and -59 in byte 29, which the parser reports as measured
     * power.
     */
    public static byte[] iBeaconRecord(String uuid, int major, int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 16; i++)
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Only the low 16 bits survive: major 258 gives bytes 1 and 2.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    /**
     * An iBeacon advertisement with a VeltaFen tag's scan response: voltage and connectable flag.
     */
    public static byte[] veltafenRecord(String uuid, int major, int minor, int millivolts, boolean connectable) {
        // copyOf pads the record with zeros to 38 bytes; the 7-byte response lands in bytes 30 to
        // 36, and byte 37 stays zero.
        byte[] record = java.util.Arrays.copyOf(iBeaconRecord(uuid, major, minor), 38);
        // The voltage is stored little-endian in millivolts: 2950 is 0x0B86, stored as 0x86 then
        // 0x0B, and read back as 2.95 volts.
        byte[] response = {0x06, 0x16, 0x46, 0x56, (byte) millivolts, (byte) (millivolts >> 8),
                (byte) (connectable ? 1 : 0)};
        System.arraycopy(response, 0, record, 30, response.length);
        return record;
    }

    /**
     * A 3-byte first structure is followed by one holding the name; its length byte counts the
     * type byte too, so "Lamp" gives 5 and a 9-byte record.
     */
    public static byte[] otherRecord(String name) {
        byte[] record = new byte[5 + name.length()];
        record[0] = 0x02;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (name.length() + 1);
        record[4] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 5, name.length());
        return record;
    }
}
