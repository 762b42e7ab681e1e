/*
 * Stand-in for the Airbrake crash reporting client (not served here): keeps and logs what it is
 * given; nothing is sent anywhere.
 */
package com.airbrake;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AirbrakeNotifier {
    private static final String TAG = "AirbrakeNotifier";
    private static String apiKey;
    private static Map<String, String> extraData = new HashMap<String, String>();

    public static void register(Context context, String key) {
        apiKey = key;
        Log.i(TAG, "Crash reports for " + context.getPackageName() + " kept locally (key " + apiKey + ")");
    }

    public static void setExtraData(Map<String, String> data) {
        extraData = new HashMap<String, String>(data);
        Log.i(TAG, "Extra crash report data: " + extraData);
    }
}
