/*
 * Opens the BeaconHealthRecord SQLite database and creates its two tables, scan records and
 * prohibited records. Both have the same columns: an autoincrement ID, a unique non-null MAC,
 * major, minor, UUID, voltage and time stamp. Table and column names are public static fields that
 * BeaconRecordStore uses to build its queries.
 */
package veltafen.SDK.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HealthRecordDbHelper extends SQLiteOpenHelper {

    /**
     * onUpgrade does nothing, so raising this value leaves existing tables unchanged.
     */
    public static int DATABASE_VERSION = 1;
    public static String DATABASE_NAME = "BeaconHealthRecord";

    public static String SCAN_RECORDS_TABLE = "SCAN_RECORDS";
    public static String PROHIBITED_RECORDS_TABLE = "PROHIBITED_RECORDS";
    public static String MAC_COLUMN = "MAC";
    public static String MAJOR_COLUMN = "MAJOR";
    public static String MINOR_COLUMN = "MINOR";
    public static String UUID_COLUMN = "UUID";
    public static String VOLTAGE_COLUMN = "VOLTAGE";
    public static String TIME_STAMP_COLUMN = "TIME_STAMP";
    public static String ID_COLUMN = "ID_PK";

    public HealthRecordDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public HealthRecordDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createScanRecordsTable(db);
        createProhibitedRecordsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    private void createScanRecordsTable(SQLiteDatabase db) {
        // DATETIME gets numeric affinity in SQLite, so the millisecond longs written here are
        // stored as integers, just as in the prohibited table.
        String query = "CREATE TABLE " + SCAN_RECORDS_TABLE + "(" + ID_COLUMN + " INTEGER"
                + " PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," + MAC_COLUMN + " VARCHAR NOT NULL UNIQUE," + MAJOR_COLUMN + " INTEGER,"
                + MINOR_COLUMN + " INTEGER," + UUID_COLUMN + " VARCHAR," + VOLTAGE_COLUMN + " REAL,"
                + TIME_STAMP_COLUMN + " DATETIME" + ")";
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void createProhibitedRecordsTable(SQLiteDatabase db) {
        String query = "CREATE TABLE " + PROHIBITED_RECORDS_TABLE + "(" + ID_COLUMN + " INTEGER"
                + " PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE," + MAC_COLUMN + " VARCHAR NOT NULL UNIQUE," + MAJOR_COLUMN + " INTEGER,"
                + MINOR_COLUMN + " INTEGER," + UUID_COLUMN + " VARCHAR," + VOLTAGE_COLUMN + " REAL,"
                + TIME_STAMP_COLUMN + " INTEGER" + ")";
        try {
            db.execSQL(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
