package com.mbridge.msdk.foundation.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the Mintegral ad SDK's daily play cap table (the SDK is not served here): counts
 * the plays of each placement per local day.
 */
public class DailyPlayCapDao {
    public static final String TABLE = "daily_play_cap";

    private static DailyPlayCapDao sInstance;

    private final DbHelper dbHelper;

    private DailyPlayCapDao(DbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static synchronized DailyPlayCapDao getInstance(DbHelper dbHelper) {
        if (sInstance == null || sInstance.dbHelper != dbHelper) {
            sInstance = new DailyPlayCapDao(dbHelper);
        }
        return sInstance;
    }

    public void recordPlay(String placementId) {
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Object[] row = new Object[] { placementId, day };
        dbHelper.getWritableDatabase().execSQL("INSERT OR IGNORE INTO " + TABLE + " (placement_id, day, plays) VALUES (?, ?, 0)", row);
        dbHelper.getWritableDatabase().execSQL("UPDATE " + TABLE + " SET plays = plays + 1 WHERE placement_id = ? AND day = ?", row);
    }
}
