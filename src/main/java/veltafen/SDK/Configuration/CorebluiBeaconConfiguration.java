/*
 * Drives one BLE beacon through connecting, reading, verified writing and firmware update by
 * starting and binding the beacon service and reacting to the local broadcasts it sends.
 * getInstance builds one shared instance, and its constructor registers the broadcast receiver.
 * connect then starts and binds the service, and the receiver moves the link through
 * authentication (ACTION_DONE) and the first read (ACTION_AUTHUNTICATION_READY). It then handles
 * the combined data broadcast, which caches major, minor, interval, RSSI, TX power, connect
 * timeout and UUID and reports them to the CallBack. Writes queue on the binder only the values
 * that differ from that cache and are verified against the next combined data broadcast, with a 15
 * second timeout as fallback. The busy, writePending and errorPending flags are shared by the
 * public methods, the receiver and the handler tasks, and onDestroy unregisters everything and
 * clears the shared instance.
 */
package veltafen.SDK.Configuration;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import veltafen.SDK.VeltafenDevice.VeltafenDeviceManager;
import veltafen.SDK.Service.VeltafenBeaconService;
import veltafen.SDK.Service.DfuService;
import veltafen.SDK.util.VeltafenLog;
import veltafen.SDK.util.VeltafenUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Helper class to Configure {@link BluetoothDevice} as iBeacon device
 */
public final class CorebluiBeaconConfiguration {
    /**
     * Tag handed to the b.a.a.a.e object built in startFirmwareUpdate.
     */
    private final String dfuTag = "DFU_CB";
    private Context context;
    /**
     * Values cached from the last combined data broadcast, in the device's raw units;
     * writeCharacteristic uses them as defaults for null fields and to detect which values
     * changed.
     */
    private int major;
    private int minor;
    private int txPower;
    /**
     * Raw interval as read; callers receive it divided by 10, so a raw 1000 is reported as 100.0.
     */
    private int interval;
    private int rssi;
    private int connectTimeout;
    private UUID uuid;
    private String pendingName = "";
    /**
     * The CorebluiBeaconConfiguration callback handler.
     *
     * @see veltafen.SDK.Configuration.CorebluiBeaconConfiguration.CallBack
     */
    private CallBack callback;
    private BluetoothDevice device;
    /**
     * Set in onServiceConnected and cleared on service loss or on a disconnected state broadcast;
     * the write and LED methods dereference it directly, so connect must have bound the service
     * first.
     */
    private VeltafenBeaconService.ServiceBinder binder;
    /**
     * Set in connect before the binding result is known and cleared on disconnect; onDestroy
     * unbinds only while it is set.
     */
    private boolean serviceBound;
    private BroadcastReceiver receiver;
    /**
     * Passed to the service as an intent extra each time connect starts it.
     */
    private String authenticationKey = "";
    /**
     * Allows one operation at a time; set by connect and the write methods, cleared by tag info, a
     * disconnect, a GATT error while errorPending is set, or the two second timer.
     */
    private boolean busy = false;
    /**
     * The values last sent, compared field by field against the read-back during verification.
     */
    private CorebluiBeaconCharacteristic lastCharacteristic;
    /**
     * Last state from ACTION_STATE_CHANGED; connect starts the service only while this is
     * STATE_DISCONNECTED.
     */
    private int state = STATE_DISCONNECTED;
    /**
     * The device is not supported.
     */
    public static final int ERROR_UNSUPPORTED_DEVICE = -1;
    /**
     * Reported when an operation is requested while busy is set.
     */
    public static final int ERROR_DEVICE_BUSY = -2;
    /**
     * Reported when the link fails between the start of authentication and the first combined data
     * read.
     */
    public static final int ERROR_DEVICE_CONNECTION = -3;
    /**
     * These share numbering with the service's own states: onServiceConnected switches
     * binder.getState() on them and the receiver stores broadcast states directly; value 2 has no
     * constant and falls to the default branches.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 3;
    private final String logTag = getClass().getSimpleName();
    /**
     * Built with the no-argument constructor, so it posts timeoutTask and the busy reset to the
     * looper of the thread that created the instance.
     */
    private final Handler handler = new Handler();
    /**
     * True from the moment writeCharacteristic sends values until verification passes or fails, or
     * a disconnect reports the write as failed.
     */
    private boolean writePending = false;
    /**
     * Shared instance; later getInstance calls return it unchanged until onDestroy sets it back to
     * null.
     */
    private static CorebluiBeaconConfiguration instance;
    /**
     * Set when authentication starts and cleared by the first combined data read, so a drop inside
     * that window is reported once as ERROR_DEVICE_CONNECTION.
     */
    private boolean errorPending = false;
    /**
     * Fires 15 s after a write. With a binder it only disconnects, leaving the receiver's
     * disconnected branch to report the failed write while writePending is set; without one it
     * reports the failure and the disconnected state itself.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (binder != null) {
                binder.disconnectAndClose();
            } else {
                callback.onCharacteristicsWrite(new CharacteristicsResponce());
                callback.onStateChanged(STATE_DISCONNECTED);
            }
            Log.d(logTag, "configurationTimeout");
        }
    };
    /**
     * Once set, the next disconnected state broadcast starts the firmware transfer instead of
     * stopping the service.
     */
    private boolean updatingFirmware = false;

    /**
     * Logs each transfer step; completion and error both call connect() so the beacon is
     * reconnected when the transfer ends, while an abort only logs.
     */
    private final b.a.a.a.c dfuListener = new b.a.a.a.d() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            VeltafenLog.debug("DFU", "onDeviceConnecting");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            VeltafenLog.debug("DFU", "onDfuProcessStarting");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            VeltafenLog.debug("DFU", "onEnablingDfuMode");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            VeltafenLog.debug("DFU", "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            VeltafenLog.debug("DFU", "onDeviceDisconnecting");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            VeltafenLog.debug("DFU", "onDfuCompleted");
            Toast.makeText(context, "onDfuCompleted", Toast.LENGTH_SHORT).show();
            connect();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            VeltafenLog.debug("DFU", "onDfuAborted");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            VeltafenLog.debug("DFU", "onProgressChanged " + percent + "%");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            VeltafenLog.debug("DFU", "onError");
            connect();
        }
    };

    /**
     * Callback interface used to deliver CorebluiBeacon Configureation Information.
     */
    public interface CallBack {
        /**
         * Success is a response with setWriteResponce(1); a freshly constructed response is what
         * this class sends for a failed, timed-out or interrupted write.
         */
        void onCharacteristicsWrite(CharacteristicsResponce characteristicsResponce);

        /**
         * Receives STATE_* values; connect also calls it with the current state when a link
         * already exists or is being set up.
         */
        void onStateChanged(int state);

        void onUuidReady(String uuid);

        void onMajorMinorReady(int major, int minor);

        void onRssiReady(int rssi);

        /**
         * The raw device value is passed through VeltafenUtils.convertTxPower first.
         */
        void onTxPowerReady(int tx);

        /**
         * Raw device interval divided by 10.
         */
        void onIntervalReady(float interval);

        void onConnectTimeoutReady(int timeout);

        /**
         * Receives a TagInfo with empty strings and both flags true when the info string cannot be
         * parsed.
         */
        void onTagInfoReady(TagInfo tagInfo);

        /**
         * Receives one of the ERROR_* constants.
         */
        void onError(int errorCode);

        /**
         * Called only with non-null, non-empty text.
         */
        void onFirmwareUpdateAvailable(String updateInfo);
    }

    /**
     * Holder for the tag description; the no-argument constructor's defaults are what callers see
     * when parsing fails.
     */
    public class TagInfo {

        String tagName = "";
        String tagVersion = "";
        String hardwareRevision = "";
        boolean ledAvailable = true;
        boolean buzzerAvailable = true;

        public TagInfo() {
        }

        public String getTagName() {
            return tagName;
        }

        public String getTagVersion() {
            return tagVersion;
        }

        public String getHardwareRevision() {
            return hardwareRevision;
        }

        public boolean isLedAvailable() {
            return ledAvailable;
        }

        public boolean isBuzzerAvailable() {
            return buzzerAvailable;
        }

        /**
         * Arguments follow field order, not the order of the comma-separated text; the receiver
         * passes field 1 as name and field 0 as version.
         */
        public TagInfo(String name, String version, String hardwareRevision, boolean ledAvailable, boolean buzzerAvailable) {
            this.tagName = name;
            this.tagVersion = version;
            this.hardwareRevision = hardwareRevision;
            this.ledAvailable = ledAvailable;
            this.buzzerAvailable = buzzerAvailable;
        }
    }

    /**
     * Gets the instance of the CorebluiBeaconConfiguration object.
     */
    public static CorebluiBeaconConfiguration getInstance(
            final Context context,
            final BluetoothDevice device,
            final CallBack callback) {
        // Stop Scanner before starting service
        VeltafenDeviceManager.getInstance(context).stopScan();
        // Runs on every call, not only the first; later calls ignore their context, device and
        // callback and return the existing object.
        enableBluetooth(context);
        return instance == null ? instance = new CorebluiBeaconConfiguration(context, device, callback) : instance;
    }

    /**
     * adapter.enable() only starts turning the radio on and returns at once, so Bluetooth may
     * still be off when getInstance returns; a device with no adapter is left alone.
     */
    private static void enableBluetooth(Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
        }
    }

    /**
     * Callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cast requires the bound service to return its ServiceBinder type. A disconnected
            // service is told to connect, a connected one is left as is, and any other state is
            // ignored.
            binder = (VeltafenBeaconService.ServiceBinder) service;
            switch (binder.getState()) {
                case STATE_CONNECTED:
                    Log.i(logTag, "STATE_CONNECTED");
                    break;

                case STATE_DISCONNECTED:
                    Log.i(logTag, "SERVICE_STATE_DISCONNECTED");

                    binder.connect();
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Called when the service connection is lost unexpectedly; later broadcasts then take
            // the early-return path in onReceive.
            binder = null;
        }
    };

    /**
     * Registers a single receiver with LocalBroadcastManager, so only broadcasts sent through this
     * app's local manager arrive; each handled action moves the link one step, from authentication
     * through reading, verification and reconnecting after a write.
     */
    private void registerReceiver() {

        // handle all relevent broadcast messages from the service
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Context appContext = CorebluiBeaconConfiguration.this.context;
                // With no context or binder there is no service to talk to, so any broadcast is
                // treated as a disconnect and a pending connection error is reported once.
                if (appContext == null || binder == null) {
                    callback.onStateChanged(STATE_DISCONNECTED);
                    Log.d(logTag, "STATE_DISCONNECTED mBinder == null");
                    if (errorPending) {
                        errorPending = false;
                        callback.onError(ERROR_DEVICE_CONNECTION);
                    }
                    return;
                }

                final String action = intent.getAction();
                if ("gistic.veltafen.SDK.ACTION_STATE_CHANGED".equals(action)) {
                    int state = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA", 0);
                    Log.d(logTag, "state = " + state);
                    // Stored before the switch so connect sees the latest state.
                    CorebluiBeaconConfiguration.this.state = state;

                    switch (state) {
                        case STATE_CONNECTING:
                            callback.onStateChanged(STATE_CONNECTING);
                            break;
                        case STATE_DISCONNECTED:

                            // During a firmware update the drop is expected: the transfer is
                            // started and this instance is torn down instead of reporting a
                            // disconnect.
                            if (updatingFirmware) {
                                startFirmwareUpdate();
                                onDestroy();
                                return;
                            }

                            Log.d(logTag, "STATE_DISCONNECTED switch (state)");
                            final Intent serviceIntent = new Intent(appContext, VeltafenBeaconService.class);
                            // unbindService throws IllegalArgumentException when the connection is
                            // not bound, so both calls are guarded and teardown continues.
                            try {
                                appContext.unbindService(serviceConnection);
                                appContext.stopService(serviceIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            binder = null;
                            serviceBound = false;
                            busy = false;
                            if (errorPending) {
                                errorPending = false;
                                callback.onError(ERROR_DEVICE_CONNECTION);
                            }
                            callback.onStateChanged(STATE_DISCONNECTED);
                            // A write still waiting for read-back can no longer be verified, so it
                            // is reported as failed and its timeout cancelled.
                            if (writePending) {
                                callback.onCharacteristicsWrite(new CharacteristicsResponce());
                                writePending = false;
                                busy = false;
                                handler.removeCallbacks(timeoutTask);
                                Log.d(logTag, "STATE_DISCONNECTED Failed");
                            }
                            break;
                        default:
                            break;
                    }
                } else if ("gistic.veltafen.SDK.ACTION_UUID_READY_STRING".equals(action)) {
                    String uuidstring = intent.getStringExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
                    try {
                        uuid = UUID.fromString(uuidstring);
                    } catch (Exception e) {
                        // keep the previous UUID if the value cannot be parsed
                    }

                } else if ("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY".equals(action)) {
                    major = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_MAJOR", 0);
                    minor = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_MINOR", 0);
                    connectTimeout = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA_CONNECTABLE_TIME", 0);
                    interval = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_INTERVAL", 0);
                    rssi = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA_RSSI", 0);
                    txPower = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_TX", 0);
                    // Example: a raw interval of 1000 is reported as 100.0.
                    final float intervalF = interval / 10.0f;
                    ParcelUuid parcelUuid = intent.getParcelableExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING");
                    uuid = parcelUuid.getUuid();
                    // The first full read closes the window in which a drop counts as a connection
                    // error.
                    errorPending = false;
                    callback.onStateChanged(STATE_CONNECTED);
                    if (writePending) {
                        // Every written value except RSSI must read back unchanged; interval is
                        // compared in raw device units, as writeCharacteristic stored it.
                        if (lastCharacteristic.major == major && lastCharacteristic.minor == minor && lastCharacteristic.connectTimeout == connectTimeout && lastCharacteristic.interval == interval && lastCharacteristic.txPower == txPower && lastCharacteristic.uuid.equals(uuid)) {
                            Log.i("Verify", "Verified");
                            writePending = false;
                            CharacteristicsResponce responce = new CharacteristicsResponce();
                            responce.setWriteResponce(1);
                            callback.onCharacteristicsWrite(responce);
                            callback.onMajorMinorReady(major, minor);
                            callback.onTxPowerReady(VeltafenUtils.convertTxPower(txPower));
                            callback.onIntervalReady(intervalF);
                            callback.onConnectTimeoutReady(connectTimeout);
                            callback.onRssiReady(rssi);
                            callback.onUuidReady(uuid.toString());
                            handler.removeCallbacks(timeoutTask);
                            // Returns early because the values were already reported just above.
                            return;
                        } else {
                            // A mismatch is reported as a failed write, and the read values are
                            // still reported below.
                            callback.onCharacteristicsWrite(new CharacteristicsResponce());
                            Log.d(logTag, "verify Failed");
                        }
                        handler.removeCallbacks(timeoutTask);
                        writePending = false;
                    }
                    callback.onMajorMinorReady(major, minor);
                    callback.onTxPowerReady(VeltafenUtils.convertTxPower(txPower));
                    callback.onIntervalReady(intervalF);
                    callback.onConnectTimeoutReady(connectTimeout);
                    callback.onRssiReady(rssi);
                    callback.onUuidReady(uuid.toString());
                } else if ("gistic.veltafen.SDK.ACTION_TAG_INFO_READY".equals(action)) {
                    final String infoString = intent.getStringExtra("gistic.veltafen.SDK.DATA_TAG_INFO");
                    // Expects five comma-separated fields: version, name, hardware revision, LED
                    // flag and buzzer flag. For "1.2,Tag,B,true,false" the result has name Tag,
                    // version 1.2, revision B, LED true and buzzer false; only the exact lowercase
                    // "true" counts as true, and fewer fields throw and fall back to the defaults.
                    final String[] info = infoString.split(",");
                    TagInfo ret;
                    try {
                        ret = new TagInfo(info[1], info[0], info[2], info[3].equals("true"), info[4].equals("true"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ret = new TagInfo();
                    }
                    Log.i("info", "From mServiceBroadcastReceiver=" + info);
                    callback.onTagInfoReady(ret);
                    // Clears busy, including the flag set by connect.
                    busy = false;
                } else if ("gistic.veltafen.SDK.ACTION_DONE".equals(action)) {
                    binder.authunticateTag();
                    // From here until the first combined data broadcast, a drop is reported as
                    // ERROR_DEVICE_CONNECTION.
                    errorPending = true;
                } else if ("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY".equals(action)) {
                    try {
                        // Exceptions from the first read are logged and the link is left as it is.
                        binder.readFirst();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if ("gistic.veltafen.SDK.ACTION_WRITE_DONE".equals(action)) {
                    // Verification of the write waits for the next ACTION_COMBINE_DATA_READY.
                    binder.reconnect();
                } else if ("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE".equals(action)) {
                    final String updateInfo = intent.getStringExtra("gistic.veltafen.SDK.EXTRA_DATA_UPDATE_INFO");
                    // Missing or empty update text is dropped without a callback.
                    if (updateInfo == null || updateInfo.equals("")) {
                        return;
                    }
                    callback.onFirmwareUpdateAvailable(updateInfo);
                } else if ("gistic.veltafen.SDK.ACTION_GATT_ERROR".equals(action)) {
                    final int errorCode = intent.getIntExtra("gistic.veltafen.SDK.EXTRA_DATA", 0);
                    // Code -1 maps to ERROR_UNSUPPORTED_DEVICE; any other code becomes a
                    // connection error only while errorPending is set, and in every case the
                    // binder link is closed afterwards.
                    switch (errorCode) {
                        case -1:
                            callback.onStateChanged(STATE_DISCONNECTED);
                            callback.onError(ERROR_UNSUPPORTED_DEVICE);
                            break;
                        default:
                            callback.onStateChanged(STATE_DISCONNECTED);
                            Log.d(logTag, "STATE_DISCONNECTED onDefaultError");
                            if (errorPending) {
                                busy = false;
                                errorPending = false;
                                callback.onError(ERROR_DEVICE_CONNECTION);
                            }
                            break;
                    }
                    binder.disconnectAndClose();
                    Log.d(logTag, "disconnectAndClose");
                }
            }
        };

        // Extract service status from Intent Filters
        final IntentFilter ifilter = new IntentFilter();
        // intentfilters for character that pass from VeltafenBeaconService
        ifilter.addAction("gistic.veltafen.SDK.ACTION_STATE_CHANGED");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_DONE");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_UUID_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_MAJOR_MINOR_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_RSSI_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_INTERVAL_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_TX_POWER_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_GATT_ERROR");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_CONNECTABLE_TIME_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_VOLTAGE_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_TAG_INFO_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_WRITE_DONE");
        ifilter.addAction("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE");
        // Registered with the constructor's context; onDestroy unregisters it through the same
        // context.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, ifilter);
    }

    /**
     * Destroys the environment for this CorebluiBeaconConfiguration object.
     */
    public void onDestroy() {
        // Clearing instance at the end lets the next getInstance build a fresh object with new
        // arguments.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        handler.removeCallbacks(timeoutTask);
        // Skipped while updatingFirmware is set, which is the case when the receiver calls
        // onDestroy right after startFirmwareUpdate.
        if (!updatingFirmware)
            b.a.a.a.f.b(context, dfuListener);
        // Exceptions from closing or unbinding are logged so that instance is still cleared.
        try {
            if (binder != null)
                binder.disconnectAndClose();
            if (serviceBound)
                context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Connects to the sensor over BLE. When connection is be established {@link CallBack#onStateChanged(int)}
     * will be called with parameter {@link #STATE_CONNECTED STATE_CONNECTED}.
     */
    public void connect() {
        // bindService is called with flags 0, which does not create the service, so startService
        // must come first.
        if (state == STATE_DISCONNECTED) {
            busy = true;
            final Intent service = new Intent(context, VeltafenBeaconService.class);
            service.putExtra("gistic.veltafen.SDK.EXTRA_DATA", device);
            service.putExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY", authenticationKey);
            context.startService(service);
            serviceBound = true;
            context.bindService(service, serviceConnection, 0);
        } else {
            // When already connecting or connected, the caller just gets the current state again.
            callback.onStateChanged(state);
        }
    }

    /**
     * Create CorebluiBeaconConfiguration object with given context and callbackHandler.
     */
    private CorebluiBeaconConfiguration(Context context, BluetoothDevice device, CallBack callback) {
        this.device = device;
        this.context = context;
        this.callback = callback;
        authenticationKey = "29:56:81:74";
        // The receiver is registered here, before connect can start the service.
        registerReceiver();
        b.a.a.a.f.a(context, dfuListener);
    }

    /**
     * Blocks the calling thread for i milliseconds; an interruption is logged and the method
     * returns early.
     */
    private void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void updateFirmware(Activity activity) {
        // Set before the request so that the next disconnected state broadcast starts the
        // transfer.
        updatingFirmware = true;
        requestFirmwareUpdate();
    }

    private void requestFirmwareUpdate() {
        // Unlike the LED and buzzer methods, a busy device is reported with ERROR_DEVICE_BUSY.
        if (!busy) {
            busy = true;
            binder.clearCharacteristicToWrite();
            binder.addFirmwareUpdateCharacteristic();
            binder.writeAllCharacterstics();
        } else {
            callback.onError(ERROR_DEVICE_BUSY);
        }
    }

    private void startFirmwareUpdate() {
        // Copies the bundled hex asset to a file with streamToFile, hands its Uri and path, the
        // device address and dfuTag to the b.a.a.a.e object, and then passes that object the
        // context and DfuService class.
        final b.a.a.a.e starter = new b.a.a.a.e(device.getAddress()).a(dfuTag).a(true);
        final AssetManager assetManager = context.getAssets();
        File file = null;
        try {
            final InputStream inputStream = assetManager.open("FCP032A611.hex");
            file = VeltafenUtils.streamToFile(context, inputStream, "hex");
        } catch (IOException e) {
            e.printStackTrace();
        }
        int fileType = 4;
        starter.a(fileType, Uri.fromFile(file), file.getPath()).b(null, null);
        starter.a(context, DfuService.class);
    }

    /**
     * Turn On LED iBeacon Characteristic to CorebluiBeacon
     */
    public void TurnOnLED() {

        // While busy the call does nothing; busy is cleared by the two second timer rather than by
        // a reply from the device.
        if (!busy) {
            busy = true;
            binder.clearCharacteristicToWrite();
            binder.addLedBuzzerCharacteristic(true, false);
            binder.writeAllCharacterstics();
            resetBusyAfterDelay();
        }

    }

    /**
     * Turn On Buzzer iBeacon Characteristic to CorebluiBeacon
     */
    public void TurnOnBuzzer() {

        // Same steps as TurnOnLED with only the buzzer flag set.
        if (!busy) {
            busy = true;
            binder.clearCharacteristicToWrite();
            binder.addLedBuzzerCharacteristic(false, true);
            binder.writeAllCharacterstics();
            resetBusyAfterDelay();
        }

    }

    /**
     * Turn On LED and Buzzer iBeacon Characteristic to CorebluiBeacon
     */
    private void turnOnLedAndBuzzer() {
        // Sets busy without checking it first.
        busy = true;
        binder.clearCharacteristicToWrite();
        binder.addLedBuzzerCharacteristic(true, true);
        binder.writeAllCharacterstics();
        resetBusyAfterDelay();
    }

    /**
     * Clears the busy flag after two seconds.
     */
    private void resetBusyAfterDelay() {
        // Each call posts its own runnable, so overlapping calls each clear busy two seconds after
        // they were posted.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busy = false;
            }
        }, 2000);
    }

    /**
     * Set iBeacon Characteristic to CorebluiBeacon
     */

    public boolean setiBeaconCharacteristic(final CorebluiBeaconCharacteristic characteristic) {
        // Always returns true; any exception from writeCharacteristic, such as one from a missing
        // binder, is reported as a failed write through onCharacteristicsWrite.
        try {
            writeCharacteristic(characteristic);
        } catch (Exception e) {
            this.callback.onCharacteristicsWrite(new CharacteristicsResponce());
        }
        return true;
    }

    /**
     * Writes the corresponding value on the corebluiBeacon.
     * Helper Method for setiBeaconCharacteristic(CorebluiBeaconCharacteristic).
     */
    private boolean writeCharacteristic(final CorebluiBeaconCharacteristic characteristic) {
        // Null fields keep the cached values. Example: with cached major 5, a characteristic with
        // major null and minor 7 queues the combined characteristic with major 5 and minor 7.
        Integer majorI = characteristic.major == null ? major : characteristic.major;
        Integer minorI = characteristic.minor == null ? minor : characteristic.minor;

        // An interval of 0 keeps the cached raw interval; any other value is scaled by 10 into
        // device units, so 100.5 becomes 1005.0 and, after the int cast below, 1005.
        float intervalI = characteristic.interval == 0.0f ? interval : characteristic.interval * 10.0f;

        Integer txPowerI = characteristic.txPower == null ? txPower : characteristic.txPower;
        Integer connectableTimeI = characteristic.connectTimeout == null ? connectTimeout : characteristic.connectTimeout;
        Integer rssiI = characteristic.rssi == null ? rssi : characteristic.rssi;

        // The binder's queue is cleared before anything is added, so only this call's changes are
        // written.
        binder.clearCharacteristicToWrite();
        final int deviceInterval = (int) intervalI;

        UUID uuidI;
        if (characteristic.uuid != null) {
            uuidI = characteristic.uuid;
            // The UUID characteristic is queued only when it differs from the cached UUID.
            if (!uuid.equals(uuidI))
                binder.adduuidCharacteristic(uuidI);
        } else {
            uuidI = uuid;
        }


        // All six values travel in one combined characteristic, so a change to any one rewrites
        // all of them, with unchanged ones filled from the cache; each Integer is unboxed, so the
        // comparisons are numeric.
        if (((rssiI) != rssi) ||
                (connectableTimeI != connectTimeout) ||
                (txPowerI != txPower) ||
                deviceInterval != interval ||
                (minorI) != minor ||
                (majorI) != major) {
            // have to Concatenate
            binder.addcombineCharacteristic(majorI, minorI, rssiI, txPowerI, deviceInterval, connectableTimeI);
        }
        // A rejected call reports ERROR_DEVICE_BUSY and never reaches writeAllCharacterstics.
        if (busy) {
            // reject if we are sending old characteristic command
            callback.onError(ERROR_DEVICE_BUSY);
        } else {
            // Nothing differs from the cache, so success is reported without writing to the device
            // and busy stays clear.
            if (binder.getCharacteristicToWriteCount() == 0) {
                CharacteristicsResponce responce = new CharacteristicsResponce();
                responce.setWriteResponce(1);
                callback.onCharacteristicsWrite(responce);
                VeltafenLog.debug(logTag, "mBinder.getCharacteristicToWriteCount()==0");
                return true;
            }
            busy = true;
            binder.writeAllCharacterstics();
            // Stored in device units, as written (interval scaled and truncated), so the read-back
            // comparison matches.
            lastCharacteristic = new CorebluiBeaconCharacteristic(majorI, minorI, rssiI, uuidI, txPowerI, deviceInterval, connectableTimeI);
            // writePending sends the next combined data broadcast into verification.
            writePending = true;
            // Cancelled when verification succeeds or fails, when a disconnect reports the
            // failure first, or at onDestroy.
            handler.postDelayed(timeoutTask, 15000);
        }

        return true;
    }

}
