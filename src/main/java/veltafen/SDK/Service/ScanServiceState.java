/*
 * Persists scan-service settings (regions, scanning flag, scan type, battery-monitoring flag and
 * interval, region age) as one Gson JSON string under a single key in the app's default
 * SharedPreferences. saveServiceState serializes the whole object and writes it with apply, so the
 * write completes in the background. getServiceState reads the string back and deserializes it
 * into a new object. Changes made through the setters persist only after another save.
 */
package veltafen.SDK.Service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import veltafen.SDK.VeltafenDevice.Region;

import java.util.ArrayList;
import java.util.List;

public class ScanServiceState {
    /**
     * The key is fixed, so each save overwrites the previous state and only one state is kept per
     * app.
     */
    private static final String SERVICE_STATE_KEY="_SERVICE_STATE_KEY";

    public static void saveServiceState(ScanServiceState obj, Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        editor.putString(SERVICE_STATE_KEY, json);
        editor.apply();
    }

    public static ScanServiceState getServiceState(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        String json = preferences.getString(SERVICE_STATE_KEY, "");
        // With nothing stored, the default "" is passed to Gson, which returns null for empty
        // input, so the fallback below yields a state with default field values.
        ScanServiceState obj = gson.fromJson(json, ScanServiceState.class);
        if(obj==null)
            obj=new ScanServiceState();

        return obj;
    }

    private List<Region> regions;
    private boolean scanning;
    private int scanType;
    private long batteryMonitoringInterval;
    private boolean batteryMonitoring;
    /**
     * Value is in milliseconds, so 30000L is 30 seconds. Neither constructor sets it, so it keeps
     * this value until setRegionAge is called or stored JSON supplies one.
     */
    private long regionAge = 30000L;

    public ScanServiceState(List<Region> regions, boolean scanning, int scanType, long batteryMonitoringInterval, boolean batteryMonitoring) {
        this.regions = regions;
        this.scanning = scanning;
        this.scanType = scanType;
        this.batteryMonitoringInterval = batteryMonitoringInterval;
        this.batteryMonitoring = batteryMonitoring;
    }

    public long getRegionAge() {
        return regionAge;
    }

    public void setRegionAge(long regionAge) {
        this.regionAge = regionAge;
    }

    public ScanServiceState() {}

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    public void setBatteryMonitoringInterval(long batteryMonitoringInterval) {
        this.batteryMonitoringInterval = batteryMonitoringInterval;
    }

    public void setBatteryMonitoring(boolean batteryMonitoring) {
        this.batteryMonitoring = batteryMonitoring;
    }

    public List<Region> getRegions() {
        // Never returns null. A missing list, for example from JSON without regions, gives a fresh
        // empty list that is not stored back, so adding to it does not change this object.
        return regions==null?new ArrayList<Region>():regions;
    }

    public boolean isScanning() {
        return scanning;
    }

    public int getScanType() {
        return scanType;
    }

    public long getBatteryMonitoringInterval() {
        return batteryMonitoringInterval;
    }

    public boolean isBatteryMonitoring() {
        return batteryMonitoring;
    }


}
