/*
 * Bundles the values for one configuration write into a single object fixed at construction. Boxed
 * fields allow null to mean the value is kept.
 */
package veltafen.SDK.Configuration;

import java.util.UUID;

/**
 * The values to write to a tag. A null field, or an interval of 0, keeps the tag's current value.
 */
public class CorebluiBeaconCharacteristic {

    /**
     * Package-private and final: set once in the constructor and readable only within this
     * package.
     */
    final Integer major;
    final Integer minor;
    final Integer rssi;
    final UUID uuid;
    final Integer txPower;
    /**
     * In the unit of CallBack.onIntervalReady.
     */
    final float interval;
    final Integer connectTimeout;

    public CorebluiBeaconCharacteristic(Integer major, Integer minor, Integer rssi, UUID uuid, Integer txPower, float interval, Integer connectTimeout) {
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.uuid = uuid;
        this.txPower = txPower;
        this.interval = interval;
        this.connectTimeout = connectTimeout;
    }
}
