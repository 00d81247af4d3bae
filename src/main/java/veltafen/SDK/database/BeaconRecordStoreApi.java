/*
 * Declares the storage operations for battery records: inserting into the pending or sent set,
 * lookups that return records keyed by string in a BeaconMap, and deletion by record id.
 */
package veltafen.SDK.database;

import veltafen.SDK.util.BeaconMap;

import java.util.Collection;
import java.util.List;

/**
 * The battery health record store: SCAN_RECORDS holds records waiting to be sent,
 * PROHIBITED_RECORDS holds the ones already sent.
 */
public interface BeaconRecordStoreApi {

    void insertRecords(Collection<BeaconRecord> records);

    BeaconMap<String, BeaconRecord> getRecords();

    void insertProhibitedRecords(Collection<BeaconRecord> beacons);

    BeaconMap<String, BeaconRecord> getRecordsOlderThan(long age);

    /**
     * Takes the ids held in the records' id fields.
     */
    void deleteRecords(List<Long> ids);

    void deleteProhibitedRecords(List<Long> ids);
}
