/*
 * Run as a task on behalf of a RewardVideoController; it reads and fills in the controller's
 * fields. It records one play for the controller's placement in the database, then, for type 1
 * only, writes a preference.
 */
package com.mbridge.msdk.reward.video;

import com.mbridge.msdk.foundation.controller.SdkController;
import com.mbridge.msdk.foundation.db.DbHelper;
import com.mbridge.msdk.foundation.db.DailyPlayCapDao;
import com.mbridge.msdk.foundation.tools.LogUtils;
import com.mbridge.msdk.foundation.tools.PreferenceUtils;

// Records a play in the daily play cap table and, for type 1, stores the incremented play count.
final class DailyPlayCapRunnable implements Runnable {
    final int type;
    final RewardVideoController controller;
    DailyPlayCapRunnable(RewardVideoController controller, int type) {
        this.controller = controller;
        this.type = type;
    }

    @Override
    public final void run() {
        try {
            // The helper is created lazily and stored back on the controller, so later runs reuse
            // it.
            if (this.controller.dbHelper == null) {
                this.controller.dbHelper = DbHelper.getInstance(SdkController.getInstance().getContext());
            }

            DailyPlayCapDao dailyPlayCapDao = DailyPlayCapDao.getInstance(this.controller.dbHelper);
            if (dailyPlayCapDao != null) {
                dailyPlayCapDao.recordPlay(this.controller.placementId);
            }
        } catch (Throwable e) {
            // Any failure in the database step is logged and swallowed, so the preference write
            // below still runs.
            LogUtils.d("RewardVideoController", "can't find DailyPlayCapDao");
        }

        if (this.type == 1) {
            // For unitId "u1" and playCount 4, key "u1_1" gets 5; the controller's own playCount
            // field is left unchanged.
            PreferenceUtils.put(this.controller.context, this.controller.unitId + "_" + this.type, this.controller.playCount + 1);
        }
    }
}
