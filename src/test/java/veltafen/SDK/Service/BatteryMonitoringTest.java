/*
 * Tests the scan service's battery-health monitoring against a local HealthServer, with
 * AndroidPart standing in for the system and the radio. Fields are initialized in order, so
 * AndroidPart's reset runs before VeltafenDeviceManager.getInstance, and the constructor then
 * points the static ServerConfig.baseUrl at this test's server. Uploads are checked on the server
 * side, and BeaconRecordStore shows whether records stayed current or moved to the older-than set
 * after a successful upload.
 */
package veltafen.SDK.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static veltafen.SDK.AndroidPart.UUID_A;
import static veltafen.SDK.AndroidPart.UUID_B;
import static veltafen.SDK.AndroidPart.await;
import static veltafen.SDK.AndroidPart.iBeaconRecord;
import static veltafen.SDK.AndroidPart.veltafenRecord;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import device.info.util.DeviceInfo;
import healthserver.HealthServer;
import veltafen.SDK.AndroidPart;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.database.BeaconRecordStore;
import veltafen.SDK.database.BeaconRecordStoreApi;
import veltafen.SDK.util.ServerConfig;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitoringTest {

    private final AndroidPart android = new AndroidPart();
    private final VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(android.app);
    private final BeaconRecordStoreApi store = BeaconRecordStore.create(android.app);
    /**
     * Port 0 is passed in; the URL below takes its port from getPort.
     */
    private final HealthServer server = new HealthServer(0);

    public BatteryMonitoringTest() throws Exception {
        // This field is static, so each test must set it again for its own server.
        ServerConfig.baseUrl = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopEverything() {
        // Monitoring stops first, so the stop of the scan starts no upload that a later test's
        // server could get.
        startService(veltafenScanService.actionStopBatteryMonitoring, 0);
        manager.stopScan();
        android.deliverStartedIntents(veltafenScanService.class);
        // The stop intent is delivered before the server stops, so its effects happen inside this
        // test.
        server.stop();
    }

    private void startService(String action, long hr) {
        Intent intent = new Intent(android.app, veltafenScanService.class).setAction(action);
        // With hr 0 the intent carries no hr extra at all.
        if (hr != 0)
            intent.putExtra("hr", hr);
        android.app.startService(intent);
        // Delivered at once, so the service has handled the action by the time this returns.
        android.deliverStartedIntents(veltafenScanService.class);
    }

    private static Set<String> macs(JsonArray records) {
        Set<String> macs = new HashSet<>();
        // Reduces the records to their mac fields, ignoring order and duplicates.
        records.forEach(r -> macs.add(r.getAsJsonObject().get("mac").getAsString()));
        return macs;
    }

    @Test
    public void aHealthCycleUploadsTheTagsRecordsAndMovesThemToProhibited() {
        // Monitoring stopped and started again runs its cycles anew.
        startService(veltafenScanService.actionBatteryMonitoring, 30000);
        startService(veltafenScanService.actionStopBatteryMonitoring, 0);
        startService(veltafenScanService.actionBatteryMonitoring, 30000);

        // The cycle sleeps 10 s, then scans for 10 s with its own callback.
        android.awaitScanCallbacks(13000);
        // Two tags, at 2950 and 3010 mV, and one plain iBeacon, which the upload below leaves out.
        android.advertise("AA:00:00:00:00:01", veltafenRecord(UUID_A, 1, 2, 2950, true));
        android.advertise("AA:00:00:00:00:02", veltafenRecord(UUID_A, 1, 3, 3010, false));
        android.advertise("AA:00:00:00:00:03", iBeaconRecord(UUID_B, 1, 4));
        // Waits up to 13 s, covering the rest of the 10 s scan and the upload.
        assertTrue(await(() -> !server.getReceived().isEmpty(), 13000));

        // Both tags share the uuid and major, so the checks on record 0 hold whichever tag comes
        // first.
        JsonObject body = server.getReceived().get(0);
        assertEquals(DeviceInfo.getDeviceName(), body.get("device_name").getAsString());
        JsonArray health = body.getAsJsonArray("device_health");
        assertEquals(new HashSet<>(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02")), macs(health));
        JsonObject first = health.get(0).getAsJsonObject();
        assertEquals(UUID_A, first.get("uuid").getAsString());
        assertEquals(1, first.get("major").getAsInt());
        assertTrue(first.get("timeStamp").getAsLong() > 0);
        // Either 2950 or 3010 mV, read as volts, is above 2.9.
        assertTrue(first.get("voltage").getAsDouble() > 2.9);

        // The server has the body before the service has its answer.
        assertTrue(await(() -> store.getRecords().isEmpty()
                && store.getRecordsOlderThan(60000).keySet().equals(macs(health)), 5000));
    }

    @Test
    public void recordsFromAnActiveScanStayWhenTheServerDoesNotAnswer() throws Exception {
        server.stop();
        // A listening socket that nobody accepts yet: the upload's connection waits in its
        // backlog, so no answer comes back.
        final ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerConfig.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
        startService(veltafenScanService.actionBatteryMonitoring, 30000);
        // An active iBeacon scan running alongside monitoring.
        manager.startiBeaconScan(android.iBeaconListener);
        android.deliverStartedIntents(veltafenScanService.class);
        android.advertise("AA:00:00:00:00:01", veltafenRecord(UUID_A, 1, 2, 2950, true));
        // Each advertisement is awaited before the next, so found holds exactly one listener call
        // per tag.
        assertTrue(await(() -> android.found.size() == 1, 3000));
        android.advertise("AA:00:00:00:00:02", veltafenRecord(UUID_A, 1, 3, 3010, true));
        assertTrue(await(() -> android.found.size() == 2, 3000));

        // Past the health thread's first interval it leaves the radio to the active scan.
        AndroidPart.idleFor(13000);
        // Only the active scan's callback is registered.
        assertEquals(1, shadowOf(android.adapter).getLeScanCallbacks().size());

        // The upload waits for the server off the main thread.
        final long stopped = System.currentTimeMillis();
        manager.stopScan();
        android.deliverStartedIntents(veltafenScanService.class);
        // stopScan and the delivery of the stop return within 5 s even though the server never
        // answers.
        assertTrue(System.currentTimeMillis() - stopped < 5000);
        // The server takes the upload and closes without an answer, so no upload of this test is
        // left to reach a later test's server.
        silent.setSoTimeout(10000);
        silent.accept().close();
        silent.close();

        final Set<String> macs = new HashSet<>(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02"));
        // Both macs stay current after the failed upload, and none has moved to the older-than
        // set.
        assertTrue(await(() -> store.getRecords().keySet().equals(macs), 12000));
        assertTrue(store.getRecordsOlderThan(60000).isEmpty());
    }

    @Test
    public void aRestartedServiceResumesRegionScanningAndMonitoring() {
        List<String> regionEvents = Collections.synchronizedList(new ArrayList<>());
        // Starts monitoring without an hr extra.
        startService(veltafenScanService.actionBatteryMonitoring, 0);
        manager.startiBeaconScan(new VeltafenDeviceManager.IBeaconsInRegionListner() {
            @Override
            public void IBeaconsInRegion(Collection<iBeacon> b, Region region) {
            }

            @Override
            public void didExitRegion(Region r) {
                regionEvents.add("exit " + r.getName());
            }

            @Override
            public void didEnterRegion(Region r) {
                regionEvents.add("enter " + r.getName());
            }
        }, new Region("A", UUID_A, null, null), 1);
        android.deliverStartedIntents(veltafenScanService.class);

        // The new instance gets only a null intent, so the region and the monitoring must come
        // from state that outlived the old instance.
        android.restart(veltafenScanService.class);

        // Sent after the restart, so the entry and the exit both come from the restarted instance.
        android.advertise("AA:00:00:00:00:01", veltafenRecord(UUID_A, 1, 2, 2950, true));
        assertTrue(await(() -> regionEvents.contains("exit A"), 5000));
        // The exit follows when no further sighting arrives.
        assertEquals(Arrays.asList("enter A", "exit A"), regionEvents);
        // The stored record shows that monitoring resumed as well.
        assertEquals(Collections.singleton("AA:00:00:00:00:01"), store.getRecords().keySet());
    }
}
