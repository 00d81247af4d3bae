/*
 * Checks the beacon record store on Robolectric's application context. Records go in as lists,
 * come back as a BeaconMap keyed by MAC address, and are deleted by the id the store gives each
 * row. Ordinary and prohibited records have separate insert, read and delete methods, and the last
 * test shows that the two kinds do not mix.
 */
package veltafen.SDK.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import veltafen.SDK.util.BeaconMap;

@RunWith(RobolectricTestRunner.class)
public class BeaconRecordStoreTest {

    /**
     * JUnit makes a new instance for each test, and the size and emptiness checks count on each
     * test starting with no rows.
     */
    private final BeaconRecordStoreApi store = BeaconRecordStore.create(RuntimeEnvironment.getApplication());

    /**
     * Minor, UUID and voltage are fixed, so the major value is what tells rows for one MAC apart.
     */
    private static BeaconRecord record(String mac, int major, long timeStamp) {
        BeaconRecord record = new BeaconRecord();
        record.setMac(mac);
        record.setMajor(major);
        record.setMinor(7);
        record.setUuid("e2c56db5-dffb-48d2-b060-d0f5a71096e0");
        record.setVoltage(2.95);
        record.setTimeStamp(timeStamp);
        return record;
    }

    @Test
    public void recordsAreReadBackByMacAndDeletedById() {
        long now = System.currentTimeMillis();
        store.insertRecords(Arrays.asList(record("AA:00:00:00:00:01", 1, now), record("AA:00:00:00:00:02", 2, now)));

        BeaconMap<String, BeaconRecord> rows = store.getRecords();
        assertEquals(new HashSet<>(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02")), rows.keySet());
        BeaconRecord first = rows.get("AA:00:00:00:00:01");
        assertEquals(Integer.valueOf(1), first.getMajor());
        assertEquals(Integer.valueOf(7), first.getMinor());
        assertEquals(2.95, first.getVoltage(), 0.0001);
        assertEquals(now, first.getTimeStamp());
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", first.getUuid());

        // The id comes from the row that was read back, not from the record that was inserted.
        store.deleteRecords(Collections.singletonList(first.getId()));
        assertEquals(Collections.singleton("AA:00:00:00:00:02"), store.getRecords().keySet());
    }

    @Test
    public void aRecordForAKnownMacReplacesItsRow() {
        long now = System.currentTimeMillis();
        store.insertRecords(Collections.singletonList(record("AA:00:00:00:00:01", 1, now)));
        // A second record for the same MAC leaves one row holding major 5, so it replaced the
        // first row rather than being added or dropped.
        store.insertRecords(Collections.singletonList(record("AA:00:00:00:00:01", 5, now)));

        BeaconMap<String, BeaconRecord> rows = store.getRecords();
        assertEquals(1, rows.size());
        assertEquals(Integer.valueOf(5), rows.get("AA:00:00:00:00:01").getMajor());
    }

    @Test
    public void prohibitedRecordsOlderThanTheAgeArePurgedWhenRead() {
        long now = System.currentTimeMillis();
        store.insertProhibitedRecords(Arrays.asList(record("AA:00:00:00:00:01", 1, now - 10 * 60 * 1000),
                record("AA:00:00:00:00:02", 2, now)));

        // The age is 300000 ms. The first record, 600000 ms old, is left out, and the one stamped
        // now is returned.
        BeaconMap<String, BeaconRecord> rows = store.getRecordsOlderThan(5 * 60 * 1000);
        assertEquals(Collections.singleton("AA:00:00:00:00:02"), rows.keySet());
        // The prohibited records do not show up among the ordinary ones.
        assertTrue(store.getRecords().isEmpty());

        store.deleteProhibitedRecords(Collections.singletonList(rows.get("AA:00:00:00:00:02").getId()));
        // With the recent row deleted, nothing is returned, so the old record also stays out on
        // later reads.
        assertTrue(store.getRecordsOlderThan(5 * 60 * 1000).isEmpty());
    }
}
