package com.mbridge.msdk.reward.video;

import android.content.Context;

import com.mbridge.msdk.foundation.db.DbHelper;

/**
 * Stand-in for the Mintegral ad SDK's rewarded video controller (the SDK is not served here): the
 * state that DailyPlayCapRunnable reads and keeps.
 */
final class RewardVideoController {
    Context context;
    String unitId;
    String placementId;
    int playCount;
    DbHelper dbHelper;
}
