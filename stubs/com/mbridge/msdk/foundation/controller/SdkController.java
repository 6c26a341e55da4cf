package com.mbridge.msdk.foundation.controller;

import android.content.Context;

/**
 * Stand-in for the Mintegral ad SDK's controller (the SDK is not served here): it holds the
 * application context that the SDK is given at start.
 */
public class SdkController {
    private static final SdkController sInstance = new SdkController();

    private Context context;

    public static SdkController getInstance() {
        return sInstance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
