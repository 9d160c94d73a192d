// Stand-in for Flurry analytics (com.flurry.android:analytics): the served versions (12.x, 13.x)
// no longer have onPageView. Nothing is sent anywhere; every call is logged under the tag
// FlurryAgent, so a run can read what the app reported.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "build apiKey=" + apiKey + " logEnabled=" + logEnabled);
        }
    }

    public static void onPageView() {
        Log.i(TAG, "onPageView");
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventId + " " + parameters);
    }
}
