/*
 * Runs Bluetooth LE scanning as a background service driven by start intents, saving its state
 * through ScanServiceState so that a restart with a null intent can resume scanning, region
 * monitoring and battery monitoring. LE results reach handleScanResult, which parses each packet
 * on a worker thread, keeps health records while battery monitoring is on, and broadcasts locally
 * according to scanType; in region mode it only fills beaconMap. A region thread calls
 * broadcastRegionBeacons every second to group beacons by region and report region entries and
 * exits. A health thread wakes at an interval when no active scan runs, performs a ten-second scan
 * with its own callback, then stores and uploads records. The scan loops restart the LE scan
 * periodically and toggle the adapter after thirty seconds without any result, coordinating with
 * the other threads through the shared scanning and deviceFound flags.
 */
package veltafen.SDK.Service;

import device.info.util.DeviceInfo;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;

import veltafen.SDK.Beacons.AnyBeacon;
import veltafen.SDK.Beacons.BeaconParser;
import veltafen.SDK.Beacons.iBeacon;
import veltafen.SDK.VeltafenDevice.Region;
import veltafen.SDK.database.BeaconRecord;
import veltafen.SDK.database.BeaconRecordStore;
import veltafen.SDK.database.BeaconRecordStoreApi;
import veltafen.SDK.util.BeaconMap;
import veltafen.SDK.util.VeltafenLog;
import veltafen.SDK.util.HttpClient;
import veltafen.SDK.util.RegionList;
import veltafen.SDK.util.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound clients get a ServiceBinder, but every command arrives as a start intent carrying one of
 * the action constants below.
 */
public class veltafenScanService extends Service {

    private static final String logTag = veltafenScanService.class.getSimpleName();

    /**
     * Filled lazily by initialize; the enable and disable helpers also fetch the default adapter
     * when it is still null.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced by a new thread whenever it is absent or its running flag has been cleared.
     */
    private HealthMonitoring healthMonitoring;
    /**
     * Evaluates regions once a second; it is started only when scanType is scanTypeRegion.
     */
    private RegionMonitoringThread regionMonitoringThread;

    public final static long scanDelayMillis = 1000;

    boolean scanStarted = false;

    /**
     * Action strings name both the local broadcasts this service sends and the start intents it
     * accepts; the extra keys name payload fields inside them.
     */
    public static final String actionDeviceDiscovered = "gistic.veltafen.SDK.ACTION_DEVICE_DISCOVERED";
    public static final String actionMonitoringUpdate = "gistic.veltafen.SDK.ACTION_MONITORING_UPDATE";
    public static final String actionUpdateRegions = "gistic.veltafen.SDK.ACTION_UPDATE_REGIONS";
    public static final String actionStartScanning = "gistic.veltafen.SDK.ACTION_START_SCANNING";
    public static final String actionBatteryMonitoring = "gistic.veltafen.SDK.ACTION_BATTERY_MONITORING";
    public static final String actionStopBatteryMonitoring = "gistic.veltafen.SDK.ACTION_STOP_BATTERY_MONITORING";
    public static final String actionStopScanning = "gistic.veltafen.SDK.ACTION_STOP_SCANNING";
    /**
     * Used as a prefix: broadcastRegionBeacons appends a counter, giving keys extraList + "1" up
     * to extraList + extraListCount.
     */
    public static final String extraList = "veltafen.SDK.ACTION_EXTRA_LIST";
    public static final String extraListCount = "veltafen.SDK.EXTRA_LIST_COUNT";
    /**
     * Despite the names, these two keys are Bundle keys in the monitoring update broadcast,
     * holding the regions exited and entered.
     */
    public static final String actionExtraListNotifyRemove = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_REMOVE";
    public static final String actionExtraListNotifyAdd = "veltafen.SDK.ACTION_EXTRA_LIST_NOTIFY_ADD";
    public static final String extraDeviceDiscoveredDevice = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_DEVICE";
    public static final String extraDeviceDiscoveredScanRecord = "gistic.veltafen.SDK.EXTRA_DEVICE_DISCOVERED_SCAN_RECORD";
    public static final String extraDeviceRssi = "gistic.veltafen.SDK.EXTRA_DEVICE_RSSI";
    /**
     * Carries the serialized region list in an actionUpdateRegions intent.
     */
    public static final String extraRegionKey = "veltafen.SDK.EXTRA_REGION_KEY";
    /**
     * Read from every start intent as a beacon age in milliseconds; a missing extra yields 30000.
     */
    public static final String extraRegionAgeKey = "veltafen.SDK.EXTRA_REGION_AGE_KEY";

    /**
     * Scan type codes arrive in the extraScanType extra; 0 means the extra is absent and the
     * current type is kept.
     */
    private final int scanTypeAny= 100;
    private final int scanTypeIBeacon = 101;
    private final int scanTypeRegion = 102;

    private final String extraScanType = "sTYPE";

    private int scanType;
    /**
     * Loop condition for both scan loops and a guard for the health thread, so clearing it ends
     * the loops after their current pass.
     */
    private boolean scanning = false;
    private boolean batteryMonitoring = false;
    /**
     * Set by every scan result and cleared by the scan loops after each pass, so it tells whether
     * anything was seen since the last pass.
     */
    private boolean deviceFound = false;

    /**
     * Latest iBeacon per MAC address in region mode; entries older than regionAgeMillis are
     * dropped before each region pass.
     */
    private BeaconMap<String, iBeacon> beaconMap;
    /**
     * Health records from the main scan keyed by MAC; flushed to the store every five minutes or
     * when scanning stops with battery monitoring on.
     */
    private BeaconMap<String, BeaconRecord> scanRecordMap = new BeaconMap<>();
    /**
     * A beacon not seen for longer than this many milliseconds leaves beaconMap, which can turn
     * into a region exit.
     */
    private long regionAgeMillis = 30000;

    /**
     * regions is the configured list; enteredRegions holds regions currently inside; addedRegions
     * and removedRegions hold only the changes from the latest pass.
     */
    private List<Region> regions = new ArrayList<Region>();
    private RegionList<Region> enteredRegions = new RegionList<Region>();
    private RegionList<Region> removedRegions = new RegionList<Region>();
    private RegionList<Region> addedRegions = new RegionList<Region>();

    private Timeout healthTimeout = new Timeout();
    private Timeout pollTimeout = new Timeout();
    /**
     * Periods for these Timeouts are set in onCreate; dbInsertTimeout throttles store inserts from
     * the main scan.
     */
    private Timeout dbInsertTimeout = new Timeout();


    /**
     * Blocks the calling thread; an interrupt is printed and swallowed, so callers continue as if
     * the full time had passed.
     */
    private void sleepFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new binder is returned for every bind; it carries no state and connect always reports
     * true.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class ServiceBinder extends Binder {
        public boolean connect() {
            return true;
        }
    }

    /**
     * Periods are 1000*60 = 60000 ms, 1000 ms and 1000*60*5 = 300000 ms; lastResetMillis stays 0
     * until reset is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        beaconMap = new BeaconMap<>();
        this.healthTimeout.setTime(1000*60);
        this.pollTimeout.setTime(1000);
        this.dbInsertTimeout.setTime(1000 * 60 * 5);
    }

    /**
     * Loads the saved state, applies the intent's scan type and region age, runs the action, then
     * saves the state so a later restart can rebuild the same setup; the default Service result is
     * sticky, which is why a null intent can arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // get the ScanServiceState from local storage
        ScanServiceState scanServiceState = ScanServiceState.getServiceState(getApplicationContext());

        // A null intent means the system restarted the service, so everything is rebuilt from
        // saved state instead of from extras.
        if(intent == null){
            //Service has Recovered
            VeltafenLog.debug("HealthMonitoring", "Service Restarted");
            scanServiceState = ScanServiceState.getServiceState(getApplicationContext());

            VeltafenLog.debug("HealthMonitoring", "Loading state" +
                    "\nScanning:" + scanServiceState.isScanning() +
                    "\nScanType:" + scanServiceState.getScanType() +
                    "\nBatteryMonitoring:" + scanServiceState.isBatteryMonitoring() +
                    "\nBatteryMonitoring Interval:" + scanServiceState.getBatteryMonitoringInterval());
            //Reset Regions
            regions = scanServiceState.getRegions();
            //Reset ScanType
            scanType = scanServiceState.getScanType();
            //Reset Age
            regionAgeMillis = scanServiceState.getRegionAge();

            // initialize must run before beginScanCycle because the scan loops use
            // bluetoothAdapter, which starts out null after a restart.
            if (scanServiceState.isScanning()) {
                //RE-Start Scanning
                scanning = true;
                initialize();
                if (scanType == scanTypeRegion) {
                    regionMonitoringThread = new RegionMonitoringThread();
                    regionMonitoringThread.start();
                }
                beginScanCycle();
            }

            // An interval under 60000 ms is ignored by setSleepTime, leaving the thread's 10000 ms
            // default.
            if (scanServiceState.isBatteryMonitoring()) {
                initialize();
                batteryMonitoring = true;
                if(healthMonitoring == null){
                    healthMonitoring = new HealthMonitoring();
                    //health Monitoring
                    long intervalMillis = scanServiceState.getBatteryMonitoringInterval();

                    healthMonitoring.setSleepTime(intervalMillis);
                    healthMonitoring.start();
                    VeltafenLog.debug("HealthMonitoring", "Thread Started");
                }else {
                    long intervalMillis = scanServiceState.getBatteryMonitoringInterval();

                    healthMonitoring.setSleepTime(intervalMillis);
                    VeltafenLog.debug("HealthMonitoring", "Thread Already running");
                }
            }
            return super.onStartCommand(intent, flags, startId);
        }

        // An absent extra gives 0, so a stop or update intent without a type keeps the current
        // scanType.
        int stype = intent.getIntExtra(extraScanType, 0);
        if(stype != 0)
        scanType = stype;
        // Missing extra gives 30000, which overwrites any earlier age; only an explicit 0 keeps
        // the previous value, e.g. 0 after 60000 leaves 60000.
        long time = intent.getLongExtra(extraRegionAgeKey,30000L);
        if(time != 0) {
            this.regionAgeMillis = time;
            scanServiceState.setRegionAge(this.regionAgeMillis);
        }
        // check the type of the intent filter
        String action = intent.getAction();
        //Save the State for Service recover
        scanServiceState.setScanType(scanType);

        // The action must be non-null, because a Java switch on a null String throws
        // NullPointerException.
        switch (action) {
            // A second start while scanning changes nothing, so only one pair of scan loops runs
            // at a time.
            case actionStartScanning:
                // check if we are already scanning
                if (scanning) {
                    //Already scanning, nothing to start.
                } else {
                    //State has Changed save it.
                    scanServiceState.setScanning(true);
                    scanning = true;
                    scanStarted = true;
                    initialize();
                    if(scanType == scanTypeRegion) {
                        // A Thread can be started only once, so a stopped region thread is
                        // replaced, while a running one is kept and not started again.
                        if(regionMonitoringThread == null || !regionMonitoringThread.isRunning())
                            regionMonitoringThread = new RegionMonitoringThread();
                        if(!regionMonitoringThread.isRunning())
                            regionMonitoringThread.start();
                    }
                    beginScanCycle();
                }
                break;
            // The "hr" extra holds milliseconds despite its key; the default is 1000*60*60*6 =
            // 21600000 ms, six hours.
            case actionBatteryMonitoring:
                initialize();
                    batteryMonitoring = true;
                    //health Monitoring
                    long intervalMillis = intent.getLongExtra("hr", 1000 * 60 * 60 * 6L);
                    //Save State
                    scanServiceState.setBatteryMonitoring(true);
                    scanServiceState.setBatteryMonitoringInterval(intervalMillis);
                    // A thread whose monitoring was stopped ends, so a new one takes its place.
                    if (healthMonitoring == null || !healthMonitoring.isRunning()) {
                        VeltafenLog.debug("HealthMonitoring", "Thread Started");
                        healthMonitoring = new HealthMonitoring();
                        healthMonitoring.setSleepTime(intervalMillis);
                        healthMonitoring.start();
                    } else {
                        VeltafenLog.debug("HealthMonitoring", "Thread Already running");
                        healthMonitoring.setSleepTime(intervalMillis);
                    }
                break;
            // With no health thread and no scanning the service stops itself; otherwise the
            // thread's loop ends at its next check, which can follow a full sleep.
            case actionStopBatteryMonitoring:
                batteryMonitoring = false;
                //Save state
                scanServiceState.setBatteryMonitoring(false);
                if (healthMonitoring == null) {
                    if(!scanning)
                        stopSelf();
                }else
                    healthMonitoring.stopMonitoring();
                break;
            // scanning is cleared before stopScan so the scan loops don't restart the scan on
            // their next pass.
            case actionStopScanning:
                //Save State
                scanServiceState.setScanning(false);
                scanning = false;
                scanStarted = false;
                stopScan();
                // The region thread exits after its current pass, and a later start creates a new
                // one.
                if(regionMonitoringThread != null)
                    regionMonitoringThread.stopThread();
                // if battery monitoring is enabled then put all collected data in the processing queue
                beaconMap.clear();
                // Clearing enteredRegions makes every region report as newly entered after the
                // next start.
                enteredRegions.clear();
                // Collected health records are stored first, then pending ones are uploaded, off
                // the main thread.
                if(batteryMonitoring){
                    // The store insert and upload involve storage and network work, so they run
                    // here rather than on the thread calling onStartCommand.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BeaconRecordStoreApi con = BeaconRecordStore.create(getApplicationContext());
                            con.insertRecords(scanRecordMap.values());
                            sendScanRecords();
                        }
                    }).start();
                }
                break;

            // The extras must hold a List of Region under extraRegionKey; the unchecked cast is
            // taken as is, and the region thread sees the new list on its next pass.
            case actionUpdateRegions:
                Bundle bundle = intent.getExtras();
                regions = (List<Region>)bundle.getSerializable(extraRegionKey);
                //Save State
                scanServiceState.setRegions(regions);
                break;
        }

        // save to preferences
        ScanServiceState.saveServiceState(scanServiceState, getApplicationContext());
        // Assumes regions is non-null; an update intent without the extra would leave it null
        // here.
        VeltafenLog.debug("DebugOnStart", "OnStartCommand size=" + regions.size() + " Scanning=" + scanning);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns false when the manager or adapter is unavailable; fields already set are kept, so
     * repeated calls only log.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(logTag, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                Log.e(logTag, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }
        Log.d(logTag, "Initialzed scanner.");
        return true;
    }

    /**
     * True only after initialize has found both objects and the adapter is switched on.
     */
    protected boolean isBluetoothReady() {

        if ((bluetoothManager == null) ||
                (bluetoothAdapter == null) ||
                !(bluetoothAdapter.isEnabled()))
        {
            return false;
        }
        return true;
    }

    /**
     * Requires both a ready adapter and the LE system feature.
     */
    protected boolean canScan() {

        if (isBluetoothReady() && hasBleFeature()) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean hasBleFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // Handles a discovered device on a worker thread and broadcasts it according to the scan type.
    private void handleScanResult(final BluetoothDevice device, final byte[] scanRecord, final int rssi)
    {
        assert device != null : "Device should not be null.";
        // Set before the worker starts, so the scan loops count the packet even if parsing later
        // fails.
        deviceFound = true;
        // Each packet gets its own short-lived thread, so results are handled in parallel and in
        // no fixed order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Create Intent
                Intent intent = new Intent(actionDeviceDiscovered);
                 iBeacon bcn = null;
                 AnyBeacon anyBeacon = null;

                // The type strings compared below decide both health recording and which broadcast
                // is made.
                String type = BeaconParser.getBeaconType(scanRecord);

                // VeltaFen packets are recorded for health whenever battery monitoring is on,
                // whatever the scan type.
                if(type.equals("VeltaFen iBeacon")) {
                    //STORE any veltafen packet even if scanner is idle.
                    if (batteryMonitoring) {
                        //Do this all the time i.e. when scanning is on or off.
                        iBeacon coreblue = BeaconParser.parseIBeacon(device, rssi, scanRecord, type);
                        // parseIBeacon can return null, and such packets are skipped.
                        if (coreblue != null) {
                            BeaconRecord record = new BeaconRecord(coreblue);
                            // put replaces an earlier record for the same MAC, so the map holds
                            // the latest record per device.
                            scanRecordMap.put(coreblue.getMacAddress(), record);
                        }

                        // isTimeout restarts the period itself when it fires. lastResetMillis
                        // starts at 0, so the first VeltaFen packet always triggers an insert: 0 +
                        // 300000 is below any current time.
                        if (dbInsertTimeout.isTimeout()) {
                            VeltafenLog.debug("DbDebug", "Inserting Scan records actibve scan count = " + scanRecordMap.size());
                            dbInsertTimeout.reset();
                            // A fresh map is assigned instead of clearing the one just handed to
                            // insertRecords, and later packets go to the new map.
                            BeaconRecordStoreApi con = BeaconRecordStore.create(getApplicationContext());
                            con.insertRecords(scanRecordMap.values());
                            scanRecordMap = new BeaconMap<>();
                        }
                    }
                }
                /**
                 * Broadcast different types of data depending on the scan type.
                 */
                switch (scanType){
                    // Every packet of any type is broadcast as an AnyBeacon under the "dev" extra.
                    case scanTypeAny:
                            anyBeacon = BeaconParser.parseAnyBeacon(device, rssi, scanRecord, type);
                            intent.putExtra("dev", anyBeacon);
                            broadcast(intent);
                        break;
                    // Only the two iBeacon types are broadcast in this mode; other packets are
                    // dropped.
                    case scanTypeIBeacon:
                        //Only Add beacons that are Veltafen or Any other iBeacon.
                        if (type.equals("VeltaFen iBeacon") || type.equals("Other iBeacon")) {
                            bcn = BeaconParser.parseIBeacon(device, rssi, scanRecord, type);
                            intent.putExtra("dev", bcn);
                            broadcast(intent);
                        }
                        break;
                    case scanTypeRegion:
                        //Populate the beacon Map
                        if (type.equals("VeltaFen iBeacon") || type.equals("Other iBeacon")) {
                            bcn = BeaconParser.parseIBeacon(device, rssi, scanRecord, type);
                            VeltafenLog.debug("RegionDebug","SCAN_I_BEACON_LIST");
                            if(bcn == null) {
                                VeltafenLog.debug("RegionDebug","beacon null and type = " + type);
                                return;
                            }
                            // Keyed by MAC, so repeated packets from one device replace its entry
                            // and refresh its time; returning earlier only ends this worker.
                            beaconMap.addEntry(bcn.getMacAddress(), bcn);
                            VeltafenLog.debug("RegionDebug","beacon !nulladded to list");
                            // Region evaluatation is done on a seperate thread.
                        }
                        break;
                }
            }
        }).start();
    }

    /**
     * Runs on the region thread: drops stale beacons, groups the rest by matching region,
     * broadcasts the groups, then compares the matched regions with enteredRegions to report
     * entries and exits.
     */
    private void broadcastRegionBeacons(){
        //Remove expired beacons
        removeExpiredBeacons();
        //Clear added and removed lists

        //This code is executed sequencially
        addedRegions.clear();
        removedRegions.clear();

        //Create Intent
        Intent intent = new Intent(actionDeviceDiscovered);
        int index = 0;
        //Principle list array
        ArrayList<iBeacon> arrayList[] = new ArrayList[regions.size()];
        //populate list array
        for(int i=0; i < arrayList.length; i++)
            arrayList[i] = new ArrayList<iBeacon>();
        /**
         * Matching algorithim
         */
        for (iBeacon ibcn : beaconMap.values()) {
            // index restarts for each beacon so it follows regions' order; a beacon matching two
            // regions appears in both lists, each copy carrying its own region.
            index = 0;
            for (Region rg : regions) {
                if (ibcn.matches(rg)) {
                    //Region matches array add a new iBeacon object including the region `i.e. rg` to the array index.
                    arrayList[index].add(new iBeacon(ibcn.getUUID(), ibcn.getName(), ibcn.getMacAddress(),
                            ibcn.getMajor(), ibcn.getMinor(), ibcn.getMeasuredPower(),ibcn.getRssi(),
                            ibcn.getDevice(), ibcn.getType(), ibcn.getscanRecord(),ibcn.getbatteryVoltage(),
                            ibcn.isConnectable(), rg));
                }
                index++;
            }
        }
        //Loop through the array to check for list over 0
        int listcount = 0;
        // Only non-empty lists get keys, numbered from 1: with regions A, B, C and beacons only in
        // A and C, A goes under extraList + "1" and C under extraList + "2", with extraListCount
        // 2.
        for (ArrayList<iBeacon> list : arrayList) {
            if (list.size() > 0) {
                listcount++;
                intent.putParcelableArrayListExtra(extraList + listcount, list);
                VeltafenLog.debug("RegionDebug", "Brodcasted with KEY :" + extraList + listcount);
                VeltafenLog.debug("RegionDebug", "Brodcasted :" + list.get(0).getRegion().getName());
            }
        }
        // Nothing is broadcast when no beacon matched any region.
        if (listcount > 0) {
            intent.putExtra(extraListCount, listcount);
            VeltafenLog.debug("RegionDebug", "List Count=" + listcount);
            broadcast(intent);
        }
        intent = new Intent(actionMonitoringUpdate);
        //have Seperate logic to perform the checks if a region has been just entered or Exited.
        ArrayList<Region> currentRegions = new ArrayList<>();
        // Each non-empty list's first beacon carries that list's region, giving one entry per
        // region with at least one beacon.
        for(int itr = 0; itr < arrayList.length; itr++){
            ArrayList<iBeacon> list = arrayList[itr];
            if(list.size() > 0)
                currentRegions.add(list.get(0).getRegion());
        }
        VeltafenLog.debug("RegionMonitoring", "cURRENT regions = " + currentRegions.size());

        //Parse for newly added Regions
        for(Region r : currentRegions) {
            // A region present now but absent from enteredRegions is a new entry; e.g. entered [A]
            // and current [A, B] adds B to both enteredRegions and addedRegions.
            if(indexOfRegion(r, enteredRegions) == -1) {
                //New element was added -- New entry to the Region
                enteredRegions.add(r);
                addedRegions.add(r);
                VeltafenLog.debug("RegionMonitoringBroadcast", "regionsEntered added");
            }
        }
        VeltafenLog.debug("RegionMonitoringBroadcast", "regionsEntered size = " + enteredRegions.size());

        //Parse for Region Exits
        for(int itr = 0; itr < enteredRegions.size(); itr++) {
            // A previously entered region missing from the current set is an exit; e.g. entered
            // [A, B] and current [B] removes A, and the decrement makes the loop check B, which
            // moved to index 0.
            Region r = enteredRegions.get(itr);
            if(indexOfRegion(r, currentRegions) == -1){
                //Regions no longer equal -- User had exited a region.
                enteredRegions.remove(itr);
                // The next region has moved into this index.
                itr--;
                removedRegions.add(r);
                VeltafenLog.debug("RegionMonitoringBroadcast", "notifyRemoved");
            }
        }

        // The update broadcast goes out only when something changed, and each key is present only
        // when its list is non-empty.
        if(addedRegions.size() > 0 || removedRegions.size() > 0){
            //Notify Entered
            VeltafenLog.debug("RegionMonitoringBroadcast", "Update Available");
            Bundle disBundle = new Bundle();
            if(addedRegions.size() > 0) {
                disBundle.putSerializable(actionExtraListNotifyAdd, addedRegions);
                VeltafenLog.debug("RegionMonitoringBroadcast", "notifyEnter size = " + addedRegions.size());
            }
            if(removedRegions.size() > 0) {
                disBundle.putSerializable(actionExtraListNotifyRemove, removedRegions);
                VeltafenLog.debug("RegionMonitoringBroadcast", "notifyRemoved size = " + removedRegions.size());
            }
            intent.putExtras(disBundle);
            broadcast(intent);
        }
    }

    /**
     * Returns the index of region if this region exists in the passed List object.
     * @param ib nearby region entry
     * @param list parent Region list
     * @return index of the matching region, or -1 if there is none.
     */
    private int indexOfRegion(Region ib, List<Region> list) {
        // Returns the first region equal on UUID, major, minor and name, or -1; the list is
        // scanned in order.
        int regionExists = -1;
        for (int itr = 0; itr < list.size(); itr++) {
            Region rg = list.get(itr);
            // Two nulls count as equal, while null against a value does not.
            if ((rg.getUuid() == null ? ib.getUuid() == null : rg.getUuid().equals(ib.getUuid()))
                    && (rg.getMajor() == null ? ib.getMajor() == null : rg.getMajor().equals(ib.getMajor()))
                    && (rg.getMinor() == null ? ib.getMinor() == null : rg.getMinor().equals(ib.getMinor()))
                    && (rg.getName() == null ? ib.getName() == null : rg.getName().equals(ib.getName()))) {
                regionExists = itr;
                break;
            }
        }
        VeltafenLog.debug("RegionMonitoringBroadcast","regionExists = " + regionExists);
        return regionExists;
    }

    /**
     * Same comparison as the List version, over an array and without logging.
     */
    private int indexOfRegion(Region ib, Region[] list) {
        int regionExists = -1;
        for (int itr = 0; itr < list.length; itr++) {
            Region rg = list[itr];
            if ((rg.getUuid() == null ? ib.getUuid() == null : rg.getUuid().equals(ib.getUuid()))
                    && (rg.getMajor() == null ? ib.getMajor() == null : rg.getMajor().equals(ib.getMajor()))
                    && (rg.getMinor() == null ? ib.getMinor() == null : rg.getMinor().equals(ib.getMinor()))
                    && (rg.getName() == null ? ib.getName() == null : rg.getName().equals(ib.getName()))) {
                regionExists = itr;
                break;
            }
        }
        return regionExists;
    }
    /**
     * Utility Method to broadcast local intent
     */
    private void broadcast(Intent i) {
        // LocalBroadcastManager delivers only to receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(veltafenScanService.this).sendBroadcast(i);
    }

    /**
     * Silently does nothing when the adapter is off or the device lacks LE.
     */
    public void startScan() {
        if (!canScan()) {
            return;
        }
        if (bluetoothAdapter != null)
            bluetoothAdapter.startLeScan(scanCallback);
        else
            Log.d(logTag, "BluetoothAdapter is null.");
    }


    /**
     * Forwards LE scan results to handleScanResult.
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Runs on the Bluetooth callback thread; all work is handed to handleScanResult's own
            // thread.
            handleScanResult(device, scanRecord, rssi);
        }
    };

    /**
     * Stops the LE scan. The scanning flag is left to the callers, so the scan loops that restart
     * the scan keep running.
     */
    private void stopScan() {
        if (bluetoothAdapter != null){
            bluetoothAdapter.stopLeScan(scanCallback);
            Log.d(logTag, "FromService StopLE");
        }
        else
            Log.d(logTag, "BluetoothAdapter is null.");
    }

    /**
     * scanning is cleared first so the scan loops exit, then every thread is told to stop before
     * the adapter and callback references are dropped.
     */
    @Override
    public void onDestroy() {
        Log.d("OnDestory", "stopScan();");
        scanning = false;
        stopScan();
        if (healthMonitoring != null)
            healthMonitoring.stopMonitoring();
        if (regionMonitoringThread != null)
            regionMonitoringThread.stopThread();
        bluetoothAdapter = null;
        // stopScan must run first, because stopLeScan needs the same callback instance that was
        // registered.
        scanCallback = null;
        stopSelf();
        super.onDestroy();
    }

    /**
     * Turns the adapter off and on with 500 ms waits, blocking the calling scan loop for about a
     * second plus the calls themselves.
     */
    private void resetBluetooth() {
        disableBluetooth();
        sleepFor(500);
        enableBluetooth();
        VeltafenLog.debug(logTag, "BluetoothReset");
        sleepFor(500);
    }

    /**
     * enable and disable return before the adapter's state has changed, which is why callers wait
     * afterwards.
     */
    private void enableBluetooth() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
    }

    /**
     * Also fetches the default adapter when none was set, so it works even before initialize.
     */
    private boolean isBluetoothEnabled() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    private void disableBluetooth() {
        if (bluetoothAdapter == null)
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled())
            bluetoothAdapter.disable();
    }

    /**
     * A beacon is removed when now > its time + regionAgeMillis: seen at T with age 30000, it
     * stays until T + 30000 and goes on the next pass after that.
     */
    private void removeExpiredBeacons() {
        for (iBeacon beac : beaconMap.values()) {
            if (System.currentTimeMillis() > beac.getTimeMillis() + this.regionAgeMillis) {
                beaconMap.removeEntry(beac.getMacAddress());
            }
        }
    }


    /**
     * Class used for the timer.
     */
    private class Timeout {
        /**
         * Both values are in milliseconds; lastResetMillis 0 makes the first check fire as soon as
         * the period is below the current time.
         */
        long timeoutMillis = 0;
        long lastResetMillis = 0;

        public void setTime(long t) {
            timeoutMillis = t;
        }

        public void reset() {
            lastResetMillis = System.currentTimeMillis();
        }

        /**
         * Strictly greater than the deadline, and a true result restarts the period: period 30000
         * and last reset 1000 gives false at 31000 and true at 31001.
         */
        public boolean isTimeout() {
            long currentTime = System.currentTimeMillis();
            if (currentTime > lastResetMillis + timeoutMillis) {
                lastResetMillis = currentTime;
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Uploads stored scan records, skipping MACs returned by getRecordsOlderThan. Only status 1
     * counts as success, which marks the records sent and deletes them by id; any other status
     * reinserts them.
     */
    private void sendScanRecords(){
        // Runs on the calling thread, which here is always a worker, because it does storage and
        // network work.
        BeaconRecordStoreApi records = BeaconRecordStore.create(getApplicationContext());
        // The age argument is 1000*60*5 = 300000 ms; its MACs are then excluded from the upload.
        BeaconMap<String, BeaconRecord> prohibated = records.getRecordsOlderThan(1000*60*5);
        VeltafenLog.debug("DbDebug", "Inserting Prohibated records" + prohibated.size());
        BeaconMap<String, BeaconRecord> scanRecords = records.getRecords();
        VeltafenLog.debug("DbDebug", "Total Scan records" + scanRecords.size());
        //Remove the prohibated records
        for(BeaconRecord model : scanRecords.values()){
            if(prohibated.containsKey(model.getMac()))
                scanRecords.removeEntry(model.getMac());
        }
        VeltafenLog.debug("DbDebug", "Total Scan records after removal to send" + scanRecords.size());
        // An empty set makes no request and leaves the store as it is.
        if(scanRecords.size()>0){
            Gson gson = new Gson();
            // Gson produces JSON text that is parsed back into a JSONArray so it can be nested in
            // a JSONObject; a parse failure ends the upload with nothing changed.
            String jsonString = gson.toJson(scanRecords.values());
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            if(jsonArray != null) {
                HttpClient req = new HttpClient();
                // The body has the form {"device_name": name, "device_health": [records]}.
                JSONObject jo = new JSONObject();
                try {
                    jo.put("device_name", DeviceInfo.getDeviceName());
                    jo.put("device_health", jsonArray);
                } catch (JSONException e) {

                    e.printStackTrace();
                    VeltafenLog.error("DbDebug", "Build Failed! JSONException:"+ e.getMessage());
                    return;
                }

                //Post the body
                HttpClient.HttpResponse rsp = req.post(ServerConfig.baseUrl+ServerConfig.healthPath, jo);
                if(rsp.status == 1){
                    VeltafenLog.debug("DbDebug", "Total Scan records sent" + scanRecords.size());
                    //Remove the sent Records
                    records.insertProhibitedRecords(scanRecords.values());
                    //Delet the recordes
                    List<Long> list = new ArrayList<>();
                    // Ids come from the records read from the store, and only those are deleted.
                    for (BeaconRecord model : scanRecords.values()) {
                        list.add(model.getId());
                    }
                    if(list.size() > 0) {
                        VeltafenLog.debug("DbDebug", "deleting sent records "+list.size());
                        records.deleteRecords(list);
                    }
                } else{
                    /*
                     * Reset the scaned records
                     */
                    VeltafenLog.debug("DbDebug", "POST Failed ERROR:"+rsp.status);
                    // Failed records go back into the store so a later call can try them again.
                    records.insertRecords(scanRecords.values());
                }
            }
        }
    }

    //---------------------------------------------------------------------------------

    class HealthMonitoring extends Thread {
        /**
         * 1000*60 = 60000 ms is the shortest interval setSleepTime accepts; the 10000 default
         * holds until an accepted value arrives.
         */
        final long minSleepTime = 1000*60;
        boolean running = true;
        long sleepMillis = 10000;
        private  BeaconMap<String, BeaconRecord> healthBeaconMap = new BeaconMap<>();

        /**
         * Only clears the flag; the loop ends at its next check, which can come after a full
         * interval of sleep.
         */
        public void stopMonitoring(){
            VeltafenLog.debug("HealthMonitoring", "isRunning=false;");
            running = false;
        }

        public void setSleepTime(long millis){
            if(millis < minSleepTime)
                return;
            sleepMillis = millis;
        }

        @Override
        public void run() {

            // Each pass sleeps for the interval, then scans for about ten seconds, stores and
            // uploads, and repeats until stopMonitoring is called.
            while (running) {
                VeltafenLog.debug("HealthMonitoringThread", "Start");
                    if (!scanning) {
                        //Initialise healthMap
                        healthBeaconMap = new BeaconMap<>();
                        VeltafenLog.debug("HealthMonitoringThread", "Sleeping for " + sleepMillis);
                        sleepThread(sleepMillis);
                        VeltafenLog.debug("HealthMonitoringThread", "Awoken");
                        //Wake up scanning
                        //Bluetooth health monitoring
                        if(!scanning && isRunning()) {
                            boolean needToDisable = false;
                            // The adapter is switched on only for this scan and turned back off
                            // afterwards, leaving the user's setting as before.
                            if (!isBluetoothEnabled()) {
                                needToDisable = true;
                                enableBluetooth();
                            }
                            // Gives the adapter half a second to come up after enable before
                            // scanning starts.
                            sleepThread(500);
                            //Start with Health Scanning
                            startScan();
                            //Scan for 10 seconds
                            sleepThread(10000);
            //stopScanning
                            stopScan();
                            //Restore the previous adapter state
                            if (needToDisable) {
                                disableBluetooth();
                            }
                            VeltafenLog.debug("HealthMonitoringThread", "ListSize: " + healthBeaconMap.size());
                            //Store the Records, then send the pending ones.
                            BeaconRecordStoreApi con = BeaconRecordStore.create(getApplicationContext());
                            con.insertRecords(healthBeaconMap.values());
                            VeltafenLog.debug("DbDebug", "Inserting Scan records" + healthBeaconMap.size());
                            sendScanRecords();
                        }else {
                            VeltafenLog.debug("HealthMonitoringThread", "Exit 1" );
                        }
                    }else{
                        VeltafenLog.debug("HealthMonitoringThread", "Exit due to Active scanning");
                        // The active scan gathers the records meanwhile; look again after an interval.
                        sleepThread(sleepMillis);
                    }
                VeltafenLog.debug("HealthMonitoringThread", "loop Finish");
            }
            VeltafenLog.debug("HealthMonitoringThread", "Thread Finish");
        }

        /**
         * Reflects only the flag; the thread may still be in its final sleep after it turns false.
         */
        public boolean isRunning(){
            return running;
        }

        private void sleepThread(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shadows the service's startScan: results go to healthScanCallback and healthBeaconMap
         * instead of handleScanResult, while canScan is the service's.
         */
        public void startScan() {
            if (!canScan()) {
                return;
            }
            if (bluetoothAdapter != null)
                bluetoothAdapter.startLeScan(healthScanCallback);
            else
                Log.d(logTag, "BluetoothAdapter is null.");
        }

        /**
         * stopLeScan must receive the same callback instance that startLeScan registered.
         */
        public void stopScan() {
            if (bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(healthScanCallback);
            else
                Log.d(logTag, "BluetoothAdapter is null.");
        }
        
        /**
         * Only VeltaFen iBeacons are kept, one record per MAC per cycle.
         */
        BluetoothAdapter.LeScanCallback healthScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.d(logTag, "Health Monitoring " + device.getName() + " " + device.getAddress());
                String type = BeaconParser.getBeaconType(scanRecord);
                // Packets of any other type are logged and ignored.
                if (type.equals("VeltaFen iBeacon")) {
                    iBeacon coreblue = BeaconParser.parseIBeacon(device, rssi, scanRecord, type);
                    if (coreblue != null)
                        healthBeaconMap.addEntry(coreblue.getMacAddress(), new BeaconRecord(coreblue));
                }
            }
        };
    }

    class RegionMonitoringThread extends Thread{
        /**
         * Stays false until start, so run's loop would exit at once if run were called directly.
         */
        boolean running = false;
        @Override
        public void run() {
            VeltafenLog.debug("RegionMonitoring123","Thread Start");
            // Any exception in a pass is printed and the loop continues, so one failed pass
            // doesn't end region monitoring.
            while(running){
                try{
                    broadcastRegionBeacons();
                    Thread.sleep(1000);
                    VeltafenLog.debug("RegionMonitoring123","Loop End");
                }catch (InterruptedException ie){
                    ie.printStackTrace();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            VeltafenLog.debug("RegionMonitoring123", "Thread End");
        }

        public void stopThread(){
            running = false;
        }

        /**
         * Sets the flag before super.start so the loop condition is true when run begins; starting
         * twice throws IllegalThreadStateException from Thread.
         */
        @Override
        public void start() {
            running = true;
            super.start();
        }

        public boolean isRunning(){
            return running;
        }
    }
    void beginScanCycle() {
        final String NEXUS_4 = "Nexus 4";
        final int NEXUS_4_DELAY = 1000;
        scanning = true;
        // One device model string gets the periodic loop with a 1000 ms delay; all others get the
        // reset loop.
        switch (Build.MODEL) {
            case NEXUS_4:
                runPeriodicScan(NEXUS_4_DELAY);
                break;
            default:
                runResetScanLoop();
                break;
        }
    }
    /**
     * Each pass stops the scan, waits 200 ms, restarts it and waits for delay, so a pass lasts
     * about 1200 ms with delay 1000.
     */
    void runPeriodicScan(final int delay) {
        final Timeout autoResetBluetoothTimeout = new Timeout();
        autoResetBluetoothTimeout.setTime(1000*30);
        autoResetBluetoothTimeout.reset();
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(scanning) {
                    stopScan();
                    sleepFor(200);
                    //Enable Scanning.
                    startScan();
                    sleepFor(delay);
                    // With no result across passes, the 30000 ms timeout fires after about 25
                    // passes of 1200 ms, the adapter is toggled and the count starts again.
                    if(deviceFound){
                        autoResetBluetoothTimeout.reset();
                    } else {
                        if (autoResetBluetoothTimeout.isTimeout()) {
                            resetBluetooth();
                            autoResetBluetoothTimeout.reset();
                        }
                    }
                    // Cleared after each pass so the next pass judges only new results.
                    deviceFound = false;
                }
            }
        }).start();
    }

    /**
     * Passes come about every 5000 ms; when a result arrived the running scan is kept and the
     * timeout reset, otherwise the scan is restarted.
     */
    void runResetScanLoop() {
        final Timeout autoResetBluetoothTimeout = new Timeout();
        autoResetBluetoothTimeout.setTime(1000*30);
        autoResetBluetoothTimeout.reset();
            new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(scanning) {
                    if(!deviceFound) {
                        //Auto reset bluetooth
                        if (autoResetBluetoothTimeout.isTimeout()) {
                            resetBluetooth();
                            stopScan();
                            sleepFor(200);
                            //Enable Scanning.
                            startScan();
                            autoResetBluetoothTimeout.reset();
                        } else {
                            stopScan();
                            sleepFor(200);
                            //Enable Scanning.
                            startScan();
                        }
                    } else {
                        //reset timeout
                        autoResetBluetoothTimeout.reset();
                    }
                    deviceFound = false;
                    // The wait gives the scan time to produce results before the next pass checks
                    // deviceFound.
                    sleepFor(5000);
                }
            }
        }).start();
    }
}
