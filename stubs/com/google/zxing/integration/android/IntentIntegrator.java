/*
 * Stand-in for the scanner integration the app calls (the served android-integration lacks
 * these members): starts the scanner app's SCAN intent for a result, with the prompt, formats,
 * scan area and result display duration as its extras, and reads the scan back from the result.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IntentIntegrator {
    public static final int REQUEST_CODE = 0x0000c0de;
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

    private final Activity activity;
    private final Map<String, Object> extras = new HashMap<String, Object>();
    private Collection<String> formats;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public IntentIntegrator setPrompt(String prompt) {
        return addExtra("PROMPT_MESSAGE", prompt);
    }

    /**
     * Null scans every format.
     */
    public IntentIntegrator setDesiredBarcodeFormats(Collection<String> desiredFormats) {
        formats = desiredFormats;
        return this;
    }

    /**
     * A wide scan area: nine tenths of the screen's width, half as high.
     */
    public IntentIntegrator autoWide() {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        int width = display.widthPixels * 9 / 10;
        addExtra("SCAN_WIDTH", width);
        return addExtra("SCAN_HEIGHT", width / 2);
    }

    public IntentIntegrator setResultDisplayDuration(long millis) {
        return addExtra("RESULT_DISPLAY_DURATION_MS", millis);
    }

    public IntentIntegrator addExtra(String key, Object value) {
        extras.put(key, value);
        return this;
    }

    public void initiateScan() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (formats != null) {
            intent.putExtra("SCAN_FORMATS", String.join(",", formats));
        }
        for (Map.Entry<String, Object> extra : extras.entrySet()) {
            Object value = extra.getValue();
            if (value instanceof Integer) {
                intent.putExtra(extra.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(extra.getKey(), (Long) value);
            } else if (value instanceof int[]) {
                intent.putExtra(extra.getKey(), (int[]) value);
            } else if (value != null) {
                intent.putExtra(extra.getKey(), value.toString());
            }
        }
        // No check for an installed scanner and no download prompt, unlike zxing's; with none,
        // this throws ActivityNotFoundException.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Null unless the result is the scanner's; a cancelled scan gives a result without contents.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return new IntentResult(null);
        }
        return new IntentResult(intent.getStringExtra("SCAN_RESULT"));
    }
}
