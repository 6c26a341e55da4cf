/*
 * Checks that DailyPlayCapRunnable adds one play per run to the controller's database for the
 * controller's placement. The first run creates the controller's DbHelper and the next run reuses
 * it. Only a run built with type 1 also writes the next play count into shared preferences, under
 * the unit id followed by "_1".
 */
package com.mbridge.msdk.reward.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.db.DailyPlayCapDao;
import com.mbridge.msdk.foundation.db.DbHelper;
import com.mbridge.msdk.foundation.tools.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailyPlayCapRunnableTest {

    /**
     * Sums the plays column over every row of one placement. SQL TOTAL gives 0.0 instead of NULL
     * when no row matches, so a placement that was never played reads as 0.
     */
    private static int playsRecorded(DbHelper dbHelper, String placementId) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT TOTAL(plays) FROM " + DailyPlayCapDao.TABLE + " WHERE placement_id = ?", new String[] { placementId })) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void runRecordsAPlayAndForTypeOneStoresTheNextPlayCount() {
        Application app = RuntimeEnvironment.getApplication();
        SdkController.getInstance().setContext(app);
        RewardVideoController controller = new RewardVideoController();
        controller.context = app;
        controller.unitId = "unit-7";
        controller.placementId = "placement-3";
        controller.playCount = 2;

        // The controller needs a context, unit id, placement id and play count set first. It has
        // no DbHelper yet, so this run must create one.
        new DailyPlayCapRunnable(controller, 1).run();

        DbHelper dbHelper = controller.dbHelper;
        assertNotNull(dbHelper);
        assertEquals(1, playsRecorded(dbHelper, "placement-3"));
        SharedPreferences prefs = app.getSharedPreferences(PreferenceUtils.PREFS_NAME, 0);
        // With playCount 2 the stored value is 3, one more than the controller's count.
        assertEquals(3, prefs.getInt("unit-7_1", 0));

        new DailyPlayCapRunnable(controller, 2).run();

        // assertSame proves the second run reused the DbHelper the first run created rather than
        // opening another.
        assertSame(dbHelper, controller.dbHelper);
        assertEquals(2, playsRecorded(dbHelper, "placement-3"));
        // Plays are counted per placement, so a placement the controller never used stays at 0.
        assertEquals(0, playsRecorded(dbHelper, "placement-4"));
        // A type-2 run adds to the play total but stores no count for its type.
        assertFalse(prefs.contains("unit-7_2"));
    }
}
