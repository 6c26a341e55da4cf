package com.mbridge.msdk.foundation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the Mintegral ad SDK's database (the SDK is not served here): one table, the plays
 * of each placement on each day.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mbridge.db";
    private static final int DATABASE_VERSION = 1;

    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DailyPlayCapDao.TABLE + " (placement_id TEXT NOT NULL, day TEXT NOT NULL,"
                + " plays INTEGER NOT NULL, PRIMARY KEY (placement_id, day))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
