package it.evrovik.pctmeter.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.evrovik.pctmeter.sdk.enums.Distance;
import it.evrovik.pctmeter.sdk.utils.BeaconDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The persistent log of the detected beacons, in detection order.
 */
public class StorageManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pctmeter.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_BEACONS = "beacons";

    public StorageManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_BEACONS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, identifier INTEGER, "
                + "timestmp INTEGER, distance INTEGER, distanceValue REAL, rssi INTEGER, x REAL, y REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertBeacon(List<BeaconDto> beacons) {
        synchronized (StorageManager.class) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();
                for (BeaconDto beacon : beacons) {
                    ContentValues values = new ContentValues();
                    values.put("identifier", beacon.identifier);
                    values.put("timestmp", beacon.timestmp);
                    values.put("distance", beacon.distance.toInt());
                    values.put("distanceValue", beacon.distanceValue);
                    values.put("rssi", beacon.rssi);
                    values.put("x", beacon.x);
                    values.put("y", beacon.y);
                    db.insert(TABLE_BEACONS, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                close();
            }
        }
    }

    /**
     * @return the beacons detected since the given time (to the second), in detection order
     */
    public List<BeaconDto> readBeacons(Date since) {
        List<BeaconDto> beacons = new ArrayList<>();
        synchronized (StorageManager.class) {
            Cursor cursor = getReadableDatabase().query(TABLE_BEACONS,
                    new String[]{"identifier", "timestmp", "distance", "distanceValue", "rssi", "x", "y"},
                    "timestmp >= ?", new String[]{String.valueOf(since.getTime() / 1000L)}, null, null, "_id");
            try {
                while (cursor.moveToNext()) {
                    BeaconDto beacon = new BeaconDto(cursor.getLong(0), cursor.getInt(4), Distance.valueOf(cursor.getInt(2)),
                            cursor.getDouble(3), cursor.getDouble(5), cursor.getDouble(6));
                    beacon.timestmp = cursor.getLong(1);
                    beacons.add(beacon);
                }
            } finally {
                cursor.close();
                close();
            }
        }
        return beacons;
    }
}
