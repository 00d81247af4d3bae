/*
 * Holds one battery reading as a plain bean, copied from an iBeacon or filled field by field
 * through the setters. The id identifies the record when it is deleted from the store.
 */
package veltafen.SDK.database;

import veltafen.SDK.Beacons.iBeacon;

/**
 * One battery health record of a VeltaFen tag. The fields are uploaded as they are, through Gson.
 */
public class BeaconRecord {

    private long id;
    private String mac;
    private Integer major;
    private Integer minor;
    private String uuid;
    private Double voltage;
    private long timeStamp;

    /**
     * Leaves id and timeStamp at 0 and the rest null, to be filled through the setters.
     */
    public BeaconRecord() {
    }

    /**
     * id stays 0 until setId is called. voltage boxes the beacon's double, which is 0.0 for a tag
     * that is not VeltaFen, and timeStamp is the beacon object's creation time.
     */
    public BeaconRecord(iBeacon beacon) {
        this.mac = beacon.getMacAddress();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.uuid = beacon.getUUID();
        this.voltage = beacon.getbatteryVoltage();
        this.timeStamp = beacon.getTimeMillis();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public Integer getMajor() {
        return major;
    }

    public void setMajor(Integer major) {
        this.major = major;
    }

    public Integer getMinor() {
        return minor;
    }

    public void setMinor(Integer minor) {
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Double getVoltage() {
        return voltage;
    }

    public void setVoltage(Double voltage) {
        this.voltage = voltage;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
