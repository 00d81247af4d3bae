/*
 * Exercises the tag configuration client end to end against TagStandIn, Robolectric's GATT shadow
 * and a real VeltafenBeaconService instance. connect wires the service's binder into bindService,
 * starts the connection, and idles the main looper, where TagStandIn posts its answers. Every
 * callback appends a short string to events, and the assertions compare the joined order, so the
 * exact sequence of callbacks is part of what is tested. tearDown relies on every test having
 * called connect.
 */
package veltafen.SDK.Configuration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import veltafen.SDK.Service.DfuService;
import veltafen.SDK.Service.VeltafenBeaconService;

@RunWith(RobolectricTestRunner.class)
public class CorebluiBeaconConfigurationTest {

    /**
     * The prefix of the service id the SDK accepts; any other prefix makes the tag unsupported.
     */
    private static final String tagService = "cb1e0001";
    /**
     * The callbacks after a read, taken from TagStandIn's bytes: major 0,100 and minor 0,7 give
     * 100,7, tx level 2 gives -16, interval 0x03e8 = 1000 shows as 100.0, and the uuid is
     * TagStandIn.uuid.
     */
    private static final String readValues = "state 3|major 100,7|tx -16|interval 100.0|timeout 30|rssi -59|uuid " + TagStandIn.uuid;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothDevice device;
    private TagStandIn tag;
    private CorebluiBeaconConfiguration configuration;

    private final CorebluiBeaconConfiguration.CallBack callback = new CorebluiBeaconConfiguration.CallBack() {
        public void onCharacteristicsWrite(CharacteristicsResponce responce) {
            events.add("write " + responce.getWriteResponce());
        }

        public void onStateChanged(int state) {
            events.add("state " + state);
        }

        public void onUuidReady(String uuid) {
            events.add("uuid " + uuid);
        }

        public void onMajorMinorReady(int major, int minor) {
            events.add("major " + major + "," + minor);
        }

        public void onRssiReady(int rssi) {
            events.add("rssi " + rssi);
        }

        public void onTxPowerReady(int tx) {
            events.add("tx " + tx);
        }

        public void onIntervalReady(float interval) {
            events.add("interval " + interval);
        }

        public void onConnectTimeoutReady(int timeout) {
            events.add("timeout " + timeout);
        }

        // The info string puts the name before the version: tagInfo "FCP032A611,CB
        // Tag,R2,true,false" appears as "CB Tag FCP032A611 R2 true false".
        public void onTagInfoReady(CorebluiBeaconConfiguration.TagInfo info) {
            events.add("info " + info.getTagName() + " " + info.getTagVersion() + " " + info.getHardwareRevision()
                    + " " + info.isLedAvailable() + " " + info.isBuzzerAvailable());
        }

        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        public void onFirmwareUpdateAvailable(String updateInfo) {
            events.add("update " + updateInfo);
        }
    };

    @Before
    public void setUp() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // One fixed address; the same BluetoothDevice goes to getInstance and to TagStandIn's
        // interceptor.
        device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
    }

    /**
     * The receiver of LocalBroadcastManager, a process-wide singleton, must not outlive the test.
     */
    @After
    public void tearDown() {
        // onDestroy is called on whatever connect left behind, so every test must call connect
        // first.
        configuration.onDestroy();
    }

    /**
     * Connects as an app does; the test plays Android: it runs the started service and hands its
     * binder to bindService.
     */
    private CorebluiBeaconConfiguration connect(String serviceId, String tagInfo) {
        tag = new TagStandIn(device, serviceId, tagInfo);
        // The service exists before connect, so its binder is ready when the configuration binds.
        final ServiceController<VeltafenBeaconService> service = Robolectric.buildService(VeltafenBeaconService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VeltafenBeaconService.class), service.get().onBind(null));
        configuration = CorebluiBeaconConfiguration.getInstance(app, device, callback);
        configuration.connect();
        // Runs only the configuration's own start intent; nextStarted skips intents for other
        // services.
        service.withIntent(nextStarted(VeltafenBeaconService.class)).startCommand(0, 1);
        // Leftover start intents are dropped, so a later nextStarted sees only intents sent after
        // the connection, as the firmware test needs.
        shadowOf(app).clearStartedServices();
        // Runs the posted connection and the reads that follow it.
        idle();
        return configuration;
    }

    /**
     * Consumes intents up to the first one for the given service and returns null when none is
     * left; skipped intents are lost.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /**
     * Runs only the tasks due now; it does not move the looper's clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String joined() {
        return String.join("|", events);
    }

    @Test
    public void connectReadsTheTag() {
        // A second getInstance gives the same configuration, so each callback comes once.
        final CorebluiBeaconConfiguration first = CorebluiBeaconConfiguration.getInstance(app, device, callback);
        connect(tagService, "FCP032A611,CB Tag,R2,true,false");

        assertSame(first, configuration);
        // state 1 comes before the read values, and tag info comes last.
        assertEquals("state 1|" + readValues + "|info CB Tag FCP032A611 R2 true false", joined());
    }

    @Test
    public void deviceWithoutTheTagServiceIsUnsupported() {
        // The same characteristics, but under service prefix cb1e00ff.
        connect("cb1e00ff", "");

        assertTrue(events.contains("error " + CorebluiBeaconConfiguration.ERROR_UNSUPPORTED_DEVICE));
    }

    @Test
    public void writeIsReadBackAndVerified() {
        final CorebluiBeaconConfiguration configuration = connect(tagService, "FCP032A611,CB Tag,R2,true,false");
        events.clear();
        final UUID uuid = UUID.fromString("11111111-2222-3333-4444-555555555555");
        // Null fields keep the tag's current values, as the read-back below shows: tx, interval
        // and timeout still read -16, 100.0 and 30.
        final CorebluiBeaconCharacteristic values = new CorebluiBeaconCharacteristic(200, 9, null, uuid, null, 0f, null);

        configuration.setiBeaconCharacteristic(values);
        // A second call while the first write runs is refused at once with ERROR_DEVICE_BUSY,
        // before any looper work, which is why it is at index 0.
        configuration.setiBeaconCharacteristic(values);
        idle();

        assertEquals("error " + CorebluiBeaconConfiguration.ERROR_DEVICE_BUSY, events.get(0));
        // After state 3 the write is reported, and then every value is read back, including the
        // new major, minor and uuid.
        assertTrue(joined().contains("state 3|write 1|major 200,9|tx -16|interval 100.0|timeout 30|rssi -59|uuid " + uuid));
        events.clear();
        // Writing the values just verified again reports write 1 at once, before any looper work,
        // and nothing else reaches the callback during that call.
        configuration.setiBeaconCharacteristic(values);
        assertEquals(Arrays.asList("write 1"), events);
    }

    @Test
    public void writeFailsWhenTheTagDoesNotComeBack() {
        final CorebluiBeaconConfiguration configuration = connect(tagService, "FCP032A611,CB Tag,R2,true,false");
        // New connections now go unanswered; the existing link is untouched.
        tag.answering = false;
        events.clear();

        configuration.setiBeaconCharacteristic(new CorebluiBeaconCharacteristic(200, null, null, null, null, 0f, null));
        // Moves the main looper's clock forward 15 s, running delayed tasks that fall due in that
        // span, which lets the connection attempt give up.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);

        // The attempt shows as state 1, then state 0, and the write is reported as failed with 0.
        assertEquals("state 1|state 0|write 0", joined());
    }

    @Test
    public void ledAndBuzzerAreWritten() {
        // tagInfo ends in true,true, so the LED and the buzzer are both listed as available.
        final CorebluiBeaconConfiguration configuration = connect(tagService, "FCP032A611,CB Tag,R2,true,true");

        configuration.TurnOnLED();
        idle();
        // The LED writes 1 and the buzzer writes 2 to the cb1e0006 characteristic; each value
        // replaces the last.
        assertArrayEquals(new byte[]{1}, tag.ledBuzzer.getValue());
        configuration.TurnOnBuzzer();
        idle();
        assertArrayEquals(new byte[]{2}, tag.ledBuzzer.getValue());
    }

    @Test
    public void firmwareIsUpdatedAndTheTagConnectedAgain() throws Exception {
        // The tag reports FCP032A610 while the bundled asset is FCP032A611, so an update to
        // FCP032A611 is offered.
        final CorebluiBeaconConfiguration configuration = connect(tagService, "FCP032A610,CB Tag,R2,true,true");
        assertTrue(events.contains("update FCP032A611"));

        // An Activity is passed in; the result is a start intent for DfuService.
        configuration.updateFirmware(Robolectric.buildActivity(Activity.class).get());
        idle();
        final Intent dfu = nextStarted(DfuService.class);

        // The DFU extras, keyed by b.a.a.a.a, carry the device address and a file path; the file
        // must equal the asset byte for byte.
        assertEquals(device.getAddress(), dfu.getStringExtra(b.a.a.a.a.extraDeviceAddress));
        assertArrayEquals(app.getAssets().open("FCP032A611.hex").readAllBytes(),
                Files.readAllBytes(new File(dfu.getStringExtra(b.a.a.a.a.extraFilePath)).toPath()));
        // Running the DFU service to completion shows the toast and starts VeltafenBeaconService
        // again; the earlier clearStartedServices lets nextStarted pick out this new start.
        Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
        assertEquals("onDfuCompleted", ShadowToast.getTextOfLatestToast());
        assertTrue(nextStarted(VeltafenBeaconService.class) != null);
    }

    @Test
    public void destroyClosesTheTagAndSilencesTheCallback() {
        final CorebluiBeaconConfiguration configuration = connect(tagService, "FCP032A611,CB Tag,R2,true,true");
        events.clear();

        configuration.onDestroy();
        // A state broadcast sent by hand after onDestroy must not reach the callback.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("gistic.veltafen.SDK.ACTION_STATE_CHANGED")
                .putExtra("gistic.veltafen.SDK.EXTRA_DATA", CorebluiBeaconConfiguration.STATE_CONNECTING));
        idle();

        assertTrue(shadowOf(tag.gatt).isClosed());
        assertTrue(events.isEmpty());
    }
}
