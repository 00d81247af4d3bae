/*
 * Runs one GATT connection to a tag and reports every step as a local broadcast. onStartCommand
 * must run first to set the device and key. A bound client then calls connect, waits for
 * ACTION_DONE after service discovery, authenticates, and either calls readFirst or queues values
 * with the add methods and calls writeAllCharacterstics. Each next read or write starts from the
 * callback of the previous one, so only one GATT request is pending at a time, as Android's
 * BluetoothGatt requires. The fields state, gatt and gattCallback are shared by the binder calls
 * and the GATT callbacks.
 */
package veltafen.SDK.Service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import veltafen.SDK.util.VeltafenLog;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's GATT client for one tag, driven by CorebluiBeaconConfiguration through ServiceBinder
 * and answering it with local broadcasts.
 *
 * The tag's GATT layout (numbers are big-endian):
 * <pre>
 * service          cb1e0001-5a7e-4f3a-9c2d-0e1f2a3b4c5d
 * cb1e0002-...     authentication   write       the key "29:56:81:74" as 4 bytes 29 56 81 74
 * cb1e0003-...     proximity UUID   read/write  16 bytes, most significant byte first
 * cb1e0004-...     combined data    read/write  10 bytes: major u16, minor u16, rssi at 1 m s8 (dBm),
 *                                               tx level u8 (0..7, see VeltafenUtils.convertTxPower),
 *                                               interval u16 (tenths of a ms),
 *                                               connectable time u16 (seconds)
 * cb1e0005-...     tag info         read        UTF-8 "version,name,hardware revision,led,buzzer",
 *                                               led and buzzer "true" or "false"
 * cb1e0006-...     LED and buzzer   write       1 byte: bit 0 turns the LED on, bit 1 the buzzer
 * cb1e0007-...     firmware update  write       1 byte 01: the tag restarts in its update mode
 *                                               and drops the link
 * </pre>
 * All the characteristics share the service's UUID apart from the first 8 hex digits.
 */
public class VeltafenBeaconService extends Service {

    private static final String logTag = VeltafenBeaconService.class.getSimpleName();

    private static final String uuidBase = "-5a7e-4f3a-9c2d-0e1f2a3b4c5d";
    private static final UUID tagService = UUID.fromString("cb1e0001" + uuidBase);
    private static final UUID authentication = UUID.fromString("cb1e0002" + uuidBase);
    private static final UUID proximityUuid = UUID.fromString("cb1e0003" + uuidBase);
    private static final UUID combinedData = UUID.fromString("cb1e0004" + uuidBase);
    private static final UUID tagInfo = UUID.fromString("cb1e0005" + uuidBase);
    private static final UUID ledBuzzer = UUID.fromString("cb1e0006" + uuidBase);
    private static final UUID firmwareUpdate = UUID.fromString("cb1e0007" + uuidBase);

    /**
     * The version of the firmware bundled as the asset FCP032A611.hex.
     */
    private static final String bundledFirmware = "FCP032A611";

    /**
     * Serves as the extra key for the device in the start intent and for the state or error code
     * in broadcasts.
     */
    private static final String extraData = "gistic.veltafen.SDK.EXTRA_DATA";

    /**
     * The same values as CorebluiBeaconConfiguration's STATE_ constants.
     */
    private static final int stateDisconnected = 0;
    private static final int stateConnecting = 1;
    private static final int stateConnected = 3;

    private final ServiceBinder binder = new ServiceBinder();
    private BluetoothDevice device;
    private byte[] authenticationKey;
    private BluetoothGatt gatt;
    /**
     * The callback of the current connection. Callbacks of a closed connection are ignored.
     */
    private TagCallback gattCallback;
    private int state = stateDisconnected;
    /**
     * Kept between the UUID read and the combined-data read, which broadcasts it together with the
     * combined values.
     */
    private UUID tagUuid;
    /**
     * Values waiting to be written, in order, keyed by characteristic.
     */
    private final LinkedHashMap<UUID, byte[]> characteristicsToWrite = new LinkedHashMap<>();
    /**
     * The values of the running write, so a request rejected meanwhile cannot change it.
     */
    private final LinkedHashMap<UUID, byte[]> writing = new LinkedHashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            device = intent.getParcelableExtra(extraData);
            // Splits the key on colons and parses each part as hex into one byte: "1f:a0" gives
            // 0x1F, 0xA0.
            final String[] key = intent.getStringExtra("gistic.veltafen.SDK.EXTRA_AUTHENTICATION_KEY").split(":");
            authenticationKey = new byte[key.length];
            for (int i = 0; i < key.length; i++) {
                authenticationKey[i] = (byte) Integer.parseInt(key[i], 16);
            }
        }
        // The system does not recreate the service after killing it, so a fresh start intent is
        // always needed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        closeGatt();
        super.onDestroy();
    }

    /**
     * The only interface clients use; every method acts on the outer service's fields.
     */
    public class ServiceBinder extends Binder {

        public int getState() {
            return state;
        }

        /**
         * Needs onStartCommand to have set device. A new TagCallback per connection makes
         * callbacks from earlier links fail the identity check. false requests a direct connection
         * rather than a background auto-connect.
         */
        public void connect() {
            setState(stateConnecting);
            gattCallback = new TagCallback();
            gatt = device.connectGatt(VeltafenBeaconService.this, false, gattCallback);
        }

        /**
         * Connects again without reporting the disconnect, so the values are read back after a
         * write.
         */
        public void reconnect() {
            // closeGatt clears gattCallback first, so the old link's disconnect callback is
            // ignored and the state goes from connected straight to connecting.
            closeGatt();
            connect();
        }

        /**
         * A closed connection gets no callback, so the disconnect is reported here.
         */
        public void disconnectAndClose() {
            closeGatt();
            if (state != stateDisconnected) {
                setState(stateDisconnected);
            }
            // onDestroy calls closeGatt again, which does nothing once gatt is null.
            stopSelf();
        }

        public void authunticateTag() {
            // Needs discovery to have finished, because write looks up the tag service. Success
            // arrives as ACTION_AUTHUNTICATION_READY and does not advance the write queue.
            write(authentication, authenticationKey);
        }

        /**
         * Reads the UUID, then the combined data, then the tag info.
         */
        public void readFirst() {
            read(proximityUuid);
        }

        public void clearCharacteristicToWrite() {
            // Without this call, values queued for an earlier write are written again, because
            // writeAllCharacterstics copies the queue and never empties it.
            characteristicsToWrite.clear();
        }

        public void adduuidCharacteristic(UUID uuid) {
            // Queuing the same characteristic again replaces its value but keeps its first place
            // in the order, since a LinkedHashMap keeps insertion order when a key is re-put.
            characteristicsToWrite.put(proximityUuid, ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array());
        }

        public void addcombineCharacteristic(int major, int minor, int rssi, int txPower, int interval, int connectableTime) {
            // Example: major 258, minor 1, rssi -59, tx 4, interval 1000 (100 ms), time 30 give 01
            // 02 00 01 C5 04 03 E8 00 1E. Each value is cast down to its low 16 or 8 bits, so an
            // interval of 70000 would become 4464.
            characteristicsToWrite.put(combinedData, ByteBuffer.allocate(10)
                    .putShort((short) major).putShort((short) minor)
                    .put((byte) rssi).put((byte) txPower)
                    .putShort((short) interval).putShort((short) connectableTime).array());
        }

        public void addLedBuzzerCharacteristic(boolean led, boolean buzzer) {
            // LED on with buzzer off gives 01; both on give 03.
            characteristicsToWrite.put(ledBuzzer, new byte[]{(byte) ((led ? 1 : 0) | (buzzer ? 2 : 0))});
        }

        public void addFirmwareUpdateCharacteristic() {
            // Its write never calls writeNext, so it must be queued last: entries after it are not
            // written and ACTION_WRITE_DONE is not sent. The tag's disconnect is the answer
            // instead.
            characteristicsToWrite.put(firmwareUpdate, new byte[]{1});
        }

        public int getCharacteristicToWriteCount() {
            return characteristicsToWrite.size();
        }

        /**
         * Writes the values one after another; ACTION_WRITE_DONE follows the last one.
         */
        public void writeAllCharacterstics() {
            // Only the copy is drained. With an empty queue, writeNext sends ACTION_WRITE_DONE at
            // once.
            writing.clear();
            writing.putAll(characteristicsToWrite);
            writeNext();
        }
    }

    /**
     * Each callback first checks that it still belongs to the current connection, because
     * closeGatt sets gattCallback to null and connect installs a new one.
     */
    private class TagCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (this != gattCallback) {
                return;
            }
            VeltafenLog.debug(logTag, "onConnectionStateChange " + status + " " + newState);
            // Keeps gatt pointing at this connection's client object.
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setState(stateConnected);
                // If discovery cannot start, the error is broadcast while the state stays
                // connected.
                if (!g.discoverServices()) {
                    sendError(BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect, including the one after the firmware-update write, closes the
                // client and clears gattCallback, so later callbacks of this link are dropped.
                closeGatt();
                setState(stateDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (this != gattCallback) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status);
            } else if (g.getService(tagService) == null) {
                // -1 means the connected device lacks the tag service, and sets this apart from
                // GATT status codes.
                sendError(-1);
            } else {
                // Signals that reads and writes may now start.
                send(new Intent("gistic.veltafen.SDK.ACTION_DONE"));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (this != gattCallback) {
                return;
            }
            final UUID uuid = characteristic.getUuid();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed write stops the queue; the remaining entries stay in writing until the
                // next writeAllCharacterstics clears it.
                sendError(status);
            } else if (authentication.equals(uuid)) {
                send(new Intent("gistic.veltafen.SDK.ACTION_AUTHUNTICATION_READY"));
            } else if (!firmwareUpdate.equals(uuid)) {
                // After the firmware-update write the tag drops the link; that disconnect is the
                // answer.
                writeNext();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (this != gattCallback) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                sendError(status);
                return;
            }
            final UUID uuid = characteristic.getUuid();
            // ByteBuffer defaults to big-endian, which matches the tag's layout. Each get advances
            // the position, so the extras below must be read in field order.
            final ByteBuffer value = ByteBuffer.wrap(characteristic.getValue());
            if (proximityUuid.equals(uuid)) {
                // Two longs, most significant first, rebuild the 16-byte UUID.
                tagUuid = new UUID(value.getLong(), value.getLong());
                read(combinedData);
            } else if (combinedData.equals(uuid)) {
                final Intent intent = new Intent("gistic.veltafen.SDK.ACTION_COMBINE_DATA_READY");
                // & 0xffff makes the value unsigned: bytes FF FF give 65535, not -1.
                intent.putExtra("gistic.veltafen.SDK.EXTRA_MAJOR", value.getShort() & 0xffff);
                intent.putExtra("gistic.veltafen.SDK.EXTRA_MINOR", value.getShort() & 0xffff);
                // Kept signed: byte C5 gives -59 dBm.
                intent.putExtra("gistic.veltafen.SDK.EXTRA_DATA_RSSI", (int) value.get());
                intent.putExtra("gistic.veltafen.SDK.EXTRA_TX", value.get() & 0xff);
                intent.putExtra("gistic.veltafen.SDK.EXTRA_INTERVAL", value.getShort() & 0xffff);
                intent.putExtra("gistic.veltafen.SDK.EXTRA_DATA_CONNECTABLE_TIME", value.getShort() & 0xffff);
                // Set by the UUID read that started this chain.
                intent.putExtra("gistic.veltafen.SDK.EXTRA_UUID_STRING", new ParcelUuid(tagUuid));
                send(intent);
                read(tagInfo);
            } else if (tagInfo.equals(uuid)) {
                final String info = new String(characteristic.getValue(), Charset.forName("UTF-8"));
                send(new Intent("gistic.veltafen.SDK.ACTION_TAG_INFO_READY")
                        .putExtra("gistic.veltafen.SDK.DATA_TAG_INFO", info));
                // Any first field other than bundledFirmware raises ACTION_UPDATE_AVAILABLE,
                // whether the tag's version is older or newer.
                if (!bundledFirmware.equals(info.split(",")[0])) {
                    send(new Intent("gistic.veltafen.SDK.ACTION_UPDATE_AVAILABLE")
                            .putExtra("gistic.veltafen.SDK.EXTRA_DATA_UPDATE_INFO", bundledFirmware));
                }
            }
        }
    }

    private void writeNext() {
        // Takes the head entry and removes it before writing, so the next onCharacteristicWrite
        // moves on to the following entry.
        final Iterator<Map.Entry<UUID, byte[]>> iterator = writing.entrySet().iterator();
        if (!iterator.hasNext()) {
            send(new Intent("gistic.veltafen.SDK.ACTION_WRITE_DONE"));
            return;
        }
        final Map.Entry<UUID, byte[]> next = iterator.next();
        iterator.remove();
        write(next.getKey(), next.getValue());
    }

    private void write(UUID uuid, byte[] value) {
        // Needs a connected gatt whose services are discovered, so that gatt and the tag service
        // are not null here.
        final BluetoothGattCharacteristic characteristic = gatt.getService(tagService).getCharacteristic(uuid);
        characteristic.setValue(value);
        // false means Android did not accept the request, for example while another one is
        // pending. No callback follows, so the read or write chain stops after the error.
        if (!gatt.writeCharacteristic(characteristic)) {
            sendError(BluetoothGatt.GATT_FAILURE);
        }
    }

    private void read(UUID uuid) {
        if (!gatt.readCharacteristic(gatt.getService(tagService).getCharacteristic(uuid))) {
            sendError(BluetoothGatt.GATT_FAILURE);
        }
    }

    private void closeGatt() {
        // Cleared before closing, so callbacks still arriving from this link fail the identity
        // check.
        gattCallback = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // Nulling gatt makes repeated calls do nothing.
            gatt = null;
        }
    }

    private void setState(int newState) {
        // Stored before broadcasting, so a receiver that calls getState sees the new value.
        state = newState;
        send(new Intent("gistic.veltafen.SDK.ACTION_STATE_CHANGED").putExtra(extraData, newState));
    }

    private void sendError(int error) {
        VeltafenLog.debug(logTag, "GATT error " + error);
        send(new Intent("gistic.veltafen.SDK.ACTION_GATT_ERROR").putExtra(extraData, error));
    }

    private void send(Intent intent) {
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
