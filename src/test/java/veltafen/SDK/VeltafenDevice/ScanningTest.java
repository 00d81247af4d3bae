/*
 * Drives the scan modes of VeltafenDeviceManager through veltafenScanService, with AndroidPart
 * playing the system. Each manager call only queues a start intent, and the test delivers it with
 * deliverStartedIntents; leaving that step out, as one test does on purpose, keeps the command
 * pending. Listener calls are collected in AndroidPart.found as objects or short strings, and the
 * tests await counts or entries in it.
 */
package veltafen.SDK.VeltafenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static veltafen.SDK.AndroidPart.UUID_A;
import static veltafen.SDK.AndroidPart.UUID_B;
import static veltafen.SDK.AndroidPart.await;
import static veltafen.SDK.AndroidPart.iBeaconRecord;
import static veltafen.SDK.AndroidPart.otherRecord;
import static veltafen.SDK.AndroidPart.veltafenRecord;

import android.bluetooth.BluetoothAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import veltafen.SDK.AndroidPart;
import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.Service.ScanServiceState;
import veltafen.SDK.Service.veltafenScanService;

@RunWith(RobolectricTestRunner.class)
public class ScanningTest {

    /**
     * Declared before manager, so AndroidPart clears the singleton first.
     */
    private final AndroidPart android = new AndroidPart();
    private final VeltafenDeviceManager manager = VeltafenDeviceManager.getInstance(android.app);
    /**
     * The same list AndroidPart's listeners fill, so all listeners report into one place.
     */
    private final List<Object> found = android.found;

    public ScanningTest() throws Exception {
    }

    @After
    public void stopScanning() {
        manager.stopScan();
        // Delivers the stop, or, after destroy, creates a new service to take it.
        android.deliverStartedIntents(veltafenScanService.class);
    }

    /**
     * Batches appear as "name:count", and entries and exits as "enter name" and "exit name".
     */
    private final VeltafenDeviceManager.IBeaconsInRegionListner regionListener = new VeltafenDeviceManager.IBeaconsInRegionListner() {
        @Override
        public void IBeaconsInRegion(Collection<iBeacon> b, Region region) {
            found.add(region.getName() + ":" + b.size());
        }

        @Override
        public void didExitRegion(Region r) {
            found.add("exit " + r.getName());
        }

        @Override
        public void didEnterRegion(Region r) {
            found.add("enter " + r.getName());
        }
    };

    @Test
    public void allBeaconScanReportsEveryAdvertisement() {
        manager.startAllBeaconScan(android.anyBeaconListener);
        android.deliverStartedIntents(veltafenScanService.class);

        android.advertise("AA:00:00:00:00:01", iBeaconRecord(UUID_A, 1, 2));
        // Each advertisement is awaited before the next, so the order in found follows the sending
        // order.
        assertTrue(await(() -> found.size() == 1, 3000));
        android.advertise("AA:00:00:00:00:02", otherRecord("Lamp"));
        assertTrue(await(() -> found.size() == 2, 3000));

        AnyBeacon beacon = (AnyBeacon) found.get(0);
        assertEquals("AA:00:00:00:00:01", beacon.getMacAddress());
        // A plain iBeacon is reported with the type "Other iBeacon".
        assertEquals("Other iBeacon", beacon.getType());
        AnyBeacon other = (AnyBeacon) found.get(1);
        assertEquals("Other", other.getType());
        // A non-iBeacon record is typed "Other", and its name comes from otherRecord's name
        // structure.
        assertEquals("Lamp", other.getName());
    }

    @Test
    public void iBeaconScanReportsIBeaconsOnlyAndRefusesASecondKindOfScan() {
        manager.startiBeaconScan(android.iBeaconListener);
        android.deliverStartedIntents(veltafenScanService.class);
        try {
            // While the iBeacon scan runs, starting the all-beacon scan throws
            // IllegalStateException.
            manager.startAllBeaconScan(android.anyBeaconListener);
            fail("a second kind of scan was started");
        } catch (IllegalStateException expected) {
        }

        // The non-iBeacon record is sent first and must be dropped, so the first element is the
        // tag.
        android.advertise("AA:00:00:00:00:03", otherRecord("Lamp"));
        android.advertise("AA:00:00:00:00:01", veltafenRecord(UUID_A, 10, 20, 2950, true));
        assertTrue(await(() -> found.size() == 1, 3000));
        android.advertise("AA:00:00:00:00:02", iBeaconRecord(UUID_B, 3, 4));
        assertTrue(await(() -> found.size() == 2, 3000));
        // 300 ms more with nothing new shows the Lamp record was never reported.
        AndroidPart.idleFor(300);
        assertEquals(2, found.size());

        iBeacon tag = (iBeacon) found.get(0);
        assertEquals("VeltaFen iBeacon", tag.getType());
        assertEquals(UUID_A, tag.getUUID());
        assertEquals(10, tag.getMajor());
        assertEquals(20, tag.getMinor());
        assertEquals(-59, tag.getMeasuredPower());
        // 2950 mV in the scan response gives 2.95 V.
        assertEquals(2.95, tag.getbatteryVoltage(), 0.0001);
        assertTrue(tag.isConnectable());
        iBeacon other = (iBeacon) found.get(1);
        assertEquals("Other iBeacon", other.getType());
        assertEquals("AA:00:00:00:00:02", other.getMacAddress());
    }

    @Test
    public void regionMonitoringReportsBeaconsEntryAndExit() {
        Region regionA = new Region("A", UUID_A, null, null);
        // Region B requires major 7, so the beacon with major 8 below matches no region.
        Region regionB = new Region("B", UUID_B, 7, null);
        // The list is passed as an ArrayList, with a region age of 1.
        manager.startiBeaconScan(regionListener, new ArrayList<>(Arrays.asList(regionA, regionB)), 1);
        android.deliverStartedIntents(veltafenScanService.class);

        android.advertise("AA:00:00:00:00:01", iBeaconRecord(UUID_A, 1, 1));
        android.advertise("AA:00:00:00:00:02", iBeaconRecord(UUID_B, 8, 1));
        assertTrue(await(() -> found.contains("enter A"), 3000));
        // A batch for A is reported before the entry.
        assertTrue(found.contains("A:1"));
        assertTrue(await(() -> found.contains("exit A"), 4000));
        assertEquals(Arrays.asList("A:1", "enter A"), found.subList(0, 2));
        // Batches can repeat while A is in sight, so all of them are dropped before checking that
        // only the entry and the exit remain.
        found.removeIf("A:1"::equals);
        assertEquals(Arrays.asList("enter A", "exit A"), found);

        Region regionC = new Region("C", UUID_B, 8, null);
        manager.addRegion(regionC);
        manager.removeRegion(regionB);
        android.deliverStartedIntents(veltafenScanService.class);
        // The saved regions keep their order: A, then the added C, with B removed.
        assertEquals(Arrays.asList(regionA, regionC), ScanServiceState.getServiceState(android.app).getRegions());
    }

    private void enterRegionA(int regionAge) {
        // The caller gives the region age: 1 in the stop test and 2 in the destroy test.
        manager.startiBeaconScan(regionListener, new Region("A", UUID_A, null, null), regionAge);
        android.deliverStartedIntents(veltafenScanService.class);
        android.advertise("AA:00:00:00:00:01", iBeaconRecord(UUID_A, 1, 1));
        assertTrue(await(() -> found.contains("enter A"), 3000));
    }

    @Test
    public void aRegionUpdateAfterStopScanReachesNoListener() {
        enterRegionA(1);
        // The service has not yet taken the stop command when the exit is broadcast.
        manager.stopScan();
        // Long enough for a region age of 1 to run out, yet the exit reaches no listener.
        AndroidPart.idleFor(2500);
        assertFalse(found.contains("exit A"));
    }

    @Test
    public void aDestroyedServiceReportsNoMoreRegions() {
        enterRegionA(2);
        android.destroy();
        // Anything already posted at destroy is let through and then cleared before the quiet
        // period.
        AndroidPart.idleFor(200);
        found.clear();
        // Three seconds exceed the region age of 2, so a live service would have reported an exit.
        AndroidPart.idleFor(3000);
        assertTrue(found.isEmpty());
    }

    @Test
    public void stopScanEndsTheRadioScanAndTheCallbacks() {
        manager.startiBeaconScan(android.iBeaconListener);
        android.deliverStartedIntents(veltafenScanService.class);
        // Exactly one radio callback for the iBeacon scan.
        List<BluetoothAdapter.LeScanCallback> callbacks = android.awaitScanCallbacks(10000);
        assertEquals(1, callbacks.size());

        manager.stopScan();
        android.deliverStartedIntents(veltafenScanService.class);
        assertTrue(org.robolectric.Shadows.shadowOf(android.adapter).getLeScanCallbacks().isEmpty());
        // A late delivery through the old callback, as a radio might still make after the scan has
        // stopped.
        callbacks.get(0).onLeScan(android.adapter.getRemoteDevice("AA:00:00:00:00:01"), -60, iBeaconRecord(UUID_A, 1, 2));
        AndroidPart.idleFor(500);
        assertTrue(found.isEmpty());
    }
}
