/*
 * Adds named put and remove wrappers to a ConcurrentHashMap, which rejects null keys and values.
 */
package veltafen.SDK.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Map of beacons or records keyed by MAC address. It is shared between the scan callbacks and the
 * monitoring threads, and entries are removed while its values() are iterated, so it is a
 * ConcurrentHashMap.
 */
public class BeaconMap<K, V> extends ConcurrentHashMap<K, V> {

    public void addEntry(K key, V value) {
        put(key, value);
    }

    public void removeEntry(K key) {
        remove(key);
    }
}
