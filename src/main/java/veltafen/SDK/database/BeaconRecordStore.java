/*
 * Stores beacon records in two SQLite tables set up by HealthRecordDbHelper: scan records and
 * prohibited records. Each batch of inserts runs in one transaction and replaces any row with the
 * same MAC. Reads load a whole table into a BeaconMap keyed by MAC, and deletes remove rows either
 * by ID list or, for the prohibited table, by age. Reading the prohibited table first prunes rows
 * older than the given age. Each operation closes the database when done, and the next one reopens
 * it.
 */
package veltafen.SDK.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vincestyling.asqliteplus.statement.DeleteStatement;
import com.vincestyling.asqliteplus.statement.QueryStatement;
import com.vincestyling.asqliteplus.statement.Statement;

import veltafen.SDK.util.BeaconMap;

import java.util.Collection;
import java.util.List;

public class BeaconRecordStore extends HealthRecordDbHelper implements BeaconRecordStoreApi {

    private BeaconRecordStore(Context context) {
        super(context);
    }

    /**
     * Only way to build an instance, since the constructor is private; callers receive the
     * interface type.
     */
    public static BeaconRecordStoreApi create(Context context) {
        return new BeaconRecordStore(context);
    }

    @Override
    public void insertRecords(Collection<BeaconRecord> records) {
        insertInto(records, SCAN_RECORDS_TABLE);
    }

    @Override
    public BeaconMap<String, BeaconRecord> getRecords() {
        // The age argument has no effect here, because only the prohibited table is pruned.
        return queryRecords(SCAN_RECORDS_TABLE,0);
    }

    @Override
    public void insertProhibitedRecords(Collection<BeaconRecord> beacons) {
        insertInto(beacons, PROHIBITED_RECORDS_TABLE);
    }

    @Override
    public BeaconMap<String, BeaconRecord> getRecordsOlderThan(long age) {
        // Returns the prohibited records that survive pruning. With age 60000 at time 1,000,000,
        // rows stamped below 940,000 are deleted and the rest are returned.
        return queryRecords(PROHIBITED_RECORDS_TABLE, age);
    }

    @Override
    public void deleteRecords(List<Long> ids) {
        deleteByIds(SCAN_RECORDS_TABLE, ids);
    }

    @Override
    public void deleteProhibitedRecords(List<Long> ids) {
        deleteByIds(PROHIBITED_RECORDS_TABLE, ids);
    }

    /**
     * @param tableName name of the table to qurey
     * @param age for the prohibited table, records older than this many milliseconds are deleted before querying
     * @return BeaconMap of records keyed by MAC
     */
    private BeaconMap<String, BeaconRecord> queryRecords(String tableName, long age) {

        if (tableName.equals(PROHIBITED_RECORDS_TABLE)) {
            deleteOlderThan(tableName, age);
        }

        Statement statement = QueryStatement.produce(new Object[]{"*"}).from(new Object[]{tableName});
        Cursor cursor = null;
        BeaconMap<String, BeaconRecord> records = new BeaconMap<String, BeaconRecord>();
        try {
            // If any step throws, the exception is printed and whatever records were read so far
            // are returned, possibly none.
            cursor = getWritableDatabase().rawQuery(statement.toString(), null);
            if (cursor.moveToFirst()) {
                do {
                    BeaconRecord model = new BeaconRecord();
                    model.setMac(cursor.getString(cursor.getColumnIndex(MAC_COLUMN)));
                    model.setMajor(cursor.getInt(cursor.getColumnIndex(MAJOR_COLUMN)));
                    model.setMinor(cursor.getInt(cursor.getColumnIndex(MINOR_COLUMN)));
                    model.setUuid(cursor.getString(cursor.getColumnIndex(UUID_COLUMN)));
                    model.setTimeStamp(cursor.getLong(cursor.getColumnIndex(TIME_STAMP_COLUMN)));
                    model.setVoltage(cursor.getDouble(cursor.getColumnIndex(VOLTAGE_COLUMN)));
                    model.setId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN)));

                    records.put(model.getMac(), model);
                } while (cursor.moveToNext());
            }
            // Closing the helper here means the next call opens a fresh database connection.
            cursor.close();
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records;
    }

    private void insertInto(Collection<BeaconRecord> records, String tableName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues object is reused, but each pass sets all six columns, so no value
            // carries over between records. ID is left out, so SQLite assigns it.
            ContentValues values = new ContentValues();
            for (BeaconRecord record : records) {
                values.put(MAC_COLUMN, record.getMac());
                values.put(MAJOR_COLUMN, record.getMajor());
                values.put(MINOR_COLUMN, record.getMinor());
                values.put(TIME_STAMP_COLUMN, record.getTimeStamp());
                values.put(UUID_COLUMN, record.getUuid());
                values.put(VOLTAGE_COLUMN, record.getVoltage());

                // With the unique MAC column, CONFLICT_REPLACE deletes the old row for that MAC
                // and inserts the new one, which gets a new ID.
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // If any insert throws, this line is skipped, and endTransaction then rolls back the
            // whole batch.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }


    /**
     * @param tableName Table from which records are to be deleted
     * @param age records with a time stamp before the current time minus age are deleted
     */
    private void deleteOlderThan(String tableName, long age) {

            try {
                long toCompare = System.currentTimeMillis() - age;
                Statement statement = DeleteStatement.produce(tableName).where(TIME_STAMP_COLUMN).lt(toCompare);
                // rawQuery does not run the statement right away; the getCount call below steps
                // the cursor so the DELETE actually executes.
                Cursor cursor = getWritableDatabase().rawQuery(statement.toString(), null);
                cursor.getCount();
                cursor.close();
                close();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void deleteByIds(String tableName, List<Long> ids) {

        try {
            // List.toString gives "[3, 7, 9]"; stripping spaces and brackets leaves "3,7,9" for
            // the IN clause.
            String idsToDelete = ids.toString().replaceAll("[\\s\\[\\]]", "");
            String sql = "delete from " + tableName + " where " + ID_COLUMN + " in (" + idsToDelete + ")";
            Cursor cursor  = getWritableDatabase().rawQuery(sql, null);
            cursor.getCount();
            cursor.close();
            close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
